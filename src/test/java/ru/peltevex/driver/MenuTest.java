package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {
    static final String S2 = "http://127.0.0.1:8080/reserve/?id=78";

    @Test
    public void menuLoadsServersOpensSettingsAndExits() {
        launch(SERVER);
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        assertEquals(5, menu.size());
        assertEquals("Ночной режим", menu.findItem(R.id.anight).getTitle().toString());
        assertNotNull(menu.findItem(R.id.server1).getIcon());
        assertNull(menu.findItem(R.id.server2).getIcon());

        shadowOf(activity).clickMenuItem(R.id.server2);
        assertEquals("Не задан адрес сервера 2", ShadowToast.getTextOfLatestToast());
        prefs.edit().putString("server2", S2).commit();
        shadowOf(activity).clickMenuItem(R.id.server2);
        assertEquals(S2, web().postedUrl);
        assertEquals("id=78", new String(web().postedData));
        activity.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(R.id.server1).getIcon());
        assertNotNull(menu.findItem(R.id.server2).getIcon());
        shadowOf(activity).clickMenuItem(R.id.server1);
        assertEquals(SERVER, web().postedUrl);

        shadowOf(activity).clickMenuItem(R.id.settings);
        assertNotNull(started(PrefActivity.class.getName()));
        shadowOf(activity).clickMenuItem(R.id.exit);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Закрыть программу?", shadowOf(exit).getMessage().toString());
        assertFalse(activity.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
