/*
 * Robolectric tests for push handling: MyPushMessagingService receives FCM data messages, and
 * PushNotifier turns them into notifications, events for the page and stored settings. receive
 * builds a RemoteMessage from key and value pairs and hands it to a fresh service. fromJ parses
 * the last receiveFromJ call the page ran, to read the event that reached it. PushNotifier keeps
 * its state in static fields, so reset clears them before every test. Notifications are looked up
 * by the notId each message carries.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import app.errors.PushNotifier;
import com.google.firebase.messaging.RemoteMessage;
import dispatch.DispatchServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {
    private NotificationManager nm;

    @Before
    public void reset() {
        // These fields are static and outlive a test, so a token, title or icon from one test
        // would otherwise carry into the next.
        PushNotifier.pushEnabled = false;
        PushNotifier.pushToken = "";
        PushNotifier.sentPushToken = "";
        PushNotifier.pushTitle = "";
        PushNotifier.iconUrl = null;
        PushNotifier.iconBitmap = null;
        // Notifications need this permission, which the shadow app starts without.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
    }

    private MyPushMessagingService service() {
        // A new service is built through create() for every message.
        return Robolectric.buildService(MyPushMessagingService.class).create().get();
    }

    /** An FCM message with these data. Built from a Bundle: FCM sets "from" (the sender), which
     *  onMessageReceived reads and RemoteMessage.Builder (for upstream messages) leaves null. */
    private void receive(String... kv) {
        Bundle b = new Bundle();
        b.putString("from", "12345");
        // Arguments are read as key and value pairs, so an odd count throws on the last key. A
        // null value, as priorityPicksChannel passes for one case, is stored as a null extra.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        service().onMessageReceived(new RemoteMessage(b));
    }

    /** The argument of the last receiveFromJ(...) run in the page. */
    private JSONArray fromJ() throws Exception {
        String js = lastJs();
        // The assertion message is the script itself, so a failure shows what actually ran.
        assertTrue(js, js != null && js.startsWith("receiveFromJ("));
        // "receiveFromJ(" is 13 characters long. substring(13) drops it and the trailing ")",
        // JSONTokener turns the quoted JS string literal back into plain text, and that text is
        // parsed as the event array.
        return new JSONArray((String) new JSONTokener(js.substring(13, js.length() - 1)).nextValue());
    }

    private Map<?, ?> extras(android.app.PendingIntent pi) {
        // The notification's intents carry their data as a serializable map under the extra key
        // "HashMap".
        return (Map<?, ?>) shadowOf(pi).getSavedIntent().getSerializableExtra("HashMap");
    }

    @Test
    public void pushReachesOpenPageAndNotification() throws Exception {
        DispatchServer server = dispatch();
        // A 7x5 PNG is served by the dispatch server. The large icon's width of 7 later proves
        // that the icon was downloaded from the image URL.
        Bitmap icon = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(server.files.resolve("push-icon.png").toFile())) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launch(SERVER);
        receive("title", "Заказ", "message", "<b>Ленина 1</b>", "type", "1007", "notId", "5",
                "priority", "2", "image", "http://127.0.0.1:8080/push-icon.png");
        JSONArray ev = fromJ();
        assertEquals("message", ev.getString(0));
        JSONObject m = ev.getJSONObject(1);
        // 77 is the driver id the launch set up. StartTest sees the same id posted as id=77.
        assertEquals("77", m.getString("id"));
        assertEquals("Заказ", m.getString("caption"));
        // The HTML tags are removed from the text for the page, and for the notification too, as
        // checked below.
        assertEquals("Ленина 1", m.getString("text"));

        Notification n = shadowOf(nm).getNotification(5);
        assertEquals("my_channel_id_20", n.getChannelId());
        assertEquals(Uri.parse("android.resource://ru.peltevex.driver/" + R.raw.oops),
                nm.getNotificationChannel("my_channel_id_20").getSound());
        assertEquals("Ленина 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Priority 2 maps to PRIORITY_MAX without a full-screen intent. Only 3 adds one, as
        // priorityPicksChannel shows.
        assertEquals(Notification.PRIORITY_MAX, n.priority);
        assertEquals(R.drawable.notification_pnaker, n.getSmallIcon().getResId());
        assertEquals(7, n.getLargeIcon().getBitmap().getWidth()); // the image from the URL
        assertEquals("Принять", n.actions[0].title.toString());
        String accept = (String) extras(n.actions[0].actionIntent).get("push_saved");
        assertNotNull("the order for the page", accept);
        // The accept action carries the order as the page should receive it: an array whose second
        // element has fBeru set to true.
        assertTrue(accept, new JSONArray(accept).getJSONObject(1).getBoolean("fBeru"));

        // 1 << 7 is 128, the bit that switches events to the "push" format with the raw type and
        // param.
        bridge().setParam(1 << 7); // usePushFormat: the push format
        receive("title", "Т", "message", "М", "type", "1008", "notId", "6", "param", "p1");
        ev = fromJ();
        assertEquals("push", ev.getString(0));
        assertEquals(1008, ev.getJSONObject(1).getInt("type"));
        assertEquals("p1", ev.getJSONObject(1).getString("param"));
    }

    @Test
    public void pushWithoutTitleShowsDefaultTitle() {
        receive("message", "М", "type", "1", "notId", "8");
        Notification n = shadowOf(nm).getNotification(8);
        assertNotNull("notification shown", n);
        assertEquals("Сообщение RideHub", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void pushTappedWhileClosedReachesPageOnStart() throws Exception {
        prefs.edit().putString("server1", SERVER).commit();
        // With no MainActivity instance the event cannot go to a page, so it has to travel inside
        // the tap intent.
        MainActivity.instance = null; // the app is closed
        receive("title", "Т", "message", "М", "type", "1008", "notId", "7", "param", "p1");
        Intent tap = shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent();
        // The saved tap intent starts MainActivity, which hands the stored event to the page as
        // soon as it loads.
        controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        activity = controller.get();
        JSONArray ev = fromJ();
        assertEquals("push", ev.getString(0));
        assertEquals("p1", ev.getJSONObject(1).getString("param"));
        // or when the page asks for it
        bridge().requestFunction("{\"func\":\"getExtras\"}");
        // getExtras makes the page receive exactly one script, and it repeats the same event.
        assertEquals(1, scripts().size());
        assertEquals(ev.toString(), fromJ().toString());
    }

    @Test
    public void newTokenReachesPageAndServer() throws Exception {
        DispatchServer server = dispatch();
        // The old token for driver 77 is removed, so the last check can only pass on a packet sent
        // during this test.
        server.pushTokens.remove("77");
        launch(SERVER);
        // getTock is called before the token arrives, and onNewToken then reports the token to the
        // page as a "wtock" event.
        bridge().requestFunction("{\"func\":\"getTock\"}");
        service().onNewToken("tok-1");
        JSONArray ev = fromJ();
        assertEquals("wtock", ev.getString(0));
        assertEquals("77", ev.getJSONObject(1).getString("id"));
        assertEquals("tok-1", ev.getJSONObject(1).getString("regid"));
        assertEquals("tok-1", PushNotifier.pushToken);
        // the mode 1 link sends it as packet 69 after the login
        bridge().requestFunction("{\"func\":\"connSock\",\"mode\":1,\"fCon\":true}");
        // until retries until the login through the socket succeeds, and only after that does the
        // server get the token.
        until("login", () -> bridge().sendJavaSock("77"));
        until("token 69", () -> "tok-1".equals(server.pushTokens.get("77")));
    }

    @Test
    public void serverConfigAndSkippedTypes() throws Exception {
        launch(SERVER);
        // Type 2000 carries server addresses in param. The query is cut from each stored address
        // and the id is kept apart, and server2 is dropped because of its ftp scheme.
        receive("title", "", "message", "", "type", "2000",
                "param", "{\"server1\":\"http://host/path/?id=5\",\"server2\":\"ftp://bad/?id=6\"}");
        assertEquals("http://host/path/", prefs.getString("server1", null));
        assertEquals("5", prefs.getString("id", null));
        // The id from server1 is stored under both "id" and "javascript_PID".
        assertEquals("5", prefs.getString("javascript_PID", null));
        assertNull(prefs.getString("server2", null));
        // without param the message holds the addresses; only server 1 sets the id
        receive("message", "{\"server2\":\"https://h2:8443/x/?id=9&a=1\"}", "type", "2000");
        assertEquals("https://h2:8443/x/", prefs.getString("server2", null));
        assertEquals("5", prefs.getString("id", null));

        // This call empties the recorded scripts, so the counts below only see buildPushPayload.
        scripts();
        prefs.edit().putString("javascript_push_prop", "false").commit();
        PushNotifier pm = MainActivity.getPushManager();
        // With javascript_push_prop set to "false", types 1007 and 1008 give no payload and run no
        // script, while 1009 still gives a payload and exactly one script.
        assertNull(pm.buildPushPayload(map("1007")));
        assertNull(pm.buildPushPayload(map("1008")));
        assertTrue(scripts().isEmpty());
        assertNotNull(pm.buildPushPayload(map("1009")));
        assertEquals(1, scripts().size());
    }

    private static Map<String, String> map(String type) {
        // A minimal payload with a title, a message and the given type.
        Map<String, String> m = new HashMap<>();
        m.put("title", "Т");
        m.put("message", "М");
        m.put("type", type);
        return m;
    }

    @Test
    public void priorityPicksChannel() {
        // priority from the push: channel, notification priority, full screen
        Object[][] cases = {
            {null, "my_channel_id_13", Notification.PRIORITY_HIGH, false},
            {"-2", "my_channel_id_10", Notification.PRIORITY_MIN, false},
            {"-1", "my_channel_id_11", Notification.PRIORITY_LOW, false},
            {"0", "my_channel_id_12", Notification.PRIORITY_DEFAULT, false},
            {"1", "my_channel_id_13", Notification.PRIORITY_HIGH, false},
            {"3", "my_channel_id_13", Notification.PRIORITY_MAX, true},
            {"7", "my_channel_id_13", Notification.PRIORITY_HIGH, false},
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case uses its own notId, 10 + i, so every notification stays readable after the
            // loop.
            receive("title", "Т", "message", "М", "type", "1", "notId", "" + (10 + i), "priority", (String) cases[i][0]);
            Notification n = shadowOf(nm).getNotification(10 + i);
            String at = "priority " + cases[i][0];
            assertEquals(at, cases[i][1], n.getChannelId());
            assertEquals(at, cases[i][2], n.priority);
            assertEquals(at, cases[i][3], n.fullScreenIntent != null);
        }
        // With sound off, the same 1007 message at priority 2 gets channel 15 at PRIORITY_LOW with
        // no channel sound. With sound on it got channel 20 at PRIORITY_MAX with the oops sound.
        prefs.edit().putBoolean("sound", false).commit();
        receive("title", "Т", "message", "М", "type", "1007", "notId", "20", "priority", "2");
        Notification n = shadowOf(nm).getNotification(20);
        assertEquals("my_channel_id_15", n.getChannelId());
        assertEquals(Notification.PRIORITY_LOW, n.priority);
        assertNull(nm.getNotificationChannel("my_channel_id_15").getSound());
    }
}
