/*
 * Covers how the page's alert calls reach the user and how phone and microphone state reach the
 * page. showToast is followed through the toast, the foreground notification of PeltevexService
 * and text-to-speech. Sound, speech and vibration are muted while a call rings. Other tests check
 * the ticket timer and the chRecS microphone state, which depend on static flags reset after each
 * test.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.Timer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class JsAlertsTest extends AppTestBase {
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    @After
    public void resetStatics() {
        // Both flags are static on MainActivity and carry into the next test unless cleared here.
        MainActivity.micEventsEnabled = false;
        MainActivity.ticketFlag = false;
    }

    /** showToast's notification, as PeltevexService posts it; stops the 15 s return timer that each toast starts. */
    private Notification toast(String text) throws Exception {
        bridge().showToast(text);
        ((Timer) getField(activity, "retryTimer")).cancel();
        host.deliverStartedServices();
        return shadowOf(host.service(PeltevexService.class)).getLastForegroundNotification();
    }

    private static String text(Notification n, String key) {
        // valueOf turns a missing extra into the text null instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private String event(String msg) {
        return "receiveFromJ(" + JSONObject.quote(msg) + ")";
    }

    @Test
    public void showToastAlertsInEveryWay() throws Exception {
        prefs.edit().putBoolean("tts", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launch(SERVER);
        Notification n = toast("Тек. ул. Ленина 5");
        assertEquals("Тек. ул. Ленина 5", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.notification_order), text(n, Notification.EXTRA_TITLE));
        // The notification splits off the leading Тек. as the order title, while the ticker spells
        // it out as Текущий заказ.
        assertEquals("ул. Ленина 5", text(n, Notification.EXTRA_TEXT));
        assertEquals("Текущий заказ ул. Ленина 5", String.valueOf(n.tickerText));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech drops both Тек. and ул. and keeps the two spaces that followed them.
        assertEquals("  Ленина 5", tts.getLastSpokenText());
        // A leading time becomes the title; text with no known prefix falls back to the title
        // Сообщение.
        assertEquals("12:30", text(toast("12:30 Подача"), Notification.EXTRA_TITLE));
        assertEquals("Сообщение", text(toast("Подача"), Notification.EXTRA_TITLE));
        SoundPool pool = getField(activity, "soundPool");
        bridge().playSound("ok");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ok));
        bridge().vibrate(300);
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // a phone call: no speech, sound or vibration, while toast and notification stay
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // The call state reaches the activity only after idle(), which sets inCall.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(activity.inCall);
        // Clearing both recorders lets the checks below tell new output apart from the earlier
        // calls.
        tts.clearLastSpokenText();
        shadowOf(pool).clearPlayed();
        assertEquals("Сообщение", text(toast("Звонок"), Notification.EXTRA_TITLE));
        assertEquals("Звонок", ShadowToast.getTextOfLatestToast());
        bridge().playSound("ok");
        bridge().vibrate(500);
        assertNull(tts.getLastSpokenText());
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.ok));
        // Still 300: the 500 ms request made during the call never reached the vibrator.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        bridge().vibrate(500);
        // Once the call is idle again, vibration goes through.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void ticketEventsWhileSet() throws Exception {
        launch(SERVER);
        // The bridge answers ticketDev with an empty string.
        assertEquals("", bridge().requestFunction("{\"func\":\"ticketDev\",\"fTick\":true}"));
        // PeltevexService's timer ticks every 5 s on its own thread
        until("ticket", () -> js.contains("hndEventAndr(\"ticket\",\"\")"));
        bridge().requestFunction("{\"func\":\"ticketDev\",\"fTick\":false}");
        assertFalse(MainActivity.ticketFlag);
    }

    @Test
    public void microphoneStateToPage() {
        launch(SERVER);
        // 1<<14 is 16384, the bit that turns on chRecS microphone events.
        bridge().setParam(1 << 14);
        bridge().requestFunction("{\"func\":\"chRecS\"}");
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        // 9012 is the microphone request code, also used when the page itself asks for audio
        // below.
        assertEquals(9012, r.requestCode);
        assertArrayEquals(new String[] {AUDIO}, r.requestedPermissions);
        shadowOf(app).grantPermissions(AUDIO);
        activity.onRequestPermissionsResult(9012, new String[] {AUDIO}, new int[] {0});
        // A grant reports state 3; in the next test a denial reports 1 and an empty result reports
        // 5.
        assertEquals(event("[\"chRecS\",{\"state\":3}]"), lastJs());
        // Running an empty script clears the recorded last script, so the next check proves that a
        // fresh event was sent.
        activity.webView.evaluateJavascript("", null);
        bridge().requestFunction("{\"func\":\"chRecS\"}");
        assertEquals(event("[\"chRecS\",{\"state\":3}]"), lastJs());
    }

    @Test
    public void microphoneRules() {
        launch(SERVER);
        bridge().setParam(1 << 14);
        activity.onRequestPermissionsResult(9012, new String[] {AUDIO}, new int[] {-1});
        assertEquals(event("[\"chRecS\",{\"state\":1}]"), lastJs());
        activity.onRequestPermissionsResult(9012, new String[0], new int[0]);
        assertEquals(event("[\"chRecS\",{\"state\":5}]"), lastJs());

        // optSnd: the dialog only when recording is denied and bit 1 is clear
        activity.onRequestPermissionsResult(9012, new String[] {AUDIO}, new int[] {-1});
        // 3 is binary 11, so bit 1 is set and no dialog appears; 1 is binary 01, with bit 1 clear,
        // so the dialog does appear.
        bridge().requestFunction("{\"func\":\"optSnd\",\"mode\":3}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        bridge().requestFunction("{\"func\":\"optSnd\",\"mode\":1}");
        assertEquals("Отключено разрешение для записи аудио с микрофона. Включите в настройках.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the page asks for the microphone: permission asked, then granted to the page
        String[] granted = new String[1];
        // A minimal request that records the first resource it is granted.
        PermissionRequest req = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(SERVER); }
            public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] res) { granted[0] = res[0]; }
            public void deny() {}
        };
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        chrome.onPermissionRequest(req);
        // The page's request makes the activity ask the system under code 9012 and hold back the
        // grant until the result arrives.
        assertEquals(9012, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(granted[0]);
        shadowOf(app).grantPermissions(AUDIO);
        activity.onRequestPermissionsResult(9012, new String[] {AUDIO}, new int[] {0});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
        granted[0] = null; // asked again once allowed: granted at once
        chrome.onPermissionRequest(req);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
        assertEquals(event("[\"chRecS\",{\"state\":3}]"), lastJs());

        // allowed or refused in the system settings meanwhile: told when the app comes back
        shadowOf(app).denyPermissions(AUDIO);
        // Pausing and resuming makes the activity check the permission again and report the
        // changed state 1.
        controller.pause().resume();
        assertEquals(event("[\"chRecS\",{\"state\":1}]"), lastJs());

        // no events with bit 14 off
        bridge().setParam(0);
        activity.webView.evaluateJavascript("", null);
        bridge().requestFunction("{\"func\":\"chRecS\"}");
        // After the reset, an empty last script shows that no event was sent.
        assertEquals("", lastJs());
    }
}
