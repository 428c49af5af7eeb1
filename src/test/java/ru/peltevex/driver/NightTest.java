package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NightTest extends AppTestBase {
    @Test
    public void pageAndMenuToggleNightMode() throws Exception {
        launch(SERVER);
        assertEquals("", bridge().requestFunction("{\"func\":\"anight\"}"));
        idle();
        assertTrue(prefs.getBoolean("night", false));
        assertEquals("id=77&night=1", new String(web().postedData));
        recreated();
        assertEquals("id=77&night=1", new String(web().postedData));

        shadowOf(activity).clickMenuItem(R.id.anight);
        assertFalse(prefs.getBoolean("night", true));
        assertEquals("id=77", new String(web().postedData));
        recreated();

        // with night by time on, the toggle only explains why it can't
        prefs.edit().putBoolean("night_time", true).commit();
        shadowOf(activity).clickMenuItem(R.id.anight);
        assertEquals(activity.getString(R.string.night_mode_time_locked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.getBoolean("night", true));
        recreated();
    }

    @Test
    public void nightTimeSpans() {
        launch(SERVER);
        TimeZone zone = TimeZone.getDefault();
        try {
            assertTrue(nightAt(2330, 2100, 700));
            assertTrue(nightAt(300, 2100, 700));
            assertFalse(nightAt(700, 2100, 700));
            assertFalse(nightAt(1200, 2100, 700));
            assertFalse(nightAt(2330, 2345, 700));
            assertTrue(nightAt(1200, 900, 1700));
            assertFalse(nightAt(2000, 900, 1700));
            assertFalse(nightAt(800, 900, 1700));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Night by time from start to end (hhmm), the clock showing now (hhmm): does the server page get night=1? */
    private boolean nightAt(int now, int start, int end) {
        long ms = (now / 100 * 60 + now % 100) * 60000L - System.currentTimeMillis() % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) ms, "T"));
        prefs.edit().putInt("night_start_hour", start / 100).putInt("night_start_minute", start % 100)
                .putInt("night_end_hour", end / 100).putInt("night_end_minute", end % 100)
                .putBoolean("night_time", true).commit(); // on from the first span: later spans are read alone
        bridge().reConnect();
        idle();
        return new String(web().postedData).endsWith("&night=1");
    }

    /** The app recreates itself after a toggle (from a timer): wait for it and follow the new activity. */
    private void recreated() throws InterruptedException {
        MainActivity old = activity;
        until("recreated", () -> controller.get() != old);
        activity = controller.get();
        assertNotSame(old, activity);
    }
}
