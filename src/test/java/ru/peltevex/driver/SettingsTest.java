/*
 * Robolectric tests for the settings screen: PrefActivity hosts SettingsFragment, and the tests
 * drive its preferences, check what lands in shared preferences, and check what MainActivity does
 * when the screen returns. settings builds PrefActivity through setup() and keeps the controller
 * in pc, so each test can tear it down. The server preferences run a change listener that checks
 * the address before it is stored. MainActivity applies the display preferences as soon as they
 * change.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.WindowManager;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.errors.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
    /**
     * A second server address with a different id, 78, so that swaps and edits are visible.
     */
    static final String S2 = "http://127.0.0.1:8080/reserve/?id=78";
    /**
     * Set by settings(), and torn down at the end of each test that opens the screen.
     */
    ActivityController<PrefActivity> pc;

    @Test
    public void editServerAndClearCache() {
        launch(SERVER);
        // The menu item starts PrefActivity for a result. The started intent is kept, so
        // receiveResult can answer that same request.
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent open = started(PrefActivity.class.getName());
        SettingsFragment f = settings(open);
        EditTextPreference s1 = f.findPreference("server1");
        // An address without a scheme is rejected with a toast.
        assertFalse(s1.callChangeListener("127.0.0.1/driver"));
        assertEquals("Неверный адрес сервера", ShadowToast.getTextOfLatestToast());
        // The listener only checks the address. setText is what stores it and updates the summary.
        assertTrue(s1.callChangeListener(S2));
        s1.setText(S2);
        assertEquals(S2, prefs.getString("server1", null));
        assertEquals(S2, s1.getSummary());
        // Storing server1 also stamps server1_timestamp. SmsTest relies on these stamps to pick
        // the older slot.
        assertTrue(prefs.getLong("server1_timestamp", 0) > 0);
        web().postedUrl = null;
        // postedUrl is cleared first. Even a cancelled result then makes MainActivity post to the
        // new server1.
        shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals(S2, web().postedUrl);

        // clear_cache finishes PrefActivity with a result. Handing its result intent back to
        // MainActivity gives the toast and reloads server1.
        f.findPreference("clear_cache").performClick();
        assertTrue(pc.get().isFinishing());
        web().postedUrl = null;
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(pc.get()).getResultIntent());
        assertEquals("Кэш очищен", ShadowToast.getTextOfLatestToast());
        assertEquals(S2, web().postedUrl);
        pc.pause().stop().destroy();
    }

    @Test
    public void settingsItems() {
        prefs.edit().putString("server1", SERVER).putString("server2", S2).commit();
        SettingsFragment f = settings(null);
        // switch_servers swaps the two addresses in both directions.
        f.findPreference("switch_servers").performClick();
        assertEquals(S2, prefs.getString("server1", null));
        assertEquals(SERVER, prefs.getString("server2", null));

        String[] sizes = app.getResources().getStringArray(R.array.font_size_entries);
        assertEquals(sizes[4], f.findPreference("font_size").getSummary()); // the row binds
        assertTrue(f.findPreference("tts").isEnabled()); // speech follows sound
        // Clicking sound turns it off, which disables the tts row.
        f.findPreference("sound").performClick();
        assertFalse(f.findPreference("tts").isEnabled());

        f.findPreference("sound_message_come").performClick();
        Intent pick = started(RingtoneManager.ACTION_RINGTONE_PICKER);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picked URI is stored as a string under the key of the row that was clicked.
        shadowOf(pc.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("sound_message_come", null));

        f.findPreference("night_start").performClick();
        // The time picker is shown as a managed dialog with id 115.
        TimePickerDialog d = (TimePickerDialog) shadowOf(pc.get()).getDialogById(115);
        d.updateTime(22, 5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper must run before the preferences are
        // read.
        idle();
        assertEquals(22, prefs.getInt("night_start_hour", 0));
        assertEquals(5, prefs.getInt("night_start_minute", 0));
        // The minutes are shown with two digits, so 5 appears as "05".
        assertEquals("22:05", f.findPreference("night_start").getSummary());

        // -1 sets every bit, including the photo bit that tech_control checks.
        MainActivity.featureFlags2 = -1; // no limits from the page: camera allowed
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        f.findPreference("tech_control").performClick();
        assertNotNull(started(CameraActivity2.class.getName()));
        pc.pause().stop().destroy();
    }

    @Test
    public void serverUrlCheck() {
        prefs.edit().putString("server1", SERVER).putString("server2", S2).commit();
        SettingsFragment f = settings(null);
        for (String key : new String[] {"server1", "server2"}) {
            Preference p = f.findPreference(key);
            // Accepted: http or https with a host, port, path and query, a bare IP without a path,
            // and the empty string. Rejected: another scheme, a missing scheme, and a space in the
            // host.
            assertTrue(p.callChangeListener("https://taxi.example.ru:8443/web/?id=5"));
            assertTrue(p.callChangeListener("http://10.0.0.2"));
            assertTrue(p.callChangeListener(""));
            assertFalse(p.callChangeListener("ftp://taxi.example.ru/"));
            assertFalse(p.callChangeListener("taxi.example.ru/web/"));
            assertFalse(p.callChangeListener("http://taxi example.ru/"));
        }
        // old /wap/ addresses are stored as /web/
        ((EditTextPreference) f.findPreference("server2")).setText("http://taxi.example.ru/wap/?id=5");
        // Only the path segment changes; the host and the query stay the same.
        assertEquals("http://taxi.example.ru/web/?id=5", prefs.getString("server2", null));
        pc.pause().stop().destroy();
    }

    @Test
    public void displayPrefsApplied() {
        launch(SERVER);
        String[] values = app.getResources().getStringArray(R.array.font_size_values);
        String[] zooms = app.getResources().getStringArray(R.array.font_size_entries);
        // Each stored value gives the WebView text zoom of the entry at the same index, with the
        // entry read as the zoom number followed by " процентов".
        for (int i = values.length - 1; i >= 0; i--) {
            prefs.edit().putString("font_size", values[i]).commit();
            assertEquals(zooms[i], activity.webView.getSettings().getTextZoom() + " процентов");
        }
        // A value not in the list falls back to a text zoom of 100.
        prefs.edit().putString("font_size", "x").commit();
        assertEquals(100, activity.webView.getSettings().getTextZoom());

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        prefs.edit().putBoolean("screen_on", true).commit();
        // The flag follows screen_on both ways, and the other window flags are masked off.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        prefs.edit().putBoolean("screen_on", false).commit();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    private SettingsFragment settings(Intent open) {
        pc = Robolectric.buildActivity(PrefActivity.class, open).setup();
        // The fragment sits in the container with id R.id.settings.
        return (SettingsFragment) pc.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }
}
