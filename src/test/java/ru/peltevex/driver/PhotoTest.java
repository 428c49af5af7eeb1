/*
 * Robolectric tests for the camera screen CameraActivity2 and for the photo functions the page
 * calls through the bridge. addCamera registers a fake back camera when a test needs one, and
 * openCamera builds the activity so the camera is opened during resume. Robolectric delivers no
 * capture results and no images, so the tests put JPEG bytes and capture results into private
 * fields and callbacks by reflection. MainActivity.maxWidth and maxHeight are static, so a config
 * set in one test would reach the next unless resetSizes puts them back.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import dispatch.DispatchServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PhotoTest extends AppTestBase {
    /**
     * A short byte array used as the photo payload: photoTakenAndUploaded compares the stored
     * upload with it byte for byte, and sizeChoiceAndUploadError posts it with no id.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /**
     * Runs after every test. 1600x1200 is also the limit that makes choose(cam, big, hd, s43)
     * return s43 before any config is set, because 4000 is wider than 1600.
     */
    @After
    public void resetSizes() {
        MainActivity.maxWidth = 1600;
        MainActivity.maxHeight = 1200;
    }

    /** A back camera as the device reports it: JPEG sizes, a preview size, autofocus. */
    private void addCamera() {
        // The characteristics start empty and are filled through their shadow.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(cc);
        // Two JPEG sizes give a size choice: one too wide for the default maxWidth of 1600, and
        // one that fits exactly. The size added without a format is for the preview.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000)) // HAL BLOB = JPEG
                .addOutputSize(0x21, new Size(1600, 1200))
                .addOutputSize(new Size(1280, 720)).build());
        // Only AUTO focus is listed, so a capture click goes through the focus lock that
        // stillWaitsForPrecapture drives by hand.
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO});
        // Registered as camera "0". Without this call the shadow CameraManager has no camera,
        // which is what failedOpenFreesCameraLock needs.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", cc);
    }

    /** CameraActivity2 resumed with its preview surface ready, so it opens the camera at once. */
    private ActivityController<CameraActivity2> openCamera(Intent intent) {
        // Only create() has run here, so the TextureView exists but start and resume have not
        // happened yet.
        ActivityController<CameraActivity2> c = Robolectric.buildActivity(CameraActivity2.class, intent).create();
        ((TextureView) c.get().findViewById(R.id.act_camera_texture)).setSurfaceTexture(new SurfaceTexture(0));
        // start, resume and visible run only after the texture is attached.
        return c.start().resume().visible();
    }

    @Test
    public void photoTakenAndUploaded() throws Exception {
        // The dispatch server stores uploads in its files directory. 77.jpg is deleted first, so
        // the final read can only pass on this run's upload.
        DispatchServer server = dispatch();
        Path stored = server.files.resolve("77.jpg");
        Files.deleteIfExists(stored);
        // With the permission already granted, fotoAnketa starts the camera directly instead of
        // asking for it, as cameraPermissionAndGallery shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera();
        launch(SERVER);
        // nameTag is passed on in the intent and shown as the camera screen's status text, as the
        // assertion below checks.
        bridge().requestFunction("{\"func\":\"fotoAnketa\",\"tagId\":3,\"nameTag\":\"Паспорт\",\"param\":\"t=3\"}");
        Intent intent = started(CameraActivity2.class.getName());
        assertNotNull(intent);
        ActivityController<CameraActivity2> c = openCamera(intent);
        CameraActivity2 cam = c.get();
        assertEquals("Паспорт", ((TextView) cam.findViewById(R.id.act_photo_status)).getText().toString());
        View capture = cam.findViewById(R.id.act_camera_capture_btn);
        // until polls the condition, because the camera opens and the preview session starts
        // asynchronously.
        until("preview", () -> capture.getVisibility() == View.VISIBLE); // camera open, preview session running
        // Robolectric's capture session sends no capture results and the reader gets no image, so
        // the JPEG goes where onImageAvailableListener puts it (private field)
        ReflectionHelpers.setField(cam, "jpegData", JPEG);
        // The raw send button finishes the activity at once while the upload goes on in the
        // background, so the toast must be awaited before the file is read.
        cam.findViewById(R.id.act_photo_send_raw).performClick();
        assertTrue(cam.isFinishing());
        until("sent", () -> "Фото отправлено".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(JPEG, Files.readAllBytes(stored));
        // Tearing down the lifecycle runs onPause, so the camera is closed before the next test.
        c.pause().stop().destroy();
    }

    @Test
    public void failedOpenFreesCameraLock() {
        // no camera: opening it throws after the open/close permit was taken
        ActivityController<CameraActivity2> c = openCamera(null);
        // The semaphore is private and is read by reflection. It has one permit when no open or
        // close is in progress.
        Semaphore lock = ReflectionHelpers.getField(c.get(), "cameraOpenCloseLock");
        assertEquals(1, lock.availablePermits()); // else closeCamera in onPause waits for ever
        c.pause().stop().destroy();
    }

    /**
     * Feeds one completed frame to the callback. The session and request are null, so the callback
     * must read only the TotalCaptureResult.
     */
    private void result(CameraCaptureSession.CaptureCallback cb, int afState, int aeState) {
        cb.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState).set(CaptureResult.CONTROL_AE_STATE, aeState).build());
    }

    @Test
    public void stillWaitsForPrecapture() throws Exception {
        addCamera();
        ActivityController<CameraActivity2> c = openCamera(null);
        CameraActivity2 cam = c.get();
        View capture = cam.findViewById(R.id.act_camera_capture_btn);
        until("preview", () -> capture.getVisibility() == View.VISIBLE);
        // Requests the focus lock. The frames below then play the camera's part.
        capture.performClick(); // autofocus lock requested
        // Robolectric's session sends no results, so they go to the state machine's callback
        CameraCaptureSession.CaptureCallback cb = ReflectionHelpers.getField(cam, "captureCallback");
        // Focus is locked in every frame, so only the AE state moves the state machine.
        int locked = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        result(cb, locked, CaptureResult.CONTROL_AE_STATE_SEARCHING); // exposure not ready: precapture starts
        result(cb, locked, CaptureResult.CONTROL_AE_STATE_SEARCHING); // a frame from before the trigger
        assertEquals(2, (int) ReflectionHelpers.getField(cam, "captureState")); // STATE_WAIT_PRECAPTURE
        result(cb, locked, CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
        // AE reports PRECAPTURE, so captureState moves from 2 to 3.
        assertEquals(3, (int) ReflectionHelpers.getField(cam, "captureState"));
        result(cb, locked, CaptureResult.CONTROL_AE_STATE_CONVERGED); // metering done: the still
        // State 4 comes only after CONVERGED. The stale SEARCHING frame above leaves the state at
        // 2.
        assertEquals(4, (int) ReflectionHelpers.getField(cam, "captureState"));
        c.pause().stop().destroy();
    }

    @Test
    public void cameraPermissionAndGallery() {
        launch(SERVER);
        // No camera permission is granted in this test, so fotoAnketa asks for it with request
        // code 9010 and starts nothing.
        bridge().requestFunction("{\"func\":\"fotoAnketa\"}");
        assertEquals(9010, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(started(CameraActivity2.class.getName()));
        String[] camera = {Manifest.permission.CAMERA};
        // A denial gives both a toast and an explanation dialog, and still starts no camera.
        activity.onRequestPermissionsResult(9010, camera, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Права доступа для камеры закрыты!", ShadowToast.getTextOfLatestToast());
        assertEquals("Требуется разрешение на доступ к фотокамере",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A grant for the same request code goes on to start the camera.
        activity.onRequestPermissionsResult(9010, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(started(CameraActivity2.class.getName()));
        // photos off (ff2 bit 20): nothing happens
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // ff2 of 0 clears every flag, including bit 20, so showFotoTO does nothing.
        bridge().setCfgParams("{\"ff2\":0}");
        bridge().showFotoTO();
        assertNull(started(CameraActivity2.class.getName()));
        // 1 << 20 sets only the photo bit, and showFotoTO now starts the camera.
        bridge().setCfgParams("{\"ff2\":" + (1 << 20) + "}");
        bridge().showFotoTO();
        assertNotNull(started(CameraActivity2.class.getName()));

        // fotoGall opens the system picker for images with request code 103.
        bridge().requestFunction("{\"func\":\"fotoGall\"}");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(103, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
    }

    private Size choose(CameraActivity2 cam, Size... sizes) throws Exception {
        // The varargs are passed as one Size[] argument, matching the private method's single
        // array parameter. An empty array is allowed.
        return ReflectionHelpers.callInstanceMethod(cam, "chooseOptimalSize", ClassParameter.from(Size[].class, sizes));
    }

    @Test
    public void sizeChoiceAndUploadError() throws Exception {
        dispatch();
        launch(SERVER);
        // The activity is built without an intent and without a registered camera. Only
        // chooseOptimalSize and uploadImage are used.
        ActivityController<CameraActivity2> c = Robolectric.buildActivity(CameraActivity2.class).setup();
        CameraActivity2 cam = c.get();
        Size s43 = new Size(1600, 1200), s169 = new Size(1600, 900), big = new Size(4000, 3000), hd = new Size(1280, 720);
        // chooseOptimalSize is private and its result only reaches the private ImageReader, so it
        // is called by reflection: the widest size not wider than maxWidth
        assertEquals(s43, choose(cam, big, hd, s43));
        // After this config the limit is 1920x1080, a 16:9 target.
        bridge().setCfgParams("{\"maxWTO\":1920,\"maxHTO\":1080}");
        // Both 1280 and 1600 fit under 1920, and the wider 1600x1200 wins even though its 4:3
        // ratio is not the 16:9 target.
        assertEquals(s43, choose(cam, hd, s43)); // width before ratio
        // Both are 1600 wide. 1600/900 equals 1920/1080, so s169 wins.
        assertEquals(s169, choose(cam, s43, s169)); // equal widths: the ratio of maxWidth/maxHeight
        // Reversing the order gives the same result, so the choice does not depend on the order of
        // the array.
        assertEquals(s169, choose(cam, s169, s43));
        // 4000 is wider than 1920, so no size fits and the result is null. An empty array also
        // gives null.
        assertNull(choose(cam, big));
        assertNull(choose(cam));

        // The dispatch server refuses an upload without an id with HTTP 400, and the toast shows
        // that status code.
        cam.uploadImage("http://127.0.0.1:8080/driver/saveimg.php", JPEG); // no id: 400
        until("refused", () -> "Ошибка отправки фото: 400".equals(ShadowToast.getTextOfLatestToast()));
        c.pause().stop().destroy();
    }
}
