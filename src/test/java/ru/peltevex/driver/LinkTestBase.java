package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.errors.PushNotifier;
import app.errors.ServiceConnector;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

/** Helpers for the dispatch link tests: every script the page got, bounded polls, clean-up. */
public abstract class LinkTestBase extends AppTestBase {
    @Before
    public void resetLinkStatics() {
        ServiceConnector.mode = ServiceConnector.MODE_SOCKET;
        KeepAliveService.serverUrl = "";
        PushNotifier.pushTitle = PushNotifier.pushToken = PushNotifier.sentPushToken = "";
    }

    /** Scripts starting with one of these names, in order. */
    protected List<String> js(String... names) {
        scripts();
        return js.stream().filter(s -> List.of(names).stream().anyMatch(s::startsWith)).collect(Collectors.toList());
    }

    protected void untilJs(String script) throws InterruptedException {
        until(script, () -> js.contains(script));
    }

    /** Lets KeepAliveService's own HandlerThread handle what it has, after ms of its clock. */
    protected void serviceIdle(long ms) {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().startsWith("IntentService[KeepAlive") && l.getThread().isAlive()) {
                try {
                    shadowOf(l).idleFor(Duration.ofMillis(ms));
                } catch (IllegalStateException quit) {
                    // its service was destroyed
                }
            }
        }
    }

    /** The pending intents to KeepAliveService (taken), as "action:extra" words. */
    protected String serviceIntents() {
        StringBuilder s = new StringBuilder();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!KeepAliveService.class.getName().equals(i.getComponent().getClassName())) continue;
            s.append(i.getAction().replace("ru.peltevex.driver.action.keep.alive.service.", ""));
            for (String k : List.of("timewait", "jmes", "prmsWS")) {
                if (i.hasExtra(k)) s.append(':').append(i.getExtras().get(k));
            }
            s.append(' ');
        }
        return s.toString().trim();
    }

    @After
    public void closeLink() throws Exception {
        if (controller != null && MainActivity.instance == activity && activity != null) {
            controller.pause().stop().destroy(); // closes ServiceConnector: stop intent in modes 2, 3
        }
        host.deliverStartedServices();
        serviceIdle(0);
        host.stop(); // KeepAliveService.onDestroy closes the link
        ServiceConnector.mode = ServiceConnector.MODE_SOCKET;
    }
}
