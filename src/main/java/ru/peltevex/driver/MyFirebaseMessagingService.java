/*
 * Receives Firebase push messages and turns each one into either stored server addresses or a
 * system notification plus an event sent to the running MainActivity. onMessageReceived passes the
 * data map to processPush. processPush first loads the default SharedPreferences into sharedPref,
 * because storeSetting and showNotification both read it. Type 2000 flows through updateServers,
 * applyServerUrl and storeSetting, and every other type goes to showNotification. Each step logs
 * and swallows its own exceptions, so a malformed push does not throw out of the service.
 */
package ru.peltevex.driver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static boolean enabled = false;
    /**
     * Indexed by the same 0..4 priority value as priorityOffsets, so one index picks both the
     * channel importance and the builder priority.
     */
    private int[] importanceLevels = {NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_MAX};
    private NotificationManager notificationManager;
    private int[] priorityOffsets;
    private SharedPreferences sharedPref;
    private int defaultPriority;
    public static String lastTitle = "";
    public static String pushToken = "";
    public static String sentToken = "";

    public MyFirebaseMessagingService() {
        this.priorityOffsets = new int[]{NotificationCompat.PRIORITY_MIN, NotificationCompat.PRIORITY_LOW, NotificationCompat.PRIORITY_DEFAULT, NotificationCompat.PRIORITY_HIGH, NotificationCompat.PRIORITY_MAX};
        // Index 3 selects HIGH in both arrays; it is used when the push has no usable priority.
        this.defaultPriority = 3;
        this.sharedPref = null;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        String text = data.get("message");
        Log.d("GCMLog", "From: " + from);
        Log.d("GCMLog", "Message: " + text);
        from.startsWith("/topics/");
        processPush(data);
    }

    @Override
    public void onDeletedMessages() {
        Log.e("GCMLog", "PUSH-сообщение удалено на сервере! ");
    }

    @Override
    public void onSendError(String messageId, Exception e) {
        Log.e("GCMLog", "Ошибка PUSH-сообщения!" + e.toString());
    }

    @Override
    public void onNewToken(String token) {
        // sentToken is reset to empty so that it no longer equals the new pushToken.
        pushToken = token;
        sentToken = "";
    }

    /**
     * Returns 0 when the value was committed, -1 for a null or empty key or value or when
     * processPush has not yet loaded sharedPref, and -2 when the write throws; commit writes
     * synchronously.
     */
    private int storeSetting(String key, String value) {
        if (key == null || value == null) {
            return -1;
        }
        try {
            if (key.isEmpty() || value.isEmpty() || this.sharedPref == null) {
                return -1;
            }
            SharedPreferences.Editor edit = this.sharedPref.edit();
            edit.putString(key, value);
            edit.commit();
            return 0;
        } catch (Exception e) {
            Log.i("GCMLog", "err svStor: " + e.toString());
            return -2;
        }
    }

    private int applyServerUrl(int index, String key, String url) {
        if (url == null || index < 1 || index > 2) {
            return -1;
        }
        try {
            if (url.isEmpty()) {
                return -1;
            }
            if (!url.matches(getApplicationContext().getResources().getString(R.string.url_regex))) {
                return -1;
            }
            return storeSetting(key, url.replace("/wap/", "/web/"));
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * A missing key makes parseInt(null) throw NumberFormatException, and a non-String value
     * throws ClassCastException; both give 0, which looks the same to callers as a literal "0".
     */
    private int parseIntParam(String key, Map map) {
        try {
            return Integer.parseInt((String) map.get(key));
        } catch (NumberFormatException e) {
            Log.e("GCMLog", "Number format exception - Error parsing " + key + ": " + e.getMessage());
            return 0;
        } catch (Exception e) {
            Log.e("GCMLog", "Number format exception - Error parsing " + key + ": " + e.getMessage());
            return 0;
        }
    }

    private void updateServers(String json) {
        if (json == null) {
            return;
        }
        try {
            if (json.isEmpty()) {
                return;
            }
            // Turns escaped quotes into plain ones, so a payload sent as {\"server1\":\"...\"}
            // becomes parseable JSON.
            String unescaped = json.replace("\\\"", "\"");
            JSONObject servers = new JSONObject(unescaped);
            // Each key is optional, and the result codes from applyServerUrl are not checked, so a
            // rejected server1 does not stop server2.
            if (servers.has("server1")) {
                applyServerUrl(1, "server1", servers.getString("server1"));
            }
            if (servers.has("server2")) {
                applyServerUrl(2, "server2", servers.getString("server2"));
            }
        } catch (Exception e) {
            Log.i("GCMLog", "err updServ: " + e.toString());
        }
    }

    private void processPush(Map map) {
        try {
            // This must run before any other step, since storeSetting returns -1 and
            // showNotification fails on a null sharedPref.
            this.sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String title = (String) map.get("title");
            if (title == null || title.isEmpty()) {
                title = "Сообщение CabLink";
            }
            String text = (String) map.get("message");
            parseIntParam("notId", map);
            int type = parseIntParam("type", map);
            String param = (String) map.get("param");
            // type 2000 carries new server addresses instead of a notification
            if (type == 2000) {
                // The "param" field is preferred; "message" is used only when param is null or
                // empty.
                String serverData = param;
                if (serverData == null || serverData.isEmpty()) {
                    serverData = null;
                }
                if (serverData == null && text != null && !text.isEmpty()) {
                    serverData = text;
                }
                updateServers(serverData);
                return;
            }
            // One millisecond timestamp is shared by the push_id extra and the dispatched event,
            // so the two can be matched.
            Time time = new Time();
            time.setToNow();
            long millis = time.toMillis(false);
            if (map != null) {
                // These entries are added to the map before showNotification copies it into the
                // click intent, so the opened activity can tell the push came from a notification
                // tap.
                map.put("push_click", "true");
                map.put("push_id", String.valueOf(millis));
            }
            showNotification(map);
            String pushJson = "[\"push\",{\"id\":\"\",\"title\":" + jsonString(title) + ",\"message\":" + jsonString(text) + ",\"sound\":3,\"from\":\"\",\"go\":0,\"type\":" + type + ",\"param\":" + jsonString(param) + ",\"timestamp\":" + millis + "}]";
            // An event is sent only while MainActivity.instance exists. usePushFormat picks
            // between a "push" array carrying type, param and timestamp and a shorter "message"
            // array carrying only caption and text.
            if (!(MainActivity.instance == null)) {
                MainActivity.instance.dispatchEvent(MainActivity.instance.usePushFormat ? "[\"push\",{\"id\":\"" + MainActivity.clientId + "\",\"title\":" + jsonString(title) + ",\"message\":" + jsonString(text) + ",\"sound\":3,\"from\":\"\",\"go\":0,\"type\":" + type + ",\"param\":" + jsonString(param) + ",\"timestamp\":" + millis + "}]" : "[\"message\",{\"id\":\"" + MainActivity.clientId + "\",\"caption\":" + jsonString(title) + ",\"text\":" + jsonString(text) + ",\"sound\":3,\"from\":\"\",\"go\":0}]");
            }
        } catch (Exception e) {
            Log.i("GCMLog", "err sendNotif: " + e.toString());
        }
    }

    /**
     * String.valueOf turns null into the text "null" before quoting, so a missing param becomes
     * the JSON string "null" rather than JSON null.
     */
    private static String jsonString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    private void showNotification(Map<String, String> map) {
        try {
            String title = map.get("title");
            if (title == null || title.isEmpty()) {
                title = "Сообщение CabLink";
            }
            String text = map.get("message");
            int notificationId = parseIntParam("notId", map);
            int priority = this.defaultPriority;
            try {
                // The server sends -2..2 and the +2 shifts it to an array index; for example "1"
                // gives 3 (HIGH), while "5" gives 7, which falls back to the default below.
                priority = Integer.parseInt(map.get("priority")) + 2;
            } catch (Exception e) {
                Log.e("GCMLog", "Number format exception - Error parsing priority: " + e.getMessage());
            }
            if (priority < 0 || priority > 4) {
                priority = this.defaultPriority;
            }
            Context applicationContext = getApplicationContext();
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // A sound URI saved under sound_message_come replaces the bundled resource sound, and
            // an empty value keeps the bundled one.
            String customSound = this.sharedPref.getString("sound_message_come", "");
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492865");
            if (!customSound.equals("")) {
                soundUri = Uri.parse(customSound);
            }
            NotificationCompat.Builder builder;
            // On Android O and later the channel is recreated on every push with the same id;
            // Android keeps an existing channel's importance, so later priority values do not
            // change it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("my_channel_id_02", "Push-cообщения", this.importanceLevels[priority]);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setSound(soundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setFlags(5).build());
                this.notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(applicationContext, channel.getId());
            } else {
                builder = new NotificationCompat.Builder(applicationContext);
            }
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            builder.setContentTitle(title).setContentText(text).setStyle(bigTextStyle).setTicker(title + ": " + text).setSmallIcon(R.drawable.notification_message_small).setPriority(this.priorityOffsets[priority]).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true).setSound(soundUri);
            builder.setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), applicationContext.getApplicationInfo().icon));
            Intent intent = new Intent(applicationContext, MainActivity.class);
            try {
                Bundle bundle = new Bundle();
                // Every data entry, including push_click and push_id, is copied into one Bundle
                // under the "extras" key.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                intent.putExtra("extras", bundle);
            } catch (Exception e) {
            }
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // replaces its extras with this push's data.
            builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Pushes with the same notId replace each other's notification; pushes without one all
            // share id 0.
            this.notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            Log.i("GCMLog", "err shNotif: " + e.toString());
        }
    }
}
