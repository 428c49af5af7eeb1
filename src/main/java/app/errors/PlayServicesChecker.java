/*
 * Checks whether Google Play services are usable on the device and logs the status code through
 * the main activity when one exists. For an error the user can resolve, it tries to show the
 * library's error dialog, then reports false.
 */
package app.errors;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.peltevex.driver.MainActivity;

public abstract class PlayServicesChecker {
 public static boolean isPlayServicesAvailable(Context p_context ) {
   final GoogleApiAvailability l_gAvail = GoogleApiAvailability.getInstance();
   final int l_result = l_gAvail.isGooglePlayServicesAvailable(p_context);

   MainActivity l_mainActivity = MainActivity.instance; 
   if (l_mainActivity != null) 
   { 
     l_mainActivity.debugLog("service google: ret code="+l_result);
   }

   if (ConnectionResult.SUCCESS == l_result) return true;
   if (l_gAvail.isUserResolvableError(l_result)) {
     // Any failure while building or showing the dialog is caught, and the method still returns
     // false.
     try {
       l_gAvail.getErrorDialog(MainActivity.instance,
         l_result, 9000).show();
     } catch (Exception e) { }
   }

   return false;
 }
}
