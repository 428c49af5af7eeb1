/*
 * Checks the bridge calls that hand work to other apps. navigation builds an intent for the
 * navigator stored under the preference navigation. A navigator that is not installed is sent to a
 * store page. The payment request opens its link and later turns the returning link into a page
 * event. Intents are read in order from the application's started-activity queue.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class JsAppsTest extends AppTestBase {
    /**
     * From and to points in the same order as the navigation call passes them.
     */
    private static final String ROUTE = "lat_from=55.7&lon_from=37.6&lat_to=55.8&lon_to=37.5";

    private Intent navigate(String navigator) {
        prefs.edit().putString("navigation", navigator).commit();
        bridge().navigation(55.7, 37.6, 55.8, 37.5);
        // Takes the very next started activity, so each call must start exactly one.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Installs an app that opens VIEW links with this scheme. */
    private void install(String pkg, String scheme) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        // A VIEW filter with category DEFAULT and this scheme makes such links resolve to the app
        // once activities are checked.
        pm.addIntentFilterForActivity(c, f);
    }

    @Test
    public void navigationOpensChosenNavigator() throws Exception {
        launch(SERVER);
        // The trailing space separates the data string from the package in the joined comparison
        // below.
        String dgis = "dgis://2gis.ru/routeSearch/rsType/car/from/37.6,55.7/to/37.5,55.8 ";
        String[][] cases = {
            {"yandex_maps", "yandexmaps://build_route_on_map?" + ROUTE + " ru.yandex.yandexmaps"},
            {"navitel", "google.navigation:ll=55.8,37.5 com.navitel"},
            {"google", "google.navigation:ll=55.8,37.5 com.google.android.apps.maps"},
            {"waze", "waze://?ll=55.8,37.5&navigate=yes com.waze"},
            {"2gis", dgis + "ru.dublgis.dgismobile"},
            {"2gis_beta", dgis + "ru.dublgis.dgismobile4preview"},
            {"2gis_dg_soft", dgis + "com.dss.doublegis"},
            {"osmand", "google.navigation:ll=55.8,37.5 net.osmand"},
            {"other", "geo:55.8,37.5 null"},
        };
        for (String[] c : cases) {
            Intent i = navigate(c[0]);
            // Action, data and package are compared as one string, with the navigator name as the
            // failure message; the last case has no package.
            assertEquals(c[0], Intent.ACTION_VIEW + " " + c[1], i.getAction() + " " + i.getDataString() + " " + i.getPackage());
        }
        Intent i = navigate("cityguide");
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("cityguide.probki.net", i.getPackage());
        // This navigator receives a command text through SEND instead of a link, and only the
        // destination is used.
        assertEquals("cgcmd delroute setroute 1 55.8 37.5", i.getStringExtra(Intent.EXTRA_TEXT));
        i = navigate("mapsme");
        assertEquals("com.mapswithme.maps.pro.action.BUILD_ROUTE", i.getAction());
        assertEquals("com.mapswithme.maps.pro", i.getPackage());
        // This navigator receives coordinates as double extras, not in a URI.
        assertEquals(55.8, i.getDoubleExtra("lat_to", 0), 0);
        assertEquals(37.6, i.getDoubleExtra("lon_from", 0), 0);

        // Yandex.Navigator: the route signed with the key from yandexInit
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation quick; the app gets only the private key, as Base64
        // without line breaks.
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        bridge().yandexInit("drv", Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP));
        i = navigate("yandex");
        assertEquals("ru.yandex.yandexnavi", i.getPackage());
        Uri u = i.getData();
        String route = "yandexnavi://build_route_on_map?" + ROUTE;
        // The signature covers only the route, before client and signature are appended.
        assertTrue(u.toString(), u.toString().startsWith(route + "&client=drv&signature="));
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(kp.getPublic());
        v.update(route.getBytes());
        // Checking with the public half proves that the app signed exactly those bytes with
        // SHA256withRSA.
        assertTrue(v.verify(Base64.decode(u.getQueryParameter("signature"), Base64.DEFAULT)));
    }

    @Test
    public void missingAppsOpenStore() {
        launch(SERVER);
        // With checkActivities on, starting an intent that no activity matches fails, so the app
        // has to fall back to the store.
        shadowOf(app).checkActivities(true);
        // The store and a browser handle the market and https links that the fallbacks use.
        install("com.android.vending", "market");
        install("ru.browser", "https");
        assertEquals("market://details?id=com.waze", navigate("waze").getDataString());
        assertEquals("market://details?id=ru.yandex.yandexnavi", navigate("yandex").getDataString());
        // Once the navigator's package resolves, it is started instead of the store.
        install("com.waze", "waze");
        assertEquals("com.waze", navigate("waze").getPackage());

        bridge().requestFunction("{\"func\":\"sberP\",\"url\":\"sberpay://pay\",\"mdorder\":\"m1\"}");
        // The payment app is missing, so an https store page opens and a toast explains why.
        assertEquals("https://apps.rustore.ru/app/ru.sberbankmobile", started(Intent.ACTION_VIEW).getDataString());
        assertEquals("Приложение \"СберБанк Онлайн\" не установлено!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sberPay() {
        launch(SERVER);
        // Payment state is a process-wide static, cleared so that an order from an earlier test
        // cannot leak in.
        GlobalApplication.getPaymentState().text = "";
        String url = "sberpay://invoicing/v2?bankInvoiceId=5&backUrl=peltevex://sberpay/callback/";
        assertEquals("", bridge().requestFunction("{\"func\":\"sberP\",\"url\":\"" + url + "\",\"mdorder\":\"md-7\"}"));
        assertEquals(url, started(Intent.ACTION_VIEW).getDataString());
        // The progress dialog stays up while the app waits for the payment callback.
        assertTrue(activity.progressDialog.isShowing());

        // The returning link comes in as a new intent; its last path segment, 42, becomes the
        // order.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("peltevex://sberpay/callback/42")));
        String msg = "[\"sbr\",{\"id\":\"77\",\"order\":\"42\",\"mdorder\":\"md-7\"}]";
        // The event carries the id 77 from the server URL, the order from the link and the mdorder
        // saved when the payment began.
        assertEquals("receiveFromJ(" + JSONObject.quote(msg) + ")", lastJs());
        assertFalse(activity.progressDialog.isShowing());
    }
}
