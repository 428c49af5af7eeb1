/*
 * Base for the app's Robolectric tests. Before each test it takes the application, its default
 * preferences and a fresh Host. Tests start MainActivity through launch() and drive the main
 * looper with idle(), scripts() or until() to see what the activity ran in the page. One dispatch
 * server, started on first use, is shared by every test in the process. After each test the
 * activity is torn down only if it is still the live MainActivity, and then the Host is stopped.
 */
package ru.peltevex.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import dispatch.DispatchServer;
import host.Host;
import host.RecordingWebView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app as Android would, under Robolectric, with the stand-in dispatch server at hand. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
    public static final String SERVER = "http://127.0.0.1:8080/driver/?id=77";
    private static DispatchServer dispatch;

    protected Application app;
    protected SharedPreferences prefs;
    protected Host host;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** Every script that scripts() saw the app run in the page, in order. */
    protected final List<String> js = new ArrayList<>();

    /** One stand-in server for the whole run (the app's port 5030 is fixed). */
    protected static synchronized DispatchServer dispatch() throws Exception {
        if (dispatch == null) {
            // Started once and never stopped here, so later tests reuse the same ports and must
            // clear what the server has already received.
            dispatch = new DispatchServer(5030, 5031, 8080, Path.of("target/stub-files"));
            dispatch.start();
        }
        return dispatch;
    }

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        host = new Host(app);
    }

    @After
    public void tearDownActivity() {
        // Some tests destroy and relaunch the activity themselves, so the controller is driven
        // only for an activity that is still current.
        if (controller != null && MainActivity.instance == activity && activity != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** Launches MainActivity from the launcher intent, with server 1 set unless null. */
    protected MainActivity launch(String server1) {
        if (server1 != null) {
            // commit() writes synchronously, so the value is already stored when MainActivity
            // reads it during setup.
            prefs.edit().putString("server1", server1).commit();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, and idle() then drains the
        // tasks these posted.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The object the page sees as window.Android. */
    protected MainActivity.JsBridge bridge() {
        // The cast works only while MainActivity registers a JsBridge under the name Android.
        return (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's due tasks one by one; returns the scripts that they ran in the page. */
    protected List<String> scripts() {
        int from = js.size();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Starting from the script already shown keeps an earlier script from being recorded a
        // second time.
        String seen = activity == null ? null : shadowOf(activity.webView).getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            main.runOneTask();
            String s = activity == null || activity.webView == null ? null : shadowOf(activity.webView).getLastEvaluatedJavascript();
            // The check compares identity, not equals, so a repeated identical script still
            // counts. Only the last script of each task is seen.
            if (s != null && s != seen) js.add(seen = s); // every script is a new string
        }
        // Returns a copy of just the new tail, while js keeps the whole history for failure
        // messages such as until's.
        return new ArrayList<>(js.subList(from, js.size()));
    }

    /** Polls for up to 10 s, running the main looper. */
    protected void until(String what, BooleanSupplier done) throws InterruptedException {
        // Each pass drains the looper, checks the condition, fails once the deadline has passed,
        // and otherwise sleeps 20 ms so background threads can post work.
        for (long end = System.nanoTime() + 10_000_000_000L; ; Thread.sleep(20)) {
            scripts();
            if (done.getAsBoolean()) return;
            assertTrue("timed out: " + what + ", page got " + js, System.nanoTime() < end);
        }
    }

    /** The last script that the app ran in the page. */
    protected String lastJs() {
        idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** The next activity that the app started with this class name or action, passing over others. */
    protected Intent started(String classOrAction) {
        // Consumes the started-activity queue: intents ahead of the match are dropped for good,
        // and null means the queue ran out.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (classOrAction.equals(i.getAction())
                    || (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))) {
                return i;
            }
        }
        return null;
    }

    protected RecordingWebView web() {
        // Returns the shadow installed by the class's @Config, which gives access to what the
        // WebView recorded.
        return Shadow.extract(activity.webView);
    }
}
