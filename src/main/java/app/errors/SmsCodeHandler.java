/*
 * Scans an SMS text for server addresses and saves each one, with its id, into the server1 or
 * server2 preference slot, then shows a toast. Parsing needs the <#> marker, a split into at least
 * two lines or words, and a last part of exactly 11 characters. The parts before it are tested
 * against the RE_SERVER_STR resource pattern.
 */
package app.errors;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import ru.peltevex.driver.R;

public abstract class SmsCodeHandler {

    // Обработка SMS - Поиск адреса сервера и сохранение в настройках
    // ключ id=xxxx - значение PID
    public static void handleSmsMessage(Context context, String message ) {
        try{
            // Проверить на наличие ссылки на сервер
            int i;
            // A null or empty message sets i to -1, which skips all parsing.
            if (!TextUtils.isEmpty(message)) {
                i = message.indexOf("<#>");
            } else i = -1;
            int j = 0;
            String[] lines = null;
            if (i >= 0) {

                // Only the text after the first <#> is kept.
                message = message.substring(i + 3);

                // Newlines win over spaces as separators. Because of the > 0 test, a newline right
                // at the start of the remaining text does not count, so such a message falls back
                // to the space split.
                if (message.indexOf("\n") > 0) {
                    lines = message.split("\n");
                } else if (message.indexOf(" ") > 0) {
                    lines = message.split(" ");
                }
            }
            if ((lines != null) && (lines.length >= 2)) {
                // Only a last part of exactly 11 characters lets the other parts be treated as
                // addresses; that last part is never checked as an address itself.
                if (lines[lines.length-1].length() == 11) {   // Последнее слово должно быть длиной 11 символов
                    for ( j=0; j<(lines.length - 1); j++) {
                        // Each whole part must match the RE_SERVER_STR pattern, and every matching
                        // part is saved, so two addresses in one message are both written.
                        if (lines[j].matches(context.getResources().getString(R.string.RE_SERVER_STR))) {
                            // прочитан адрес сервера
                            String js_server = lines[j];
                            js_server = js_server.replace("/wap/", "/web/");
                            SharedPreferences prefs_loc = PreferenceManager.getDefaultSharedPreferences(context);

                            // Определяем, в какую ячейку записать адрес сервера
                            int jServerId = 1; // с каким номером записать - 1 или 2?
                            // Slot choice: server1 if it is empty, else server2 if it is empty,
                            // else whichever slot has the older timestamp, with ties going to 2.
                            // With server1 at 100 and server2 at 200, server1 is rewritten; that
                            // write refreshes its timestamp, so a second address in the same
                            // message then goes to server2.
                            String srv1 = prefs_loc.getString("server1","");
                            String srv2 = prefs_loc.getString("server2","");
                            if (! srv1.equals("")) {  // server1 записан
                                if (! srv2.equals("")) { // сервер 2  уже записан
                                    // перезаписать тот, что записан раньше
                                    long server1Time = prefs_loc.getLong("server1_timestamp",0);
                                    long server2Time = prefs_loc.getLong("server2_timestamp",0);
                                    if (server1Time < server2Time) jServerId = 1;
                                    else jServerId = 2;
                                } else // если сервер 2 не записан - значит записывать туда
                                    jServerId = 2;
                            } else jServerId = 1; // Если сервер 1 не записан - значит записываем туда

                            // найти id=xxx
                            int iH, iD;
                            String id_val = "", js_server_url = "";
                            // The id runs from after ?id= to the first & or the end: P?id=42&k=1
                            // gives id 42 and address P. Without ?id= both stay empty, and the
                            // slot is written as an empty string, which counts as free next time.
                            iH = js_server.indexOf("?id=");
                            iD = js_server.indexOf("&");
                            if (iD < 0) iD = js_server.length();
                            if (iH > 0) {
                                id_val = js_server.substring(iH + 4, iD);
                                js_server_url = js_server.substring(0, iH);

                            }
                            SharedPreferences.Editor editor = prefs_loc.edit();
                            editor.putString("server" + String.valueOf(jServerId), js_server_url);
                            editor.putLong("server" + String.valueOf(jServerId) + "_timestamp", System.currentTimeMillis());
                            // Only a match in the first part (j == 0) updates id and
                            // javascript_PID.
                            if (j == 0) { // первая строка, запомнить и префикс
                                editor.putString("id", id_val);
                                editor.putString("javascript_PID", id_val);
                            }
                            editor.commit();
                            Toast.makeText(context, String.format(context.getResources().getString(R.string.url_received), js_server_url, jServerId), Toast.LENGTH_LONG).show();

                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
