/*
 * Turns a camera access exception into text through its toString() result.
 */
package app.errors;

import android.hardware.camera2.CameraAccessException;

public abstract class CameraErrors {
 public static String describe(CameraAccessException p_e) {
   return p_e.toString();
 }
}
