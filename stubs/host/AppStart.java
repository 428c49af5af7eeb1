// The start: Robolectric stands in for the Android device. It starts the stand-in dispatch
// server, points server 1 at it (-Dserver=...), launches MainActivity from the launcher intent,
// prints what the app shows and saves a screenshot to target/start-screen.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import dispatch.DispatchServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import ru.peltevex.driver.MainActivity;
import ru.peltevex.driver.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RecordingWebView.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        DispatchServer server = new DispatchServer();
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String url = System.getProperty("server", "http://127.0.0.1:8080/driver/?id=77");
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server1", url).commit();
            Host host = new Host(app);
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            // Robolectric only records the startService calls that the activity made during
            // setup() and creates no service, where Android would create and start each one
            // itself, so Host hands them over here before the main looper is idled.
            host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();

            RecordingWebView web = Shadow.extract(activity.webView);
            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Version label: " + ((TextView) activity.findViewById(R.id.textVE2)).getText());
            System.out.println("Overlay: " + ((TextView) activity.findViewById(R.id.textOverlayCenter)).getText());
            System.out.println("WebView POST: " + web.postedUrl + " body: "
                    + (web.postedData == null ? "" : new String(web.postedData, StandardCharsets.UTF_8)));
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/start-screen.png");
        } finally {
            server.stop();
        }
    }
}
