package app.errors;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import ru.peltevex.driver.MainActivity;

/**
 * Manages GPS tracking: handles location permissions, location updates
 * and a periodic watchdog that restarts GPS when no location arrives.
 */
public class GpsTracker {

    /**
     * Reference to the LocationTracker instance for location updates.
     */
    private LocationTracker locProvider = null;

    /**
     * Referencing the Main Activity.
     */
    private MainActivity activity = null;

    /**
     * The context provided by MainActivity.
     */
    private Context context;

    /**
     * The last permission state regarding access to location.
     */
    private int lastPermissionState = -2; // Init value not a state.

    /**
     * Base update interval (ms).
     */
    private long timerDuration = 10 * 1000;

    /**
     * Timer that invokes specific task to restart GPS.
     */
    private Timer mTimer = null;

    /**
     * TimerTask to update Gps if something went wrong.
     */
    private TimerTask mTimerTask = null;

    /**
     * Time when the drivers position has been registered lastly.
     */
    private long lastGpsTime = 0;

    /**
     * Checks the location permissions and starts the GPS watchdog.
     *
     * @param activity - The main activity of the application.
     * @param context - The context for GPS management.
     */
    public GpsTracker(MainActivity activity, Context context) {
        // A failure in checkPermissions skips startTimer, because both share this try, so no
        // watchdog runs. The log call comes after activity is set, since log drops messages while
        // activity is null.
        try {
            this.activity = activity;
            this.context = context;
            log("in strtLocUpd");

            // Ask for permissions.
            this.checkPermissions();

            // Start the GPS watchdog.
            startTimer();
        } catch (Exception e) {}
    }

    /**
     * Continue GPS-flow: initiate location updates and send the GPS state to the client.
     */
    private void checkFineLocationAndStart() {
        // Do we have access to (eather) location now?
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // This shows the info dialog once, then asks for fine location. Bit 1 is cleared right
            // away, without waiting for the user's answer.
            requestPermissionWithInfo(0);
            // Signals that permission is missing.
            activity.setGpsPermissionBit(1, false);
        } else {
            // Permission for FINE enabled. Can start updating location.
            startLocationUpdates();
            // Signal the GPS state.
            activity.updateGpsStateSafe();
            // Bit 1 is set only after updates were started and the state was sent.
            activity.setGpsPermissionBit(1, true);
        }
    }


    /**
     * A shortened method of logging action messages that checks whether the
     * activity is set before logging a message.
     *
     * @param text
     */
    private void log(String text) {
        // Messages sent before the constructor assigns activity are dropped without notice.
        if (activity != null && text != null) {
            activity.debugLog(text);
        }
    }


    /**
     * Initiates a system dialog to request access to user location.
     *
     * @param type 0 for fine location, 1 for background location.
     */
    private void requestPermission(int type) {
        try {
            if (type == 0) {
                // Both types use request code 9009, so the result callback cannot tell fine from
                // background by the code. A type other than 0 or 1 requests nothing.
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        9009);
            } else if (type == 1) {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        9009);
            }
        } catch (Exception e) {}
    }


    /**
     * Restarting the GPS provider if there are problems with GPS.
     */
    private void restartGps() {
        try {
            log("RST Gps..");
            // Both calls share one try, so if stopping throws, no restart happens.
            // startLocationUpdates reuses the same LocationTracker and only rebuilds its request.
            stopLocationUpdates();
            startLocationUpdates();
        } catch (Exception e) {}
    }

    /**
     * TimerTask to update GPS-receiver if something went wrong.
     */
    private class RestartGpsTask extends TimerTask {
        @Override
        public final void run() {
            try {
                long currentTime = System.currentTimeMillis();
                // Zero means no fix yet. The first tick starts the clock instead of seeing a huge
                // delta, so a restart cannot fire right after startup.
                if (lastGpsTime <= 0) {
                    // No location received yet: start measuring from now.
                    lastGpsTime = currentTime;
                }
                long delta = currentTime - lastGpsTime;
                // 6 * 30 * 1000 = 180000 ms. With 10 s ticks, a fix at t=0 leads to the first
                // restart on the first tick after 180 s.
                if (delta > 6 * 30 * 1000) {
                    MainActivity main = MainActivity.instance;
                    if (main != null) {
                        int driverState = main.gpsState;
                        // Restart GPS only in the active state and while the provider is available.
                        if (driverState > 0 && (driverState & 1) > 0 && main.getGpsProviderState() > 0) {
                            restartGps();
                            // Resetting here spaces restarts at least 180 s apart while fixes stay
                            // absent.
                            lastGpsTime = currentTime;
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Initialize the timer job.
     */
    private void startTimer() {
        try {
            stopTimer();
            // Watch if GPS-state has come.
            mTimerTask = new RestartGpsTask();
            mTimer = new Timer();
            // The first run comes after timerDuration (10 s), then it runs every 10 s.
            mTimer.schedule(mTimerTask, timerDuration, timerDuration);
        } catch (Exception e) {}
    }

    /**
     * Canceling timer task.
     */
    private void stopTimer() {
        try {
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Validates and requests necessary permissions for location services.
     */
    public void checkPermissions() {
        // For android >= 10.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Do we have access to (eather) location now?
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // On Android 10+, fine location must be granted before background location is
                // asked for.
                requestPermissionWithInfo(0);
            } else {
                // Check for the BACKGROUND permission.
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // We do not have permission for the background!
                    // Signal that the basic location is valid.
                    activity.setGpsPermissionBit(1, true);

                    // Bit 1 is already set true here, because fine location is granted even though
                    // background is still missing. Fine location is enough to start the updates.
                    startLocationUpdates();
                    requestPermissionWithInfo(1);
                } else {
                    // If the background permission is already provided.
                    checkFineLocationAndStart();
                }
            } // The absence of location permission
        } // Android >= 10
        // Older Android versions have no background location permission.
        else {
            // Below Android 10, the fine permission alone decides.
            checkFineLocationAndStart();
        }

    }

    /**
     * Stopping GPS listener.
     */
    public void stop() {
        stopLocationUpdates();
        stopTimer();
    }

    /**
     * Initiates location updates via LocationTracker. Sets up a location request and begins updates.
     */
    public void startLocationUpdates() {
        try {
            log("in crLocUpd..");
            // The tracker is created once. Later calls reuse it and only call createRequest and
            // startUpdates again.
            if (locProvider == null) {
                locProvider = new LocationTracker(this);
            }
            locProvider.createRequest();
            log("crLocReq ok");
            locProvider.startUpdates();
            log("crLocUpd ok");
        } catch (Exception e) {
            // Failures are only logged. The caller goes on as if updates had started.
            log("ERR crLocUpd! " + e.toString());
        }
    }

    /**
     * Re-checks the permissions when the fine location permission state has changed.
     */
    public void checkPermissionChange() {
        // Do we have access to (eather) location now?
        int permState = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        // -2 is never returned by checkSelfPermission, which gives 0 or -1. So the first call only
        // records a baseline and never re-checks.
        if (lastPermissionState == -2) // Init value not a state.
            lastPermissionState = permState; // Not needed first time
        else {
            if (permState != lastPermissionState) {
                // Permission state has changed. Maybe access are granted?
                checkPermissions();
                // This is stored only after checkPermissions returns. If it throws, the same
                // change is detected again on the next call.
                lastPermissionState = permState;
            }
        }
    }

    /**
     * Handles received location updates, converting them to JSON and passing them to the activity.
     *
     * @param loc - The received Location data.
     */
    public void onLocationReceived(Location loc) {
        // The finally block refreshes lastGpsTime even if building or dispatching the JSON fails.
        // A null location also refreshes it, so any callback delays the watchdog.
        if (loc != null) {
            try {
                try {
                    // Request parameters.
                    double accuracy = loc.getAccuracy();
                    long timestamp = loc.getTime();
                    double latitude = loc.getLatitude();
                    double longitude = loc.getLongitude();

                    double speed = loc.getSpeed();
                    // The bearing is what goes out as "heading".
                    double heading = loc.getBearing();

                    // Whether the location comes from a mock provider.
                    boolean isMockSettings = false;
                    try {
                        // API 18+ asks the Location itself. Older versions read the secure
                        // setting, and any value but "0" counts as mock. A null setting throws, is
                        // caught, and leaves false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            isMockSettings = loc.isFromMockProvider();
                        } else {
                            if (context != null) {
                                isMockSettings = !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
                            }
                        }
                    } catch (Exception e) {
                        log("err mock: " + e.toString());
                    }

                    // Creating JSON object.
                    String locSerialized = ("{\"timestamp\":" + timestamp + ", \"nat\": 1" +
                            ",\"fk\":" + (isMockSettings ? 1 : 0) + ", \"coords\": { \"latitude\": "
                            + latitude + ", \"longitude\": " + longitude + ", \"speed\": "
                            + speed + ", \"accuracy\": " + accuracy + ", \"heading\": "
                            + heading + "}}");

                    // Pass the location to the activity.
                    if (activity != null && locSerialized != null) {
                        // The GPS state is updated before the coordinates are handed over.
                        activity.updateGpsState();
                        // Here we send the coordinates.
                        activity.sendNativeGps(locSerialized);
                    }

                } catch (Exception e) {
                    log("err parseLoc: " + e.toString());
                }
            } finally {
                // Postpone the watchdog's interception.
                lastGpsTime = System.currentTimeMillis();
            }
            return;
        }
        // Postpone the watchdog interception (in the absence of a location object).
        lastGpsTime = System.currentTimeMillis();
    }

    /**
     * Provides information about geolocation services and initiates system permission dialogs.
     * The information dialog is shown only once.
     *
     * @param requestType - (int) Identifying the type of permission (0 fine, 1 background).
     */
    public void requestPermissionWithInfo(final int requestType) {
        try {
            // This uses MainActivity.instance, not this.context. If it is null, the exception is
            // swallowed and no permission is requested.
            final SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
            boolean infoShowed = mainPrefs.getBoolean("GPS_info_showed", false);
            // The flag is stored only when the button is pressed. The dialog cannot be cancelled,
            // so the button is the only way on.
            if (!infoShowed) {
                // Additional string for Android 11+.
                String additionalInfo = "";
                // R is Android 11, where background access must be chosen in the settings screen.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    additionalInfo = " В настройках выберите \"Разрешить в любом режиме\".";

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.instance);
                alertDialog.setTitle("Информация")
                        .setMessage("Приложению требуется разрешение на фоновый сбор данных о местоположении для предложения вам ближайших заказов, даже когда приложение неактивно." + additionalInfo)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("Продолжить",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Set flag for the future
                                        SharedPreferences.Editor editor = mainPrefs.edit();
                                        editor.putBoolean("GPS_info_showed", true);
                                        // commit writes synchronously, so the flag is stored
                                        // before the system permission dialog opens.
                                        editor.commit();

                                        requestPermission(requestType);
                                    }
                                });
                alertDialog.show();
            } else {
                // Once the info was shown, the system dialog is requested directly every time.
                requestPermission(requestType);
            }
        } catch (Exception e) {}
    }

    /**
     * Stops location updates if the LocationTracker instance exists.
     */
    protected void stopLocationUpdates() {
        if (locProvider != null) {
            locProvider.stopUpdates();
        }
    }
}
