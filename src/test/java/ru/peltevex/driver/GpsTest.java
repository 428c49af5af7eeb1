/*
 * Exercises MainActivity's location path on a device made to look as if Play services were
 * installed. It covers permission requests and their results, the chGps state bits the page
 * receives, the settings dialogs, a fix travelling from the fused callback to the page, and the
 * tracker's restart watchdog. Private fields of the activity and its tracker are reached by
 * reflection, so callbacks and timer tasks can be fired directly instead of waiting on the system.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public class GpsTest extends AppTestBase {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String BG = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    /** What a device with Play services has: the Play services and Play Store packages signed
     *  with Google's certificate (from the library's own certificate table). */
    @Before
    public void playServices() throws Exception {
        // The installed version equals the library's own version code, so the installed packages
        // are never reported as too old.
        int version = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Object[] certs = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzm"), "zza");
        Signature google = new Signature((byte[]) ReflectionHelpers.callInstanceMethod(certs[0], "zzf"));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            p.versionCode = version;
            p.signatures = new Signature[] {google};
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = name;
            pm.installPackage(p);
        }
    }

    private static String chGps(int state) {
        // The event is a JSON array passed to receiveFromJ as one quoted JS string, so comparisons
        // must match that quoting exactly.
        return "receiveFromJ(" + JSONObject.quote("[\"chGps\",{\"state\":" + state + "}]") + ")";
    }

    @Test
    public void fixReachesPage() throws Exception {
        shadowOf(app).grantPermissions(FINE, BG);
        launch(SERVER);
        // 1<<13|1 is 8193: bit 13 turns on state events, and bit 0 turns on the debug output that
        // carries the restart message checked below.
        bridge().setParam(1 << 13 | 1); // GPS state events, debug output
        assertTrue(bridge().startGPS());
        scripts();
        // Play services would call the callback that LocationTracker registered
        Object tracker = getField(activity, "gpsListener");
        // Taking the callback from gpsListener.locProvider lets the test hand over a fix directly.
        LocationCallback callback = (LocationCallback) getField(getField(tracker, "locProvider"), "locationCallback");
        Location loc = new Location("fused");
        loc.setLatitude(55.75);
        loc.setLongitude(37.61);
        loc.setSpeed(10);
        loc.setAccuracy(5);
        loc.setBearing(90);
        loc.setTime(1234);
        callback.onLocationResult(LocationResult.create(List.of(loc)));
        List<String> js = scripts();
        // Speed, accuracy and bearing come out as doubles, and the bearing is reported under the
        // key heading, with nat 1 and fk 0 fixed.
        String gps = "receiveNativeGPS(" + JSONObject.quote("{\"timestamp\":1234, \"nat\": 1,\"fk\":0, \"coords\": "
                + "{ \"latitude\": 55.75, \"longitude\": 37.61, \"speed\": 10.0, \"accuracy\": 5.0, \"heading\": 90.0}}") + ")";
        // State 3 is bits 1+2, meaning provider on and fine location granted, and it must come
        // before the fix; a missing event gives indexOf -1 and fails the first check.
        assertTrue(js.toString(), js.indexOf(chGps(3)) >= 0 && js.indexOf(chGps(3)) < js.indexOf(gps));

        // the watchdog (a 10 s timer, run here at once) restarts the updates after 180 s without a
        // fix; the app reads the real clock, so the last fix is put back in time
        TimerTask watchdog = getField(tracker, "mTimerTask");
        String restart = "dbgOut(\"RST Gps..\")";
        // 170 s is under the 180 s limit, so no restart is expected; 190 s below is over it.
        setField(tracker, "lastGpsTime", System.currentTimeMillis() - 170_000);
        watchdog.run();
        assertFalse(scripts().contains(restart));
        setField(tracker, "lastGpsTime", System.currentTimeMillis() - 190_000);
        watchdog.run();
        assertTrue(scripts().contains(restart));
    }

    private PermissionsRequest asked() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    private String state() {
        bridge().requestFunction("{\"func\":\"chGpsSrvs\"}");
        List<String> js = scripts();
        return js.isEmpty() ? null : js.get(js.size() - 1);
    }

    private void result(String[] perms, int... grants) {
        // Feeds a result under request code 9009, the code that the location request used.
        activity.onRequestPermissionsResult(9009, perms, grants);
    }

    @Test
    public void permissionsAndStateBits() {
        launch(SERVER); // no location permission
        // With bit 13 off the request produces no script at all.
        assertNull(state()); // events off
        bridge().setParam(1 << 13);
        // Robolectric has the GPS provider enabled, giving bit 1, and no permission result has
        // come yet, giving bit 4.
        assertEquals(chGps(1 + 4), state()); // provider on, permission unknown
        assertTrue(bridge().startGPS());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Информация", shadowOf(info).getTitle().toString());
        // Accepting the info dialog stores GPS_info_showed, and only then is the permission
        // requested.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("GPS_info_showed", false));
        assertEquals(9009, asked().requestCode);
        assertArrayEquals(new String[] {FINE}, asked().requestedPermissions);

        int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        result(new String[] {FINE}, ok); // then background is asked for, without the info again
        assertArrayEquals(new String[] {BG}, asked().requestedPermissions);
        assertNotNull(getField(getField(activity, "gpsListener"), "locProvider")); // fine alone starts the updates
        // Bit 4 is gone after the first result, and bit 2 now marks fine location.
        assertEquals(chGps(1 + 2), state());
        result(new String[] {BG}, ok);
        // Bit 8 marks background location.
        assertEquals(chGps(1 + 2 + 8), state());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Turning the GPS provider off clears only bit 1 and keeps the permission bits.
        assertEquals(chGps(2 + 8), state());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A denied fine result clears bit 2 but leaves the background bit 8 from before.
        result(new String[] {FINE}, no);
        assertEquals(chGps(1 + 8), state());
        // An empty result clears both permission bits and leaves only the provider bit 1.
        result(new String[0]);
        assertEquals(chGps(1), state());

        // optGps: no permission -> dialog to the app settings; GPS off -> dialog to the location settings
        bridge().requestFunction("{\"func\":\"optGps\",\"mode\":0}");
        assertEquals("Отключено разрешение для определения местоположения. Включите в настройках.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button of this mode's dialog starts the system location settings.
        bridge().requestFunction("{\"func\":\"optGps\",\"mode\":2}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(started(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        // a start with fine location granted and background refused starts the updates too
        controller.pause().stop().destroy();
        shadowOf(app).grantPermissions(FINE);
        launch(SERVER);
        assertTrue(bridge().startGPS());
        // With fine location already held, startGPS asks only for background location and does not
        // wait for that answer to start updates.
        assertArrayEquals(new String[] {BG}, asked().requestedPermissions);
        assertNotNull(getField(getField(activity, "gpsListener"), "locProvider"));
    }
}
