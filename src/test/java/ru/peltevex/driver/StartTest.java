/*
 * Robolectric tests of app start: with a server set, MainActivity shows its splash overlay and
 * version and posts the driver id to server1; with none, it opens settings and warns with a toast.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {
    @Test
    public void startShowsSplashAndPostsServerOne() {
        launch(SERVER);
        // The application object is the app's own GlobalApplication class.
        assertTrue(app instanceof GlobalApplication);
        assertEquals("Версия 1.0", ((TextView) activity.findViewById(R.id.textVE2)).getText().toString());
        assertTrue(MainActivity.overlayVisible);
        assertEquals(SERVER, web().postedUrl);
        // The body is form data holding only the id.
        assertEquals("id=77", new String(web().postedData));
    }

    @Test
    public void noServerOpensSettingsWithToast() {
        launch(null);
        assertNotNull(started(PrefActivity.class.getName()));
        assertEquals("Адрес сервера не задан", ShadowToast.getTextOfLatestToast());
    }
}
