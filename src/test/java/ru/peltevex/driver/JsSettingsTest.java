package ru.peltevex.driver;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.Window;

import app.errors.PushNotifier;
import app.errors.ServerConfig;

import java.security.KeyPair;
import java.lang.reflect.Proxy;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class JsSettingsTest extends AppTestBase {
    @After
    public void resetStatics() {
        MainActivity.maxWidth = 1600;
        MainActivity.maxHeight = 1200;
        MainActivity.gpsEventsEnabled = false;
        MainActivity.micEventsEnabled = false;
        PushNotifier.pushTitle = "";
    }

    @Test
    public void storage() {
        launch(SERVER);
        MainActivity.JsBridge b = bridge();
        b.putString("car", "A123");
        assertEquals("A123", prefs.getString("javascript_car", null));
        assertEquals("A123", b.getString("car", "-"));
        assertEquals("-", b.getString("none", "-"));
        b.putAString("car", "B456");
        assertEquals("B456", prefs.getString("car", null));
        assertEquals("B456", b.getAString("car", "-"));
        assertEquals("A123", b.getString("car", "-"));
        assertEquals("-", b.getAString("none", "-"));
    }

    @Test
    public void info() {
        launch(SERVER);
        MainActivity.JsBridge b = bridge();
        for (String f : new String[] {"fotoAnketa", "getTock", "getExtras", "connSock", "ticketDev", "anight",
                "fotoGall", "chGpsSrvs", "optGps", "holdTap", "chRecS", "optSnd", "sberP"}) {
            assertTrue(f, b.hasFunction(f));
        }
        assertFalse(b.hasFunction("navigation"));
        assertFalse(b.hasFunction(null));
        assertTrue(b.supSock());
        assertEquals("{\"result\":true,\"version\":\"1.0\",\"mode\":" + ServerConfig.serverPort + "}",
                b.getApp("ru.peltevex.driver"));
        assertEquals("{}", b.getApp("com.example.missing"));
        assertEquals(0, b.getDev(1));
    }

    @Test
    public void settingsFromPage() {
        launch(SERVER);
        MainActivity.JsBridge b = bridge();
        b.setCfgParams("{\"maxWTO\":800,\"maxHTO\":600,\"ff1\":5,\"ff2\":1048576,\"timt\":\"abcd0123456789vwxyz\"}");
        assertEquals(800, MainActivity.maxWidth);
        assertEquals(600, MainActivity.maxHeight);
        assertEquals(5, MainActivity.featureFlags1);
        assertTrue(MainActivity.isCameraAllowed());
        assertEquals("9876543210", PushNotifier.pushTitle);
        b.setCfgParams("{\"maxWTO\":100,\"ff2\":1}"); // a size needs both sides
        assertEquals(800, MainActivity.maxWidth);
        assertFalse(MainActivity.isCameraAllowed());

        b.setParam(1 | 1 << 7 | 1 << 13 | 1 << 14);
        assertTrue(activity.debugEnabled && activity.usePushFormat);
        assertTrue(MainActivity.gpsEventsEnabled && MainActivity.micEventsEnabled);
        b.setParam(-1); // ignored
        assertTrue(activity.debugEnabled);
        b.setParam(1 << 14);
        assertFalse(activity.debugEnabled || activity.usePushFormat || MainActivity.gpsEventsEnabled);
        assertTrue(MainActivity.micEventsEnabled);

        // holdTap 1 leaves the long tap to the page; 0 gives it back to the options menu
        List<Object> menus = new ArrayList<>();
        Window.Callback window = activity.getWindow().getCallback();
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (p, m, a) -> {
                    if (m.getName().equals("onMenuOpened")) menus.add(a[0]);
                    return m.invoke(window, a);
                }));
        View.OnLongClickListener longTap = shadowOf(activity.webView).getOnLongClickListener();
        b.requestFunction("{\"func\":\"holdTap\",\"type\":1}");
        longTap.onLongClick(activity.webView);
        idle();
        assertTrue(menus.isEmpty());
        b.requestFunction("{\"func\":\"holdTap\",\"type\":0}");
        longTap.onLongClick(activity.webView);
        idle();
        assertEquals(1, menus.size());
    }

    @Test
    public void rules() throws Exception {
        launch(SERVER);
        MainActivity.JsBridge b = bridge();
        // mirrorDigits through setCfgParams' timt
        b.setCfgParams("{\"timt\":\"abcdX5y-vwxyz\"}");
        assertEquals("X4y-", PushNotifier.pushTitle);
        b.setCfgParams("{\"timt\":\"abcd0vwxyz\"}");
        assertEquals("9", PushNotifier.pushTitle);
        b.setCfgParams("{\"timt\":\"abcdvwxyz\"}");
        assertNull(PushNotifier.pushTitle);

        // signWithRsa: PKCS8 key, also with PEM armour; a bad key throws SecurityException
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.DEFAULT) + "-----END PRIVATE KEY-----\n";
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(kp.getPublic());
        v.update("data".getBytes());
        assertTrue(v.verify(Base64.decode(activity.signWithRsa(pem, "data"), Base64.DEFAULT)));
        assertThrows(SecurityException.class, () -> activity.signWithRsa("bm90IGEga2V5", "data"));

        // requestFunction's result
        assertEquals("{\"err\": 1}", b.requestFunction("{func:"));
        assertEquals("{\"err\": 1}", b.requestFunction("{\"func\":\"holdTap\",\"type\":\"x\"}"));
        assertEquals("", b.requestFunction("{\"func\":\"unknown\"}"));
        assertEquals("", b.requestFunction(null));
    }
}
