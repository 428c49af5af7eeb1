/*
 * Reports camera access failures by printing each stack trace to standard error.
 */
package app.errors;

import android.hardware.camera2.CameraAccessException;

public abstract class CameraErrorLogger {
    public static void logError(CameraAccessException e) {
        e.printStackTrace();
    }
}
