package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends AppTestBase {
    static final String PMES = "file:///android_asset/pmes.html";

    @Test
    public void failedLoadShowsErrorPage() {
        launch(SERVER);
        WebView wv = activity.webView;
        WebViewClient pc = shadowOf(wv).getWebViewClient();
        pc.onReceivedError(wv, request(SERVER), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        pc.onPageFinished(wv, SERVER);
        assertEquals("Ошибка: Не удалось подключиться к серверу", ShadowToast.getTextOfLatestToast());
        assertEquals(PMES + "?h=Ошибка!&ct=Не удалось подключиться к серверу&cm=net::ERR_CONNECTION_REFUSED", wv.getUrl());

        pc.onReceivedHttpError(wv, request(SERVER), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        pc.onPageFinished(wv, SERVER);
        assertEquals(PMES + "?h=Ошибка!&ct=Ошибка HTTP!&cm=код ошибки: 502 (Bad Gateway)", wv.getUrl());

        // errors of other resources leave the page as it is
        wv.loadUrl(SERVER);
        pc.onReceivedHttpError(wv, request("http://cdn.example.com/a.js"), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        pc.onPageFinished(wv, SERVER);
        assertEquals(SERVER, wv.getUrl());
    }

    @Test
    public void backKeyAndLinks() {
        launch(SERVER);
        WebView wv = activity.webView;
        for (String url : new String[] {PMES + "?h=x", SERVER + "&night=1", "http://127.0.0.1:8080/driver/order.php"}) {
            shadowOf(wv).pushEntryToHistory(url); // pages the user went through
        }
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(SERVER + "&night=1", wv.getUrl());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(SERVER + "&night=1", wv.getUrl());

        WebViewClient pc = shadowOf(wv).getWebViewClient();
        assertFalse(pc.shouldOverrideUrlLoading(wv, "http://127.0.0.1:8080/driver/order.php"));
        assertTrue(pc.shouldOverrideUrlLoading(wv, "https://maps.example.com/route"));
        assertEquals("https://maps.example.com/route", started(Intent.ACTION_VIEW).getDataString());
        assertTrue(pc.shouldOverrideUrlLoading(wv, "tel:+79001234567"));
        assertNull(started(Intent.ACTION_CALL));
        assertEquals(9011, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(9011, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+79001234567", started(Intent.ACTION_CALL).getDataString());
        assertTrue(pc.shouldOverrideUrlLoading(wv, "tel:112"));
        assertEquals("tel:112", started(Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void networkBackReloadsOfflinePage() throws InterruptedException {
        launch(SERVER);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network net = ShadowNetwork.newInstance(1);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        activity.webView.loadUrl(SERVER);
        web().postedUrl = null;
        fromNetworkThread(() -> cb.onCapabilitiesChanged(net, caps));
        assertNull(web().postedUrl); // on the server page: nothing to do

        fromNetworkThread(() -> cb.onLost(net));
        activity.webView.loadUrl(PMES + "?h=x");
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        fromNetworkThread(() -> cb.onCapabilitiesChanged(net, caps));
        assertNull(web().postedUrl); // not validated: still offline
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        fromNetworkThread(() -> cb.onCapabilitiesChanged(net, caps));
        assertEquals(SERVER, web().postedUrl);
    }

    /** Android delivers network callbacks on its connectivity thread; the main looper runs after. */
    private void fromNetworkThread(Runnable callback) throws InterruptedException {
        Thread t = new Thread(callback);
        t.start();
        t.join();
        idle();
    }

    @Test
    public void bridgeDebugReconnectSettingsAndExit() {
        launch(SERVER);
        bridge().dbgJS("a\"b");
        assertEquals("dbgOut(\"a\\\"b\")", lastJs());
        bridge().setParam(1);
        controller.newIntent(new Intent("ping"));
        assertEquals("dbgOut(\"i_nt act=ping\")", lastJs());
        bridge().setParam(0);
        controller.newIntent(new Intent("pong"));
        assertEquals("dbgOut(\"i_nt act=ping\")", lastJs());

        web().postedUrl = null;
        bridge().reConnect();
        idle();
        assertEquals(SERVER, web().postedUrl);
        bridge().showSettings();
        assertNotNull(started(PrefActivity.class.getName()));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Закрыть программу?", shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }
}
