/*
 * Robolectric tests for server setup by SMS: a retriever message carrying a server address with an
 * id is stored in one of two server slots. smsSetsServerWhenNoneIsSet goes through the broadcast
 * while settings are open, and then checks that MainActivity posts to the new server.
 * smsChoosesSlot calls SmsCodeHandler.handleSmsMessage directly to check which slot is chosen and
 * which messages are ignored.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.errors.SmsCodeHandler;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SmsTest extends AppTestBase {
    static final String URL = "http://127.0.0.1:8080/driver/";

    @Test
    public void smsSetsServerWhenNoneIsSet() {
        // With no server, the launch opens settings, which is where the SMS is awaited.
        launch(null);
        Intent open = started(PrefActivity.class.getName());
        ActivityController<PrefActivity> pc = Robolectric.buildActivity(PrefActivity.class, open).setup();
        // The message is the "<#>" marker, then the address with its id, then an 11-character
        // code.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#>" + URL + "?id=77\nABCDEFGHIJK")
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        app.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        idle();
        assertEquals(URL, prefs.getString("server1", null));
        assertEquals("77", prefs.getString("id", null));
        pc.pause().stop().destroy();
        // Closing settings makes MainActivity post id=77 to the server taken from the SMS.
        shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals(URL, web().postedUrl);
        assertEquals("id=77", new String(web().postedData));
    }

    @Test
    public void smsChoosesSlot() {
        // With both slots empty, server1 is filled first.
        sms("<#>http://a.ru/d/?id=5\nABCDEFGHIJK");
        assertEquals("http://a.ru/d/", prefs.getString("server1", ""));
        assertEquals("5", prefs.getString("id", ""));
        // With server1 taken, server2 is filled. Text before "<#>" and a space before the code are
        // accepted, the port is kept, /wap/ becomes /web/, and the query is cut off.
        sms("Код: <#>https://b.ru:81/wap/?id=6 ABCDEFGHIJK");
        assertEquals("https://b.ru:81/web/", prefs.getString("server2", ""));
        assertEquals("6", prefs.getString("id", ""));
        // both set: the older one is overwritten
        prefs.edit().putLong("server1_timestamp", 100).putLong("server2_timestamp", 200).commit();
        // Server1's stamp of 100 is older than 200, so server1 is overwritten.
        sms("<#>http://c.ru/?id=7\nABCDEFGHIJK");
        assertEquals("http://c.ru/", prefs.getString("server1", ""));
        prefs.edit().putLong("server1_timestamp", 300).commit();
        // Now server2's stamp of 200 is the older one, so server2 is overwritten.
        sms("<#>http://d.ru/?id=8\nABCDEFGHIJK");
        assertEquals("http://d.ru/", prefs.getString("server2", ""));
        // no <#>, a wrong code length or no id: ignored
        sms("http://e.ru/?id=9\nABCDEFGHIJK");
        sms("<#>http://e.ru/?id=9\nABCDEFGHIJ");
        sms("<#>http://e.ru/\nABCDEFGHIJK");
        assertFalse(prefs.getAll().toString().contains("e.ru"));
        // The id stays 8, the value from the last accepted message.
        assertEquals("8", prefs.getString("id", ""));
    }

    private void sms(String text) {
        SmsCodeHandler.handleSmsMessage(app, text);
    }
}
