package ru.peltevex.driver;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a Camera preview. setCamera must be called before the surface is created, or
 * surfaceCreated starts nothing.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    private String logTag = "peltevex";

    public CameraPreview(Context context) {
        super(context);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        // This surface type setting is ignored on newer platform versions, where it is set
        // automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Null or empty text is skipped. Errors are swallowed so logging cannot break preview
     * handling.
     */
    private void logMessage(String logmessage) {
        try {
            if (logmessage == null) return;
            if (logmessage.length() == 0) return;
            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                mainActivity.debugLog(logmessage);
            }
        } catch (Exception e) {
        }
    }

    public void setCamera(Camera cam) {
        camera = cam;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException e) {
            logMessage("Error setting camera preview: " + e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (this.holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // With no camera set, both this call and the restart below throw. The restart's
            // exception is only logged.
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();

        } catch (Exception e) {
            logMessage("Error starting camera preview: " + e.getMessage());
        }
    }
}
