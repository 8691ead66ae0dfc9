package com.ralvevex.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ralvevex.sdk.interfaces.TapFocusListener;
import com.ralvevex.sdk.views.AutoFitTextureView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/***
 * Base of the photo and video fragments: the camera ids and preview views they share, the background thread for
 * camera callbacks, preview sizing, zoom, flash and tap-to-focus
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class PreviewFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
    private static final String TAG = "PreviewFragment";
    /**
     * Largest zoom factor reached by pinching
     */
    static final float MAX_ZOOM = 4.0f;
    /**
     * Largest video frame MediaRecorder is asked for
     */
    private static final int MAX_VIDEO_WIDTH = 1920;
    private static final int MAX_VIDEO_HEIGHT = 1080;
    /**
     * Half the side of the focus area around a tap, in sensor pixels
     */
    private static final int FOCUS_AREA_HALF_SIZE = 150;

    static boolean sFlashSupported;
    static boolean sTapToFocusSupported;

    WeakReference<Activity> mActivityContext;
    CameraDevice mCameraDevice;
    String mCameraId;
    String mFrontFacingCamId;
    AutoFitTextureView mTextureView;
    ImageView mCaptureBtn;
    View mRootView;
    Size mPreviewSize;
    /**
     * Active array of the sensor, the full field of view that zoom crops and taps map onto
     */
    Rect mOriginalBounds;
    HandlerThread mBackgroundThread;
    Handler mBackgroundHandler;
    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleDetector;
    float mScaleFactor = 1.0f;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivityContext = new WeakReference<>(activity);
    }

    boolean contextIsValid() {
        return mActivityContext != null && mActivityContext.get() != null;
    }

    void showToast(final String text, final int duration) {
        if (!contextIsValid()) {
            return;
        }
        final Activity activity = mActivityContext.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }

    /**
     * Closes the SDK activity, returning what was captured so far
     */
    void shutdown() {
        if (!contextIsValid()) {
            return;
        }
        final Activity activity = mActivityContext.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof RalvevexSdk) {
                    ((RalvevexSdk) activity).shutdown();
                } else {
                    activity.finish();
                }
            }
        });
    }

    void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    /**
     * Picks the largest size that fits: for a preview, within the screen (either way round); for video, within
     * 1080p. With none fitting, the smallest size is used.
     */
    Size chooseOptimalSize(Size[] choices, boolean forVideo) {
        int maxLong = MAX_VIDEO_WIDTH;
        int maxShort = MAX_VIDEO_HEIGHT;
        if (!forVideo && contextIsValid()) {
            DisplayMetrics metrics = mActivityContext.get().getResources().getDisplayMetrics();
            maxLong = Math.max(metrics.widthPixels, metrics.heightPixels);
            maxShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        List<Size> fitting = new ArrayList<>();
        for (Size option : choices) {
            if (Math.max(option.getWidth(), option.getHeight()) <= maxLong
                    && Math.min(option.getWidth(), option.getHeight()) <= maxShort) {
                fitting.add(option);
            }
        }
        if (fitting.size() > 0) {
            return Collections.max(fitting, new CompareSizesByArea());
        }
        return Collections.min(Arrays.asList(choices), new CompareSizesByArea());
    }

    /**
     * Compares two {@link Size}s by their areas
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Maps the sensor-oriented preview buffer onto the view for the window's rotation
     */
    void configureTransform(int viewWidth, int viewHeight) {
        if (mTextureView == null || mPreviewSize == null || !contextIsValid()) {
            return;
        }
        int rotation = mActivityContext.get().getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(),
                    (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    void resetPinchZoom() {
        mScaleFactor = 1.0f;
    }

    /**
     * Puts the pinch factor, already kept within 1x to MAX_ZOOM by the gesture, on the request
     */
    void pinchZoom(CaptureRequest.Builder builder) {
        applyPinchZoomFactor(builder);
    }

    /**
     * Crops the centre of the sensor by the zoom factor, e.g. 2x keeps the middle half of each side
     */
    void applyPinchZoomFactor(CaptureRequest.Builder builder) {
        if (builder == null || mOriginalBounds == null) {
            return;
        }
        builder.set(CaptureRequest.SCALER_CROP_REGION, zoomCrop(mOriginalBounds));
    }

    /**
     * The part of the sensor's active array that the current zoom shows
     */
    Rect zoomCrop(Rect bounds) {
        int cropWidth = (int) (bounds.width() / mScaleFactor);
        int cropHeight = (int) (bounds.height() / mScaleFactor);
        int left = bounds.left + (bounds.width() - cropWidth) / 2;
        int top = bounds.top + (bounds.height() - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /**
     * The focus area under a tap at (x, y), given as fractions of the preview's width and height: the tap is turned
     * back through the preview's mirror (front camera) and the sensor's orientation, placed on the zoomed crop and
     * kept inside it
     */
    MeteringRectangle focusArea(float x, float y, Rect bounds, boolean mirrored, int sensorOrientation) {
        if (mirrored) {
            x = 1 - x;
        }
        float sensorX = x;
        float sensorY = y;
        if (sensorOrientation == 90) {
            sensorX = y;
            sensorY = 1 - x;
        } else if (sensorOrientation == 180) {
            sensorX = 1 - x;
            sensorY = 1 - y;
        } else if (sensorOrientation == 270) {
            sensorX = 1 - y;
            sensorY = x;
        }
        Rect crop = zoomCrop(bounds);
        int size = Math.min(FOCUS_AREA_HALF_SIZE * 2, Math.min(crop.width(), crop.height()));
        int left = crop.left + (int) (sensorX * crop.width()) - size / 2;
        int top = crop.top + (int) (sensorY * crop.height()) - size / 2;
        return new MeteringRectangle(Math.max(crop.left, Math.min(left, crop.right - size)),
                Math.max(crop.top, Math.min(top, crop.bottom - size)), size, size,
                MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    /**
     * Sets the request's flash from the SDK's flash mode. With torch (video), "on" lights the torch and "auto" leaves
     * it off; for photos the auto-exposure routine fires the flash.
     */
    void setFlashMode(CaptureRequest.Builder builder, boolean torch) {
        if (builder == null) {
            return;
        }
        switch (RalvevexSdk.getFlashMode()) {
            case FLASH_ON:
                if (torch) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
                break;
            case FLASH_AUTO:
                builder.set(CaptureRequest.CONTROL_AE_MODE, torch ? CaptureRequest.CONTROL_AE_MODE_ON
                        : CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case FLASH_OFF:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    /**
     * Focuses on the tapped spot: shows the focus icon there, cancels the running focus, then triggers autofocus
     * on a region around the tap. The icon fades and the listener is told once the focus request completes.
     */
    void tapToFocus(MotionEvent event, final CaptureRequest.Builder builder, int width, int height, Rect bounds,
                    CameraCaptureSession session, final TapFocusListener listener) {
        if (!sTapToFocusSupported || builder == null || session == null || bounds == null || mCameraDevice == null
                || width <= 0 || height <= 0 || !contextIsValid()) {
            return;
        }
        final Activity activity = mActivityContext.get();
        if (activity instanceof RalvevexSdk) {
            // The icon lies in the activity's layout, which the fragment's root fills; the preview sits inside it.
            ((RalvevexSdk) activity).showTapToFocusIcon(event.getX() + mTextureView.getX(),
                    event.getY() + mTextureView.getY());
        }
        try {
            CameraCharacteristics camera = ((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE))
                    .getCameraCharacteristics(mCameraDevice.getId());
            Integer facing = camera.get(CameraCharacteristics.LENS_FACING);
            Integer orientation = camera.get(CameraCharacteristics.SENSOR_ORIENTATION);
            MeteringRectangle area = focusArea(event.getX() / width, event.getY() / height, bounds,
                    facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT,
                    orientation != null ? orientation : 0);
            session.stopRepeating();
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            session.capture(builder.build(), null, mBackgroundHandler);

            builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{area});
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    finishTapToFocus(true);
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                            @NonNull CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    finishTapToFocus(false);
                }

                private void finishTapToFocus(final boolean focused) {
                    // The trigger is a one-shot; the preview built next must not fire it again.
                    builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof RalvevexSdk) {
                                if (focused) {
                                    ((RalvevexSdk) activity).startTapToFocusAnim();
                                } else {
                                    ((RalvevexSdk) activity).clearTapToFocusIcon();
                                }
                            }
                        }
                    });
                    listener.OnComplete();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Tap to focus failed", e);
            if (activity instanceof RalvevexSdk) {
                ((RalvevexSdk) activity).clearTapToFocusIcon();
            }
        }
    }

    /**
     * Dims the capture button and takes its click listener away while capture is disabled
     */
    public void enableCaptureButton(boolean enable) {
        if (mCaptureBtn != null) {
            mCaptureBtn.setAlpha(enable ? RalvevexSdk.ALPHA_ENABLED : RalvevexSdk.ALPHA_DISABLED);
            mCaptureBtn.setOnClickListener(enable ? this : null);
        }
    }

    /**
     * Shows the newly saved media as the activity's gallery thumbnail
     */
    void updateRalvevexGalleryImage(final File file) {
        if (!contextIsValid() || !(mActivityContext.get() instanceof RalvevexSdk)) {
            return;
        }
        final RalvevexSdk sdk = (RalvevexSdk) mActivityContext.get();
        sdk.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sdk.updateGalleryBitmapFromFile(file);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(event);
        }
        if (mGestureDetector != null && (mScaleDetector == null || !mScaleDetector.isInProgress())) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
