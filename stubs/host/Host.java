// Host stand-in: what Android does for the app's services and Robolectric leaves out. It creates
// each service once, hands PeltevexService's binder to bindService, delivers the start intents
// that the app sent to the services, in order, and destroys the services at the end.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

import ru.peltevex.driver.PeltevexService;

public class Host {
    private final Application app;
    private final Map<String, Service> services = new HashMap<>();

    public Host(Application app) {
        this.app = app;
        // The binder comes from onBind(null), taken once when the Host is made, where Android
        // calls onBind with the Intent passed to bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PeltevexService.class), service(PeltevexService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.setupService(type));
    }

    /** Destroys the services that were created, as Android does when the app goes. */
    public void stop() {
        services.values().forEach(Service::onDestroy);
        services.clear();
    }

    /** Delivers the pending start intents; returns how many. */
    public int deliverStartedServices() throws ClassNotFoundException {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags are always 0 here, even for a redelivered intent, where Android sets
            // START_FLAG_REDELIVERY or START_FLAG_RETRY.
            service(type).onStartCommand(intent, 0, ++count);
        }
        return count;
    }
}
