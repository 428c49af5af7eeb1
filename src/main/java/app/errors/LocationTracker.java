/*
 * Wraps the fused location provider client: createRequest builds the request, startUpdates
 * registers a callback on the main looper with it, and each result's first location goes to the
 * GpsTracker listener through dispatchLocation. Availability changes are written to the debug log
 * and make MainActivity refresh its GPS state when an instance exists. createRequest must run
 * before startUpdates, which otherwise does nothing. stopUpdates unregisters the same callback
 * object that startUpdates registered.
 */
package app.errors;

import android.location.Location;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import ru.peltevex.driver.GlobalApplication;
import ru.peltevex.driver.MainActivity;

public class LocationTracker {
    /**
     * Writes to the activity's debug log only while MainActivity.instance is set and the text is
     * non-empty; any exception from the log call is swallowed, so callers never fail because of
     * logging.
     */
    public static void showLog(String text) {
        try {
            if (MainActivity.instance == null || TextUtils.isEmpty(text))
                return;

            MainActivity.instance.debugLog(text);
        } catch (Exception ex) {
        }
    }

    private GpsTracker listener;
    private FusedLocationProviderClient locationClient;
    private LocationRequest request = null;
    private LocationCallback locationCallback;
    private boolean paused = false;

    public LocationTracker(GpsTracker listener) {
        this.listener = listener;
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(GlobalApplication.getAppContext());
        }

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Only the first location of a delivered batch reaches the listener; later entries
                // are dropped.
                Location location = locationResult.getLocations().get(0);
                dispatchLocation(location);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                showLog("--Avail GPS: " + locationAvailability.isLocationAvailable());
                if (MainActivity.instance != null)
                    MainActivity.instance.updateGpsStateSafe();
            }
        };

        paused = false;
    }

    public void createRequest() {
        if (request == null) {
            // Create the location request to start receiving updates
            request = new LocationRequest();
            // Intervals are in milliseconds: updates are wanted about every 10 s, but may arrive
            // as often as every 1 s when faster fixes are available.
            request.setInterval(10 * 1000);
            request.setFastestInterval(1 * 1000);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    public void dispatchLocation(Location location) {
        if (listener == null)
            return;

        listener.onLocationReceived(location);
    }

    public void startUpdates() {
        // A missing location permission throws SecurityException to the caller.
        if (locationClient != null && request != null) {
            // Callbacks run on the main looper, so the listener receives locations on the main
            // thread.
            locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        }
    }

    public void stopUpdates() {
        paused = true;
        if (locationClient == null)
            return;

        locationClient.removeLocationUpdates(locationCallback);
    }
}
