/*
 * Turns an incoming push data map into two things: a payload string for the app's JavaScript side
 * and a system notification. handlePush loads the default shared preferences into the prefs field,
 * then calls buildPushPayload and showNotification in that order. The first adds keys such as
 * push_click, push_id, push_saved and push_saved_beru to the same map, and the second copies that
 * map into the notification intents. Type 2000 pushes instead carry server addresses, which
 * handleServerConfig and saveServerUrl write to preferences. Large icons are downloaded by
 * loadIconBitmap and cached in the static iconUrl and iconBitmap fields and in preferences, so
 * every instance shares that cache.
 */
package app.errors;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.peltevex.driver.GlobalApplication;
import ru.peltevex.driver.MainActivity;
import ru.peltevex.driver.R;

public class PushNotifier {

    public static boolean pushEnabled = false;
    public static String pushTitle = "";
    public static String pushToken = "";
    public static String sentPushToken = "";
    public static String pendingMessage = "";
    /**
     * Static icon cache shared by every instance: iconUrl is the address of the cached image, read
     * lazily from the url_icon_push preference, and iconBitmap is the decoded image;
     * loadIconBitmap reads and refills both.
     */
    public static  String iconUrl = null;
    public static Bitmap iconBitmap = null;
    private Context context = null;
    /**
     * Looked up again from the application context on every showNotification call.
     */
    private NotificationManager mNotificationManager;
    /**
     * Assigned only in handlePush; until then saveStringPref returns -1, custom sounds are ignored
     * and loadIconBitmap always downloads.
     */
    private SharedPreferences prefs = null;
    /**
     * Ordered from lowest to highest and indexed by the 0..4 level that showNotification computes,
     * so the level must be inside 0..4 before the lookup.
     */
    private int[] priorityLevels = new int[] {
            NotificationCompat.PRIORITY_MIN,
            NotificationCompat.PRIORITY_LOW,
            NotificationCompat.PRIORITY_DEFAULT,
            NotificationCompat.PRIORITY_HIGH,
            NotificationCompat.PRIORITY_MAX,
    };
    /**
     * Index 3, PRIORITY_HIGH, used when a push has no usable priority or its shifted level falls
     * outside the range.
     */
    private int defaultPriority = 3;

    /**
     * Copies each top-level key of a JSON object into a String map through getString; any parse
     * failure or unreadable value returns null rather than a partial map.
     */
    public static HashMap parseJsonToMap(String jsonStr) {
        try {
            HashMap<String, String> result = new HashMap<String, String>();
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = jsonObject.getString(key);
                result.put(key, value);
            }
            // Both the parsed object and the map are printed to standard output on every call.
            System.out.println("json : " + jsonObject);
            System.out.println("map : " + result);
            return result;
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Quotes a value as a JSON string literal for the payloads built in buildPushPayload. Any
     * U+2028 or U+2029 left in the quoted text is replaced by its escape, because older JavaScript
     * engines end a string literal at those characters and these strings are meant for JavaScript.
     * A null value becomes the quoted word null, since String.valueOf turns null into that text.
     */
    private static String jsonString(String value) {
        return JSONObject.quote(String.valueOf(value))
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    /**
     * Reads a map value that must be a decimal String. A missing key, a non-String value or
     * unparsable text all end in 0, so a push without notId always posts under notification id 0
     * and replaces the previous one.
     */
    private int getIntFromMap(String strId, Map map) {
        try {
            String str = (String) map.get(strId);
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.getMessage();
        } catch (Exception e) {
            e.getMessage();
        }
        return 0;
    }

    /**
     * Writes one string preference with a synchronous commit and returns 0. A null or empty key or
     * value, or prefs not yet loaded by handlePush, returns -1 without writing, so an empty value
     * never clears an earlier one; an exception returns -2.
     */
    private int saveStringPref (String key, String value) {
        try {
            if (key==null || value==null || key.isEmpty() || value.isEmpty() || prefs == null) return -1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
            return 0;
        } catch (Exception e) {
            e.toString();
            return -2;
        }
    }

    /**
     *  Сохранить URL сервера в настройках
     * @param num - Номер сервера (1-2)
     * @param key - Ключ в настройках
     * @param value  URL Сервера
     * @return Результат сохранения:
     *       0 - Успешно
     *      -1 - Нет URL сервера или он не подходит
     *      -2 - Ошибка сохранения
     */
    private int saveServerUrl (int num, String key, String value) {
        try {
            // Only slots 1 and 2 exist; any other slot, or a null value, returns -1 before
            // resources are read.
            if (value==null || num < 1 || num > 2) return -1;
            if (value.isEmpty()) return -1;
            Resources resources = GlobalApplication.getAppContext().getResources();
            String STR_RE_SERVER =  resources.getString(R.string.RE_SERVER_STR);
            // String.matches needs the whole value to fit the RE_SERVER_STR resource pattern; if
            // it does not, -1 is returned and nothing is saved.
            if (value.matches(STR_RE_SERVER)) {
                String js_server = value;
                // The stored address always holds the /web/ form, because the rewrite happens
                // before the split.
                js_server = js_server.replace("/wap/", "/web/");
                // найти id=xxx
                int iH, iD;
                String id_val = "", js_server_url = "";
                // The id runs from just after ?id= up to the first & or the end of the string: for
                // P?id=42&k=1 this gives id 42 and address P. An & that comes before ?id= makes
                // substring throw, and the catch returns -2.
                iH = js_server.indexOf("?id=");
                iD = js_server.indexOf("&");
                if (iD < 0) {
                    iD = js_server.length();
                }
                // iH > 0 also rejects a value that begins with ?id=. Without the marker both parts
                // stay empty, so saveStringPref returns -1 and the stored address is left
                // unchanged.
                if (iH > 0) {
                    id_val = js_server.substring(iH + 4, iD);
                    js_server_url = js_server.substring(0, iH);
                }
                // The two id saves run even if the address save afterward fails, and their result
                // codes are dropped.
                if (num == 1) {  // Для первого сервера сохранить и префикс
                    saveStringPref("id", id_val); //Сохранить ID водителя
                    saveStringPref("javascript_PID", id_val); // Сохранить префикс адреса
                }
                // The caller gets only the result code of the address save.
                return saveStringPref(key, js_server_url); // Сохранить адрес сервера

            } else {
                return -1;
            }
        }  catch (Exception e) {
            return -2;
        }

    }

    /*
        Отображение уведомления, используя данные, принятые с сервера
     */
    private void showNotification(Map dataMap) {
        try {
            // A title or message that is not a String throws ClassCastException, and the outer
            // catch drops the whole notification.
            String title = (String) dataMap.get("title");
            String text = (String) dataMap.get("message");
            if (TextUtils.isEmpty(title)) {
                title = "Сообщение RideHub";
            }

            // парсинг html тегов
            text = MainActivity.stripHtml(text);
            // Through getIntFromMap, notId and type both default to 0.
            int notId = getIntFromMap("notId", dataMap);
            int msgType = getIntFromMap("type", dataMap);
            int priority = defaultPriority;    // приоритет по-умолчанию (High)
            int priorityRcv = 1;    // Значение приоритета, полученное из push
            // The received priority is shifted by 2 into the 0..4 index of priorityLevels: -2
            // gives 0 (MIN), 0 gives 2 (DEFAULT), 1 gives 3 (HIGH) and 2 gives 4. A missing or
            // non-numeric value leaves priority at 3 and priorityRcv at 1.
            try {
                String priorityStr = (String) dataMap.get("priority");
                priorityRcv = Integer.parseInt(priorityStr);
                priority = priorityRcv + 2;
            } catch (Exception e) {
                e.getMessage();

            }
            // A received 3 yields 5 and is pulled down to 4. Any other value outside 0..4 falls
            // back to 3, such as 4 giving 6 or -3 giving -1. After this line the index is always
            // valid for priorityLevels.
            if (priority==5) priority = 4;  // Если максимальный приоритет - уменьшить до High
            if ((priority<0) || (priority>4)) priority = defaultPriority;


            // This local variable shadows the context field.
            Context context = GlobalApplication.getAppContext();
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Uri sounduri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Звук для заказа или для обычного сообщения
            boolean sound_on = true;
            // R.raw.ok is the default sound and type 1007 switches to R.raw.oops. Either one is
            // addressed by an android.resource URI built from the package name.
            int nSound = R.raw.ok;
            if (msgType == 1007) { // заказ
                nSound = R.raw.oops;
            }
            sounduri = Uri.parse("android.resource://" + context.getPackageName() + "/" + nSound);
            // если есть пользовательский звук, проиграть его.
            String sSound = "";
            // Custom sounds and the sound switch are read only when handlePush has loaded prefs;
            // otherwise the bundled sound plays and sound stays on.
            if (prefs != null) {
                if (msgType == 1007) {
                    sSound = prefs.getString("sound_ems10_order", "");
                } else {
                    sSound = prefs.getString("sound_message_come", "");
                }
                sound_on = prefs.getBoolean("sound", true);
            }
            // A non-empty custom sound preference replaces the bundled URI exactly as stored.
            if (!sSound.equals("")) {
                sounduri = Uri.parse(sSound);
            }
            // With sound off, the level is forced to 1 (LOW) whatever the push asked for, and the
            // silent channel is chosen below.
            if (!sound_on) {
                sounduri = Uri.EMPTY;
                priority = 1;   // Звук выключен - уровень уведомления - Low
            }

            // Channels exist from Android 8 (API 26). Below that, the builder is created without a
            // channel id and the priority set on the builder is what takes effect.
            boolean useChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            NotificationCompat.Builder builder;
            // Begin Notification Channel
            if(useChannel)
            {
                // Each importance gets its own fixed channel id because the system keeps a
                // channel's sound and importance from its first creation, and creating the same id
                // again does not change them.
                NotificationChannel mChannel = null;
                if (sound_on) {
                    // While sound is on, type 1007 always uses the high-importance
                    // my_channel_id_20, whatever the priority.
                    if (msgType == 1007) {
                        mChannel = new NotificationChannel("my_channel_id_20", "Push-предложение",
                                NotificationManager.IMPORTANCE_HIGH);
                    } else {
                        // priority is within 0..4 here, so every case assigns a channel; levels 3
                        // and 4 share my_channel_id_13.
                        switch (priority) {
                            case 0:
                                mChannel = new NotificationChannel("my_channel_id_10", "Push-cообщения(миним)",
                                        NotificationManager.IMPORTANCE_MIN);
                                break;
                            case 1:
                                mChannel = new NotificationChannel("my_channel_id_11", "Push-cообщения(неважные)",
                                        NotificationManager.IMPORTANCE_LOW);
                                break;
                            case 2:
                                mChannel = new NotificationChannel("my_channel_id_12", "Push-cообщения",
                                        NotificationManager.IMPORTANCE_DEFAULT);
                                break;
                            case 3:
                            case 4:
                                mChannel = new NotificationChannel("my_channel_id_13", "Push-cообщения(важные)",
                                        NotificationManager.IMPORTANCE_HIGH);
                                break;
                            default:
                                break;
                        }
                    }
                } else mChannel = new NotificationChannel("my_channel_id_15", "Push-cообщения (без звука)",
                        NotificationManager.IMPORTANCE_DEFAULT);

                // Configure the notification channel.
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);

                // With sound on, the channel plays sounduri with notification usage; the silent
                // channel gets no sound at all.
                if (sound_on) mChannel.setSound(sounduri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                );
                else mChannel.setSound(null, null);
                // создаем настроенный канал
                mNotificationManager.createNotificationChannel(mChannel);
                // Builder присоединяем к созданному каналу
                builder = new NotificationCompat.Builder(context, mChannel.getId());
            } else builder = new NotificationCompat.Builder(context);
            // End Notification Channel


            builder.setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setTicker(title + ": " + text)
                    .setSmallIcon(R.drawable.notification_pnaker)
                    .setPriority(priorityLevels[priority])
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_EVENT)
                    .setAutoCancel(true)// Автоматическая очистка уведомления при нажатии
                         ;

            // builder.setSound matters only below Android 8; on newer versions the channel's sound
            // is used.
            if (sound_on) builder.setSound(sounduri);
            else builder.setSound(null);

            // Если пришла ссылка на иконку, загрузить её.
            String icon_url = (String)dataMap.get("image");
            Bitmap icon_bitmap;
            // Only http or https image links are fetched, synchronously on the calling thread
            // through loadIconBitmap, and && ensures that call runs only after the earlier checks
            // pass. If the link is missing, uses another scheme or fails to load, the app's
            // launcher icon is decoded instead.
            if ((icon_url != null) && (!"".equals(icon_url))
                    && (icon_url.startsWith("http://") || icon_url.startsWith("https://"))
                    && (icon_bitmap = loadIconBitmap(icon_url)) != null) {
                builder.setLargeIcon(icon_bitmap);
            } else {
                int appResId = context.getApplicationInfo().icon;
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appResId);
                builder.setLargeIcon(largeIcon);
            }

            Intent the_Intent = null;
            Intent the_Intent2 = null;
            // PushLaunchActivity is targeted only when MainActivity.instance is null and
            // PushConfig.useLaunchActivity is set; otherwise both intents open MainActivity.
            if ((MainActivity.instance == null) && PushConfig.useLaunchActivity) {
                the_Intent = new Intent(context, PushLaunchActivity.class);
                the_Intent2 = new Intent(context, PushLaunchActivity.class);
            } else {
                the_Intent = new Intent(context, MainActivity.class);
                the_Intent2 = new Intent(context, MainActivity.class);
            }
            Map serviceData = null;
            try {
                // Добавить HashMap с данными для передачи
                serviceData = new HashMap(dataMap);
                Bundle bnd = new Bundle();
                bnd.putSerializable("HashMap", (Serializable) serviceData);
                the_Intent.putExtras(bnd);
                the_Intent2.putExtras(bnd);
            } catch (Exception e) {
            }

            // Only the content intent gets FLAG_INCLUDE_STOPPED_PACKAGES; the_Intent2 is left
            // without it.
            the_Intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            // Request code 0 with the same target class is reused for the full-screen
            // PendingIntent below, so the system can treat the two as one PendingIntent. How their
            // extras are handled then depends on MainActivity.getPendingIntentFlags.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, the_Intent, MainActivity.getPendingIntentFlags());
            // Добавить Intent к уведомлению
            builder.setContentIntent(pIntent);


            // Для заказа добавить кнопку - "Принять"
            if (msgType == 1007) {
                // The Accept action always targets MainActivity and uses request code 1, so it
                // stays a separate PendingIntent from the content intent with code 0.
                try { // в случае сбоя запускать как обычно
                    Intent intent_accept = new Intent(context, MainActivity.class);
                    // buildPushPayload put push_saved_beru into the map for type 1007. Copying it
                    // to push_saved also changes the caller's map before the copy goes into this
                    // intent's extras. A failure here drops only the button.
                    String push_beru_s = (String) dataMap.get("push_saved_beru");
                    if ((push_beru_s != null) && (!push_beru_s.isEmpty())) {
                        dataMap.put("push_saved", push_beru_s);
                    }
                    Bundle bnd = new Bundle();
                    bnd.putSerializable("HashMap", new HashMap(dataMap));
                    intent_accept.putExtras(bnd);
                    intent_accept.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    PendingIntent pIntent_accept = PendingIntent.getActivity(context, 1, intent_accept, MainActivity.getPendingIntentFlags());
                    builder.addAction(R.drawable.ic_accept, "Принять", pIntent_accept);
                } catch (Exception e) {

                }
            }
            PendingIntent pContntintent = null;
            pContntintent = PendingIntent.getActivity(context, 0, the_Intent2, MainActivity.getPendingIntentFlags());
            // Для важных сообщений - полноэкранное уведомление
            if ((priorityRcv == 2) || (priorityRcv == 3)) {
                // The raw received priority decides the full-screen intent, so only pushes that
                // sent 2 or 3 get it; a missing priority, kept at 1, never does.
                builder.setFullScreenIntent(pContntintent, true);
            }

            // notId decides replacement: a later push with the same id updates the shown
            // notification instead of adding one. On Android 13 and later nothing appears without
            // the POST_NOTIFICATIONS grant.
            mNotificationManager.notify(notId, builder.build());

        } catch (Exception e) {
            // Any failure while building or posting ends here, and that push shows no
            // notification.
            e.toString();
        }
    }

    /*
    *  Обработка внутреннего служебного push-события
    *   Конфигурация серверов
     */

    private void handleServerConfig(String data) {
        try {
            // Null or empty data means there is nothing to configure.
            if ((data == null) || (data.isEmpty())) return;
            // Escaped quotes are turned back into plain quotes, so a JSON object that arrived as
            // escaped text inside the message can still be parsed.
            data = data.replace("\\\"", "\"");
            JSONObject jsObj = new JSONObject(data);

            // Each key is optional, and only server1 also saves the id. The save result codes are
            // ignored, so a rejected address leaves the earlier one in place.
            if (jsObj.has("server1")) { // Сервер 1
                String server1 = jsObj.getString("server1");
                saveServerUrl (1, "server1", server1);
            }
            if (jsObj.has("server2")) {
                String server2 = jsObj.getString("server2");
                saveServerUrl (2, "server2", server2);
            }

        } catch (Exception e) {
            e.toString();
        }
    }
    /*
    *  Запросить разрешение на отправку уведомления для Android >= 13
    *
     */
    public boolean checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); earlier
        // versions fall through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(GlobalApplication.getAppContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request needs a live MainActivity, and without one nothing is asked. When it
                // is asked, the answer arrives later in the activity's permission callback with
                // request code 101.
                MainActivity activity = MainActivity.instance;
                if (activity != null) {
                    
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            101 // любой уникальный int
                    );
                }
                // Returns true whether or not the permission is granted, so handlePush always goes
                // on to showNotification.
                return true;
            }
        }
        return true;
    }

    /*
     *  Токен получен: запросить разрешение на уведомления, без которого пуши не показываются
     */
    public void onTokenReady() {
        checkNotificationPermission();
    }

    /*
     *  Возврат строки с данными push для сохранения в приложении
     *  Параметр dataMap - данные пришедшие с сервера
     */
    public String buildPushPayload(Map dataMap) {
        // Returns an empty string for type 2000, and null when the push is skipped or anything
        // throws. Type 1100 gets the push-format string, and a running MainActivity gets the
        // string sent to JavaScript. In every other case the push-format string is returned and
        // also stored under push_saved in the map.
        try {
            String title = (String) dataMap.get("title");
            if (TextUtils.isEmpty(title)) {
                title = "Сообщение RideHub";
            }

            String text = (String) dataMap.get("message");
            // парсинг html тегов
            text = MainActivity.stripHtml(text);

            getIntFromMap("notId", dataMap);
            int msgType = getIntFromMap("type", dataMap);
            String param = (String) dataMap.get("param");
            // Type 2000 is a configuration push: param, or the stripped message text when param is
            // empty, goes to handleServerConfig and no payload is produced.
            if (msgType == 2000) {
                String data = param;
                if ((data == null) || (data.isEmpty())) data = null;
                // Без параметра настройки берутся из текста сообщения
                if ((data == null) && (text != null) && (!text.isEmpty())) {
                    data = text;
                }
                handleServerConfig(data); // Обработка служебного push по настройке сервера
                return "";
            }

            // One millisecond timestamp serves as both push_id and the timestamp field of every
            // payload built below.
            long push_ts = System.currentTimeMillis();

            boolean javascript_push_prop = true;
            // Skipping is turned on only by the exact string false in javascript_push_prop; a
            // missing key or any other value keeps it true.
            if ((prefs != null) && ("false".equals(prefs.getString("javascript_push_prop", "")))) {
                javascript_push_prop = false;
            }

            // These keys go into the caller's map, so showNotification later passes them on in the
            // intent extras.
            dataMap.put("push_click", "1"); // Это клик по push
            // В данные добавить метку времени
            dataMap.put("push_id", String.valueOf(push_ts));

            String push_beru;
            if (msgType == 1007) { // Пришел заказ - сохранить данные для кнопки "Принять"
                // The order payload uses the same push-format array with fBeru set to true. It is
                // stored under push_saved_beru so that showNotification can hand it to the Accept
                // action.
                dataMap.put("push_saved_beru", "[\"push\"," +
                        "{\"id\":\"" + "" + "\"," +
                        "\"title\":" + jsonString(title) + "," +
                        "\"message\":" + jsonString(text) + "," +
                        "\"sound\":" + 3 + "," +
                        "\"from\":\"" + "" + "\"," +
                        "\"go\":" + 0 + "," +
                        "\"type\":" + msgType + "," +
                        "\"param\":" + jsonString(param) + "," +
                        "\"timestamp\":" + push_ts + "," +
                        "\"fBeru\":" + "true" + "}]");
                // For type 1007 the fBeru flag is also appended inside push_saved and inside the
                // JavaScript payload.
                push_beru = ",\"fBeru\":true";
            } else {
                push_beru = "";
            }

            // Формат, как у пуша
            String push_saved = "[\"push\"," +
                    "{\"id\":\"" + "" + "\"," +
                    "\"title\":" + jsonString(title) + "," +
                    "\"message\":" + jsonString(text) + "," +
                    "\"sound\":" + 3 + "," +
                    "\"from\":\"" + "" + "\"," +
                    "\"go\":" + 0 + "," +
                    "\"type\":" + msgType + "," +
                    "\"param\":" + jsonString(param) + "," +
                    "\"timestamp\":" + push_ts + push_beru + "}]";

            // При выключенном javascript_push_prop события 1007 и 1008 пропускаются
            if (((msgType == 1007) || (msgType == 1008)) && !javascript_push_prop) {
                // Skipped 1007 and 1008 events are only logged, and only when the activity exists.
                // They return null and store nothing in the map, yet handlePush still shows their
                // notification.
                MainActivity activity = MainActivity.instance;
                if (activity != null) activity.debugLog("Skip push ev: " + push_saved);
                return null;
            }

            // Type 1100 returns the push-format string without sending it to JavaScript or storing
            // it in the map.
            if (msgType == 1100) {
                return push_saved;
            }

            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                // Если активити уже запущено - отправить пуш в Javascript
                String strJs;
                // usePushFormat chooses between two arrays. The full push array carries
                // MainActivity.userId, type, param and timestamp; the shorter message array has
                // only caption, text and fixed fields.
                if (activity.usePushFormat) {
                    // Формат, как у пуша
                    strJs = "[\"push\"," +
                            "{\"id\":\"" + MainActivity.userId + "\"," +
                            "\"title\":" + jsonString(title) + "," +
                            "\"message\":" + jsonString(text) + "," +
                            "\"sound\":" + 3 + "," +
                            "\"from\":\"" + "" + "\"," +
                            "\"go\":" + 0 + "," +
                            "\"type\":" + msgType + "," +
                            "\"param\":" + jsonString(param) + "," +
                            "\"timestamp\":" + push_ts + push_beru + "}]";
                } else {
                    // Формат, как у Message
                    strJs = "[\"message\"," +
                            "{\"id\":\"" + MainActivity.userId + "\"," +
                            "\"caption\":" + jsonString(title) + "," +
                            "\"text\":" + jsonString(text) + "," +
                            "\"sound\":" + 3 + "," +
                            "\"from\":\"" + "" + "\"," +
                            "\"go\":" + 0 + "}]";
                }
                // The string is delivered to JavaScript at once, so push_saved is not stored in
                // the map on this path.
                activity.sendToJs(strJs);
                return strJs;
            }

            // Если активити не запущена - сохранить данные пуша
            dataMap.put("push_saved", push_saved);
            // push_saved stays in the map, so showNotification's intent extras carry it to the
            // activity when the notification is opened.
            return push_saved;
        } catch (Exception e) {
            // Any exception returns null, such as a non-String title cast at the start.
            return null;
        }
    }


    /*
    *   Загрузка битмапа для notification из URL
     */

    public Bitmap loadIconBitmap(String url) {
        // Returns a bitmap for url and downloads only when no bitmap is in memory or the cached
        // one came from a different address. A null or empty url, or any failure, gives null.
        try {
            if (url == null) return null;
            if (url.isEmpty()) return null;
            boolean newIcon = false;
            //Обновить иконку, если она ещё не задана или если поменялся URL
            if (prefs != null) {
                // The static iconUrl is filled from the url_icon_push preference only while it is
                // null.
                if (iconUrl == null) {
                    iconUrl = prefs.getString("url_icon_push", "");
                }
                if ((iconUrl == null) || !iconUrl.equals(url)) newIcon = true;
            } else newIcon = true;
            // A null in-memory bitmap always forces a download, even when the url matches.
            if (iconBitmap == null) newIcon = true;
            if (newIcon) {
                // Inside this block the local URL named iconUrl shadows the static String field.
                URL iconUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) iconUrl.openConnection();
                // Only a 15-second connect timeout is set; the read uses the default, and the
                // whole download blocks the calling thread.
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data that is not an image; compress below then
                // throws, and the method returns null.
                iconBitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();

                // Запомнить полученный битмап
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The image is saved as Base64 PNG text in data_icon_push, next to its address in
                // url_icon_push. PNG is lossless, so the quality argument 100 has no effect.
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] bitmapdata = stream.toByteArray();
                String base64String = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
                saveStringPref("url_icon_push", url);
                saveStringPref("data_icon_push", base64String);

            } else {
                if (iconBitmap == null) {
                    String base64String = "";
                    base64String = prefs.getString("data_icon_push", "");
                    if ((base64String != null) && (!base64String.isEmpty())) {
                        byte[] decodedString = Base64.decode(base64String.getBytes(), Base64.DEFAULT);
                        iconBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                }
            }
            return iconBitmap;
        } catch (Exception e) {}

	    return null;
    }

    /*
*       Обработка входящего push-сообщения
*
 */
    public  void handlePush(Map dataMap) {
        try {
            // This is the only place prefs is assigned, and it is reloaded on every push, so the
            // helper methods see preferences only after this line.
            prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
            // buildPushPayload must run first: it adds push_click, push_id and, depending on the
            // path, push_saved or push_saved_beru to dataMap, which showNotification then copies
            // into its intents. Its return value is not used here, so a type 2000 push still gets
            // a notification.
            buildPushPayload(dataMap);
            if (checkNotificationPermission()) {
                showNotification(dataMap);
            }

        } catch (Exception e) {
            e.toString();
        }
    }


}
