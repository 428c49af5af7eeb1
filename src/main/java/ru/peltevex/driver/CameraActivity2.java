/*
 * Runs a Camera2 preview on a texture view, takes one JPEG still, and uploads it as a raw POST
 * body to a URL built from MainActivity fields. Taking a picture moves the shared captureState
 * field through autofocus lock and auto-exposure precapture; captureCallback reads every preview
 * result and calls captureStillPicture once the camera is ready. The still lands in imageReader,
 * whose listener copies it into jpegData, and a RelativeLayout overlay then offers retake, send
 * (downscaled to 1200 px wide) or send-raw. Lifecycle order matters: onResume starts the
 * background looper before opening the camera, onOpened builds the preview session, and onPause
 * closes the camera before stopping that looper. cameraOpenCloseLock keeps closeCamera from
 * running while an open is still pending.
 */
package ru.peltevex.driver;

import app.errors.CameraErrorLogger;
import app.errors.CameraErrors;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 classes exist only from API level 21, so the TargetApi annotation marks the whole
 * activity for that level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraActivity2 extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    /**
     * States of the capture sequence kept in captureState. takePicture moves from PREVIEW to
     * WAIT_LOCK, or straight to WAIT_PRECAPTURE when there is no autofocus. processResult can then
     * go to WAIT_NON_PRECAPTURE and PICTURE_TAKEN, and unlockFocus returns to PREVIEW.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAIT_LOCK = 1;
    private static final int STATE_WAIT_PRECAPTURE = 2;
    private static final int STATE_WAIT_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    /**
     * Fixed table from display rotation to the JPEG_ORIENTATION value written into the still
     * request. For example, ROTATION_0 gives 90 and ROTATION_90 gives 0.
     */
    private static final SparseIntArray JPEG_ORIENTATIONS = new SparseIntArray();

    static {
        JPEG_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        JPEG_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        JPEG_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        JPEG_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * First SurfaceTexture output size from the stream map. It sets the preview buffer size, the
     * view's aspect ratio and the transform in configureTransform.
     */
    private Size previewSize;
    private CaptureRequest previewRequest;
    private AutoFitTextureView textureView;
    private ImageButton captureButton;
    private RelativeLayout previewOverlay;
    private ImageButton retakeButton;
    private Button sendButton;
    private Button sendRawButton;
    private TextView statusText;
    /**
     * Bytes of the last still. The image listener fills it, the send button replaces it with the
     * resized copy, and onPause clears it.
     */
    private byte [] jpegData;
    private boolean flashSupported = false; //флаг наличия вспышки
    private boolean aeFlashAvailable = false; //флаг поддежки автоматического управления вспышкой
    private boolean afSupported = false; //признак поддеэки автофокуса
    private int captureState = STATE_PREVIEW; //состояние ожидания для захвата фото
    /**
     * Written by the upload thread and read by showStatusRunnable on the UI thread. A toast shows
     * whatever value the field holds when the runnable runs.
     */
    private String statusMessage;

    private String cameraId;
    protected CameraDevice cameraDevice;
    /**
     * Session built in createCameraPreviewSession, replaced in onConfigured and closed in
     * closeCamera. lockFocus, precapture and still capture all go through it.
     */
    protected CameraCaptureSession captureSession;
    /**
     * Preview builder shared by lockFocus, runPrecaptureSequence and unlockFocus, which set
     * trigger keys on it. Those values stay in the builder until createCameraPreviewSession
     * creates a fresh one.
     */
    protected CaptureRequest.Builder previewRequestBuilder;
    private HandlerThread backgroundThread;//дополнительный фоновый поток для работы камеры
    private Handler backgroundHandler; //фоновый обработчик событий
    private ImageReader imageReader;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the main thread. The
     * upload thread uses it to show toasts.
     */
    private Handler uiHandler;


    /**
     * Runs on backgroundHandler, as registered in setUpCameraOutputs. The JPEG bytes sit in plane
     * 0. If acquireLatestImage returns null, getPlanes throws, the catch logs it and jpegData
     * keeps its old value.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = reader -> {
        Image im=null;
        try {
            im = reader.acquireLatestImage();
            ByteBuffer buf = im.getPlanes()[0].getBuffer();
            jpegData = new byte[buf.capacity()];
            buf.get(jpegData);
            // Returns captureState to PREVIEW and sends the AF cancel. stillCaptureCallback also
            // calls unlockFocus, but the guard in unlockFocus makes whichever call comes second do
            // nothing.
            unlockFocus();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (im!=null) {
                // Closing the image matters because the reader was made with maxImages 1, so no
                // later image can be acquired while this one is held.
                im.close();
            }
        }
    };

    // ********** Автофокус ***********

    /**
     * Запускает блокировку фокуса.
     * Дальнейший захват выполняется в captureCallback.
     */
    private void lockFocus() {
        try{
            // The state is set before the capture is sent, so the first result that comes back is
            // handled in the WAIT_LOCK case.
            captureState = STATE_WAIT_LOCK;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, null);

            // The builder still holds CONTROL_AF_TRIGGER_START, so the repeating request built
            // from it carries the trigger too. With a null handler, results come on the looper of
            // the calling thread.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException cae) {
            CameraErrorLogger.logError(cae);
            showLog("err lkFks: "+ CameraErrors.describe(cae) );
        } catch (Exception e) {
            showLog("err com lkFks: "+e.toString());
        }
    }

    /**
     * Возврат в положение 'preview'
     */
    private void unlockFocus() {
        try {
            if (captureState != STATE_PREVIEW) { //нет смысла переводить в 0, если так уже
                captureState = STATE_PREVIEW;
                // Sent as a single request. createCameraPreviewSession later builds a new preview
                // builder, which drops the CANCEL value.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                captureSession.capture(previewRequestBuilder.build(), captureCallback, null);
            }
        }   catch (Exception e) {
            e.printStackTrace();
            showLog("err com ulkFks: "+e.toString());
        }
    }

    /**
     * Called from onClick on the UI thread. It hides the overlay and the capture button, then
     * starts the focus path when afSupported is true, or the exposure precapture path when it is
     * false.
     */
    private void takePicture() {
        runOnUiThread(() -> {
            previewOverlay.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
        });
        if (afSupported) {
            lockFocus();
        } else {
            runPrecaptureSequence();
        }
    }

    /**
     * Вызывается, когда функция фокуса успешно заблокирована,
     */
    private void captureStillPicture() {
        if (null == cameraDevice)
            return;
        try {
            // Stops the preview stream, so the preview stays frozen until retake builds a new
            // session. In the PICTURE_TAKEN state, processResult ignores any results that still
            // arrive.
            captureSession.stopRepeating();
            captureState=STATE_PICTURE_TAKEN;
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still targets only the reader surface. That surface was declared when the
            // session was created, which is why it can be used here.
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            // Orientation
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // For example, a display at ROTATION_270 gives a JPEG orientation of 180.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, JPEG_ORIENTATIONS.get(rotation));
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Picks the AE mode from aeFlashAvailable, so the still uses auto flash only when the
            // camera lists that mode.
            setAutoFlash(captureBuilder);

            CameraCaptureSession.CaptureCallback stillCaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
                    // Runs once the still is complete. By then the image listener may already have
                    // stored jpegData. The overlay with retake and send is shown, and the capture
                    // button stays hidden.
                    unlockFocus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            previewOverlay.setVisibility(View.VISIBLE);
                            captureButton.setVisibility(View.GONE);
                        }
                    });
                }
            };
            captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);

        } catch (CameraAccessException cae) {
            showLog("err stlPc: "+CameraErrors.describe(cae));
        } catch (Exception e) {
            showLog("err com stlPc: "+e.toString());
        }
    }


    /**
     * Запускает последовательность предварительного захвата (precapture)
     */
    private void runPrecaptureSequence() {
        // Used without autofocus, or when AF is locked but AE has not converged. The AE precapture
        // trigger is sent once, and processResult then follows the AE state in the next results.
        try {
            captureState = STATE_WAIT_PRECAPTURE;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            previewRequest = previewRequestBuilder.build();
            captureSession.capture(previewRequest, captureCallback, null);
        } catch (CameraAccessException cae) {
            showLog("err preSeq: "+CameraErrors.describe(cae));
            // On access failure, returns to PREVIEW and shows the capture button again so the user
            // can retry.
            unlockFocus();
            runOnUiThread(() -> captureButton.setVisibility(View.VISIBLE));
        } catch (Exception e) {
            showLog("err preSeq: "+e.toString());
        }
    }

    /**
     * Gets results from the repeating preview request and from the lockFocus, precapture and
     * unlockFocus captures. Both partial and complete results go to processResult, so a state
     * change can come from either one.
     */
    private CameraCaptureSession.CaptureCallback captureCallback
            = new CameraCaptureSession.CaptureCallback() {

        private void processResult(CaptureResult res) { //общий код двух функций
            try {
                switch (captureState) {
                    // A null AF state means the camera reports no autofocus state, so the still is
                    // taken at once. Locked states, whether focused or not, go on to the AE check.
                    // Any other AF state, such as scanning, waits for a later result.
                    case STATE_WAIT_LOCK: {
                        Integer afState = res.get(CaptureResult.CONTROL_AF_STATE);
                        Integer aeState = null;
                        if (afState == null) {
                            captureStillPicture();
                        } else if ((CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState) ||
                                (CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)) {
                            // Необходимо проверить, находится ли Автоэкспозиция в удовлетворительном статус для выполнения стандартной фотосъемки
                            // Если нет необходимо запустить поледовательность precapture
                            aeState = res.get(CaptureResult.CONTROL_AE_STATE);
                            // For example, with AF FOCUSED_LOCKED and AE CONVERGED the still is
                            // taken. With AE SEARCHING, the precapture sequence starts first.
                            if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                                captureState = STATE_PICTURE_TAKEN;
                                captureStillPicture();
                            } else {
                                runPrecaptureSequence();
                            }
                        }
                        // Logged for every result seen in this state, so a slow focus lock
                        // produces one log line per frame.
                        showLog("capClb: st=WLK, afSt="+afState+", aeSt="+aeState);
                        break;
                    }
                    case STATE_WAIT_PRECAPTURE: {
                        Integer aeState = res.get(CaptureResult.CONTROL_AE_STATE);
                        // PRECAPTURE, FLASH_REQUIRED, CONVERGED or a null state counts as the
                        // trigger having taken effect. Other states, such as SEARCHING, keep
                        // waiting in this state.
                        if (aeState == null ||
                                aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE ||
                                aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                                aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                            captureState = STATE_WAIT_NON_PRECAPTURE;
                        }
                        showLog("capClb: st=WPRE, aeSt="+aeState);
                        break;
                    }
                    case STATE_WAIT_NON_PRECAPTURE: {
                        Integer aeState = res.get(CaptureResult.CONTROL_AE_STATE);
                        // The still is taken on the first result where AE has left PRECAPTURE. For
                        // example, PRECAPTURE keeps waiting and CONVERGED triggers the capture.
                        if (aeState == null || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE) {
                            captureState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        }
                        showLog("capClb: st=WNPRE, aeSt="+aeState);
                        break;
                    }
                }
            } catch (Exception e) {
                showLog("err capClb: "+e.toString());
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult res) {
            processResult(res);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult res) {
            super.onCaptureCompleted(session, request, res);
            processResult(res);
        }

    };

    /**
     * Include a flash into a provided CaptureRequest.Builder
     *
     * @param requestBuilder The builder where the flash will be included
     */
    private void setAutoFlash(final CaptureRequest.Builder requestBuilder) {
        // ON_AUTO_FLASH is set only when setUpCameraOutputs found it in
        // CONTROL_AE_AVAILABLE_MODES. Otherwise plain ON keeps auto exposure without flash
        // control.
        if (aeFlashAvailable) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
        else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
        }
    }

    /**
     * A linear search. A null array returns false, so a missing characteristic counts as not
     * supported.
     */
    public static boolean arrayContains(int[] array, int val) {
        if (null == array)
            return false;
        for(int i : array) {
            if (i == val) return true;
        }
        return false;
    }

    // ************** Работа с изображением ***********

    private byte [] resizeJpeg(byte [] src) {
        try {
            // Decodes, then scales to exactly 1200 px wide with the same aspect. For example,
            // 4000x3000 gives a coefficient of 0.3 and 1200x900, and a 640 px wide image is scaled
            // up. It is then encoded again as JPEG at quality 90. Any failure, including a decode
            // that returns null, gives null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(src, 0, src.length);
            double scaleCoef = (double) 1200 / bitmap.getWidth();
            int escaledHeight = (int) Math.round(bitmap.getHeight() * scaleCoef);
            bitmap = Bitmap.createScaledBitmap(bitmap, 1200, escaledHeight, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            showLog("err rszIm: "+e.toString());
            return null;
        }
    }


    // ******** инициализация параметров камеры ***********
    private void setUpCameraOutputs() {
        // Uses the first id that CameraManager lists. The JPEG reader size starts at 640x480 and
        // changes only when chooseOptimalSize returns a size. If the stream map is null, the
        // method returns before imageReader is created.
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            int width=640, height=480; //значения по умолчанию
            if (characteristics != null) {
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) return;
                previewSize = map.getOutputSizes(SurfaceTexture.class)[0]; //первый из доступных размеров превью
                //выбираем лучший
                Size [] sizes = map.getOutputSizes(ImageFormat.JPEG);
                if (sizes!=null && sizes.length>0) {
                    Size bestSize = chooseOptimalSize(sizes);
                    if (bestSize!=null) {
                        width = bestSize.getWidth();
                        height = bestSize.getHeight();
                    }
                }
                // Landscape gives the view the preview's width to height. Portrait swaps them, so
                // for example a 1920x1080 preview gets a 1080:1920 view.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
                // Флаг поддержки вспышки
                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                flashSupported = available == null ? false : available;
                //Флаг автоэкспозиции
                aeFlashAvailable = false;
                int [] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (arrayContains(aeModes, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH))
                    aeFlashAvailable = true;

                // Флаг поддержки автофокуса
                afSupported = false;
                int [] afArray = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                // Autofocus counts as supported unless the list is empty or holds only OFF. For
                // example, [OFF] gives false and [OFF, AUTO] gives true. A null array throws into
                // the outer catch, and then no reader is created.
                if (afArray.length !=0 && !((afArray.length == 1) && (afArray[0] == CameraMetadata.CONTROL_AF_MODE_OFF))) {
                    afSupported = true;
                }
                showLog("stpOut: Flsh="+flashSupported+", aFlsh="+aeFlashAvailable+", aFocs="+afSupported);
            }

            // maxImages 1 holds a single still at a time. The listener runs on backgroundHandler,
            // so the background thread must already be started, as onResume does before
            // openCamera.
            imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);
         } catch (Exception e) {
            showLog("err stpOut: "+e.toString());
        }
    }

    /**
     * Настраивает матрицу преобразования textureView в зависимости от поворота экрана.
     * @param w - ширина преобразования
     * @param h - высота преобразования
     */
    private void configureTransform(int w, int h) {
        try {
            // Both the view and previewSize must exist; before setUpCameraOutputs has set
            // previewSize, this does nothing.
            if (null == textureView || null == previewSize )
                return;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0, 0, w, h);
            // The buffer rectangle uses the preview's height by width, which is the preview size
            // with its sides swapped.
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                // The larger ratio is chosen so the preview fills the view. For example, a
                // 1080x1920 view over a 1920x1080 preview gives max(1920/1080, 1080/1920), about
                // 1.78.
                float scale = Math.max(
                        (float) h / previewSize.getHeight(),
                        (float) w / previewSize.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
                // rotation - 2 turns ROTATION_90 (1) into -90 degrees and ROTATION_270 (3) into
                // +90 degrees. ROTATION_180 gets a plain 180 degree turn, and ROTATION_0 keeps the
                // identity matrix.
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            } else if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
            }
            textureView.setTransform(matrix);
        } catch (Exception e) {
            showLog("err cnfTrns: "+e.toString());
        }
    }

    /**
     * Слушатель состояния текстуры превью.
     */
    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture; the app keeps none.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
                                                int width, int height) {
            // Recomputes the transform for the new view size.
            configureTransform(width, height);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture,
                                              int width, int height) {
            // When the surface first appears, the camera is opened. If the camera is already open,
            // only a new session is made on the new surface.
            if (cameraDevice == null) {
                openCamera(width, height);
            } else {
                createCameraPreviewSession();
            }
        }
    };

    /**
     * Блокировка открытия и закрытия камеры.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Обратный вызов для {@link CameraDevice }.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice device) {
            // The permit was taken in openCamera; releasing it here lets a waiting closeCamera go
            // on. Runs on backgroundHandler, and the preview session is built straight away.
            cameraOpenCloseLock.release();
            cameraDevice = device;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // The device is closed and dropped, but no new preview is started here.
            cameraOpenCloseLock.release();
            device.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice device, int error) {
            // Same cleanup as a disconnect, then the error code is logged and the activity
            // finishes.
            cameraOpenCloseLock.release();
            device.close();
            cameraDevice = null;
            showLog("err onErStClb: "+error);
            finish();
        }
    };

    /**
     * Null or empty text is ignored, and text goes to MainActivity.instance only when that is set.
     * Every exception is swallowed, so logging cannot throw into a camera callback.
     */
    private void showLog(String s) {
        try {
            if (s==null || s.length()==0) return;
            if (MainActivity.instance!=null) {
                MainActivity.instance.debugLog(s);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Пытается установить размер, который будет закрывать размер экрана
     * и одновременно иметь небольшой запас,
     * Если есть картинка со сторонами, пропорциональными отображению
     *
     * @param choices Размер, которые может установить камера
     * @return выбранный размер или null, если ничего не подходит
     */
    private Size chooseOptimalSize(Size [] choices) {
        // Results: for a null or empty array, or when every size is wider than maxWidth, it
        // returns null and the caller keeps 640x480.
        if (choices==null) return null;
        try {
            if (choices.length==0)
                return null;
            // The target ratio is maxWidth / maxHeight. For example, 1920 / 1080 gives about 1.78.
            int maxWidth = MainActivity.maxWidth;
            int maxHeight = MainActivity.maxHeight;
            float fTrgRatio = (float) maxWidth / maxHeight;
            int maxW = 4;
            Size bigEnough = null;
            // fOutRatio is the ratio of the current pick and starts at 4/3. A size is taken when
            // it is wider than the current pick. At equal width, it is taken when it matches the
            // target ratio and the current pick does not. The result is the widest size up to
            // maxWidth.
            float fOutRatio = (float) maxW / 3;
            for (Size sz : choices) {
                int w = sz.getWidth();
                int h = sz.getHeight();
                // Skips sizes wider than maxWidth, and sizes narrower than the current pick's
                // width (4 before any pick).
                if (w > maxWidth || w < maxW) continue;
                float fCurRatio=(float) w / h;
                boolean bCurRatio = Math.abs(fCurRatio - fTrgRatio) < 0.1f;
                boolean bOutRatio = Math.abs(fOutRatio - fTrgRatio) < 0.1f;
                System.out.println("fCurRatio= "+bCurRatio+", fOutRatio="+bOutRatio+", resol="+w+"x"+h);
                // Trace with a target of 1920x1080: 1280x720 is picked, then 1440x1080 because it
                // is wider, then 1920x1080. If 1920x1080 came first, the narrower sizes after it
                // would be skipped.
                if ( (bCurRatio && !bOutRatio) || w>maxW) {
                    System.out.println("Sel "+w+"x"+h);
                    maxW=sz.getWidth();
                    bigEnough = sz;
                    fOutRatio=fCurRatio;
                }
            }
            if (bigEnough!=null)
                return bigEnough;
        } catch (Exception e) {
            showLog("err bstSz: "+ e.toString());
        }
        return null;
    }

    /**
     * Открывает камеру{@link CameraDevice}.
     */
    private void openCamera(int width, int height) {
           // Output setup and the transform come first, because both the state callback and the
           // preview session need previewSize, cameraId and imageReader.
           try {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            setUpCameraOutputs();
            configureTransform(width, height);
            try {
                // Waits up to 2.5 s for the permit. On timeout it only logs and opens anyway. On
                // success, one of the state callbacks releases the permit.
                if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    showLog("warn tmOut wait lock");
                }
                manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            } catch (CameraAccessException cae) {
                // On an access failure here, the permit is released in this method.
                cameraOpenCloseLock.release();
                CameraErrorLogger.logError(cae);
                showLog("err opCm accss: "+ CameraErrors.describe(cae));
            } catch (InterruptedException e) {
                showLog("err tmOut wait lock: "+e.toString());
            }
        } catch (SecurityException se) { //нет разрешения на доступ к камере
            cameraOpenCloseLock.release();
            showLog("err opCm secur: "+ se.toString());
        } catch (Exception e) {
            cameraOpenCloseLock.release();
            showLog("err opCm: "+e.toString());
        }
    }

    /**
     * Закрывает сессию захвата, камеру и ImageReader
     */
    private void closeCamera() {
        try {
            // Blocks until a pending open has given its permit back in a state callback. Then it
            // closes the session, the device and the reader, in that order, and releases the
            // permit in finally.
            cameraOpenCloseLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            showLog("interr err clCam: "+e.toString());
        } catch (Exception e){
            System.err.println(" Error close cam: "+ e.toString());
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    /**
     * Создаёт сессию захвата для превью.
     * Вызывается, когда камера открыта
     */
    protected void createCameraPreviewSession() {
        try {
            // Needs an open device, the texture's SurfaceTexture, previewSize and imageReader. A
            // null one other than the device throws into the catch and is only logged.
            if (null == cameraDevice) return;
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // установка размера буфера
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            // Вывод цели для камеры
            Surface previewSurface = new Surface(texture);
            // Настройка CaptureRequest начальное соединение
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Both the preview surface and the reader surface are passed to createCaptureSession,
            // so the same session can later send the still to the reader.
            previewRequestBuilder.addTarget(previewSurface);
            // Настройка CaptureSession
           cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device may have been closed or disconnected while the session
                            // was being set up. In that case the session is not used.
                            if (null == cameraDevice) {
                                return;
                            }
                            // Сессия готова, запускаем превью с автофокусом
                            if (captureSession!=null)
                                try {captureSession.stopRepeating();} catch (Exception es){}
                            // A new session replaces the old one. Camera2 closes the previous
                            // session when a new one is created on the same device.
                            captureSession = session;
                            try {
                                // Автофокус, непрерывно
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        previewOverlay.setVisibility(View.GONE);
                                        captureButton.setVisibility(View.VISIBLE);
                                    }
                                });
                                // The repeating preview uses captureCallback on backgroundHandler.
                                // While captureState is PREVIEW, its results go to processResult
                                // but fall through every case.
                                previewRequest = previewRequestBuilder.build();
                                captureSession.setRepeatingRequest(previewRequest,
                                        captureCallback, backgroundHandler);
                            } catch (CameraAccessException cae) {
                                showLog("err onCnf: "+CameraErrors.describe(cae));
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession cameraCaptureSession) {
                            // Returns the state to PREVIEW and shows a short toast. No preview is
                            // started.
                            unlockFocus();
                            Toast.makeText(CameraActivity2
                                            .this, "Configuration change", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }, null
            );
        } catch (Exception e) {
            showLog("err crCmPrv: " + e.toString());
        }
    }

    /*
     * методы для осуществления посылки изображения на сервер
     */
    public void uploadImage(String urlStr, byte [] bytes) {
      // A null URL or null bytes are logged and nothing is sent. Otherwise a new thread does the
      // POST, so the upload keeps running after onClick calls finish.
      if (urlStr==null || bytes==null) {
          showLog("wt sendTo: empty data");
          return;
      }
        Runnable uploadRun = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                DataOutputStream dos = null;
                // The start message is shown through uiHandler, because toasts are made on the
                // main thread.
                statusMessage = getResources().getString(R.string.msg_start_upload);
                uiHandler.post(showStatusRunnable);
                int resCode;
                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("User-Agent", MainActivity.userAgent);
                    // The body is the raw image bytes, sent as octet-stream with an explicit
                    // Content-Length.
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(bytes.length));
                    conn.connect();
                    dos = new DataOutputStream(conn.getOutputStream());
                    dos.write(bytes);
                    dos.flush();
                    dos.close();
                    // проверка ответа сервера. если код == 200, значит все успешно принято
                    resCode = conn.getResponseCode();
                    statusMessage = String.format(getResources().getString(R.string.msg_send_fine));
                    // Only HTTP 200 counts as success. For example, a 500 response formats
                    // msg_send_error with "500", and an exception formats it with the exception's
                    // message.
                    if (resCode != HttpURLConnection.HTTP_OK) {
                        statusMessage = String.format(getResources().getString(R.string.msg_send_error), String.valueOf(resCode));
                    }
                }
                catch (Exception e) {
                    statusMessage = String.format(getResources().getString(R.string.msg_send_error), e.getMessage());
                    }
                finally {
                    try { if (dos != null) dos.close(); } catch (Exception e) {}
                    if (conn != null) conn.disconnect();
                }
                // Second post, with the final result message.
                uiHandler.post(showStatusRunnable);
                showLog("sendTO2: "+statusMessage);
                System.gc();
            }
        };
        new Thread(uploadRun).start();
    }

    /**
     * statusMessage is read when the runnable runs, not when it is posted. A null message shows
     * nothing.
     */
    Runnable showStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (statusMessage==null) return;
            showToast(statusMessage);
        }
    };

    /**
     * Запускает фоновый поток камеры
     */
    protected void startBackgroundThread() {
        // A looper thread for camera state callbacks, preview results and the image listener. It
        // must run before openCamera, which passes backgroundHandler to both the reader and the
        // device.
        backgroundThread = new HandlerThread("Camera Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Останавливает фоновый поток камеры
     */
    protected void stopBackgroundThread() {
        // quitSafely lets messages already queued finish, and join waits for the thread to end.
        // The fields are cleared only if the join is not interrupted.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showToast(final String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Every button is routed to onClick, the overlay starts hidden and the status text
            // shows MainActivity.photoTagName. Any failure is only logged, which can leave later
            // view fields null.
            setContentView(R.layout.act_camera1);
            textureView = findViewById(R.id.act_camera_texture);
            textureView.setSurfaceTextureListener(surfaceTextureListener);
            captureButton = findViewById(R.id.act_camera_capture_btn);
            captureButton.setOnClickListener(this);
            previewOverlay = findViewById(R.id.act_camera_overlay);
            previewOverlay.setVisibility(View.GONE);
            retakeButton = findViewById(R.id.act_photo_shoot);
            retakeButton.setOnClickListener(this);
            sendButton = findViewById(R.id.act_photo_send);
            sendButton.setOnClickListener(this);
            // кнопка отсылки без обработки изображения
            sendRawButton = findViewById(R.id.act_photo_send_raw);
            sendRawButton.setOnClickListener(this);

            statusText = findViewById(R.id.act_photo_status);
            statusText.setText(MainActivity.photoTagName);
            uiHandler = new Handler();
        } catch (Exception e) {
            showLog("err onCr: "+e.toString());
        }
    }

    @Override
    public void onClick(View button) {
       // curMethod records the last step reached, so the error log shows where onClick failed. For
       // example, m=31 means the failure happened during resizing.
       int curMethod=0;
       try {
       if (button==captureButton) {
           curMethod = 10;
           takePicture();
       }
       else if (button==retakeButton) {
           curMethod=20;
           // Retake shows the capture button again and builds a fresh preview session, which
           // restarts the repeating preview that captureStillPicture stopped.
           captureButton.setVisibility(View.VISIBLE);
           previewOverlay.setVisibility(View.GONE);
           curMethod=21;
           createCameraPreviewSession();
       }
       else if (button==sendButton) {
           curMethod=30;
           previewOverlay.setVisibility(View.GONE);
           if (jpegData != null) {
                   curMethod=31;
                   // The resized copy replaces the original. If resizing returns null, nothing is
                   // uploaded, but the activity still finishes.
                   jpegData = resizeJpeg(jpegData);
               curMethod=32;
               if (jpegData==null)
                   showLog("err sndTo. null resz");
               else
                   uploadImage(MainActivity.saveImageUrl+MainActivity.photoParam, jpegData);
           }
           finish();
       }
       else if (button==sendRawButton) {
           curMethod=40;
           previewOverlay.setVisibility(View.GONE);
           if (jpegData!=null) {
               curMethod=41;
               // Sends the bytes exactly as the reader delivered them, without resizing.
               uploadImage(MainActivity.saveImageUrl + MainActivity.photoParam, jpegData);
           }
           curMethod=42;
           finish();
       }
       } catch (Exception e) {
           showLog("err onClk: "+e.toString()+", m="+curMethod);
       }
    }

    /**
     * Request code checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 200;

    @Override
    protected void onResume() {
        super.onResume();
        startBackgroundThread();
        // If the surface survived the pause, the camera is opened or a new session is made
        // directly. Otherwise surfaceTextureListener does it when the surface appears.
        if (textureView.isAvailable()) {
            if (cameraDevice == null)
                openCamera(textureView.getWidth(), textureView.getHeight());
            else
                createCameraPreviewSession();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is closed before the background thread stops, because its callbacks are
        // posted to that thread. Clearing jpegData means a photo taken before pausing cannot be
        // sent after resuming.
        closeCamera();
        stopBackgroundThread();
        jpegData = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("in onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("in onDestroy");
    }

//реакция на запрос доступа к камере
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only REQUEST_CAMERA_PERMISSION is handled. grantResults[0] is the camera permission.
        if (requestCode == REQUEST_CAMERA_PERMISSION) { //для нескольких запросов нужно различать, но их здесь 1.

            int cameraResult = grantResults[0];

            // If granted, the camera opens using the view's current size. If denied, the activity
            // finishes after a long toast.
            if (cameraResult == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(CameraActivity2.this, "Камера разрешена", Toast.LENGTH_LONG).show();
                openCamera(textureView.getWidth(), textureView.getHeight());
            } else if (cameraResult == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(CameraActivity2.this, "Вы не можете использовать сервис фотокамеры без предоставления разрешения", Toast.LENGTH_LONG).show();
                CameraActivity2.this.finish();
            }
        }
    }
}
