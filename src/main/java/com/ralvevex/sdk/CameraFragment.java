/*
 * Runs a camera2 still-photo pipeline inside a fragment. Once the TextureView's surface exists and
 * the SDK is in camera mode, it picks the rear or front camera, sizes a JPEG ImageReader to the
 * largest output, opens the device behind a one-permit semaphore and starts a session that feeds
 * both the preview surface and the reader. On a rear camera, a capture press locks autofocus and
 * may run an auto-exposure precapture; mCaptureCallback steps the shared mState field through each
 * camera result until it fires the still capture or 2 seconds pass, while a front camera captures
 * at once. The JPEG reaches onImageAvailable on the background handler, ImageSaver writes it to a
 * new file, and the save listener records and uploads it. Tap-to-focus and pinch zoom rewrite
 * mPreviewRequestBuilder and resend the repeating preview request, and onResume starts the
 * background thread before opening the camera while onPause closes the camera before stopping that
 * thread.
 */
package com.ralvevex.sdk;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevex.sdk.analytics.MixpanelWrapper;
import com.ralvevex.sdk.interfaces.TapFocusListener;
import com.ralvevex.sdk.utils.ImageSaver;
import com.ralvevex.sdk.views.ErrorDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/***
 * CameraFragment class provides a fragment used for displaying the camera preview, capturing photos and uploading them
 * <p/>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraFragment extends PreviewFragment implements View.OnClickListener, GestureDetector.OnGestureListener, ImageReader.OnImageAvailableListener {
    /**
     * Log tag, used when unlockFocus finds no preview builder or session.
     */
    private static final String TAG = "CameraFragment";
    /***
     * Indicates that the fragment is currently displaying a preview stream
     */
    private static final int STATE_PREVIEW = 0;
    /**
     * Indicates that the fragment is currently waiting for the focus callback, to finish focus lock prior to capturing
     */
    private static final int STATE_WAITING_LOCK = 1;
    /**
     * Indicates that the fragment is currently waiting for the exposure to converge, to finish focus lock prior to capturing
     */
    private static final int STATE_WAITING_PRECAPTURE = 2;
    /**
     * Indicates that the fragment is currently waiting for the exposure to be finalized, to finish focus lock prior to capturing
     */
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    /**
     * Indicates that the picture has been taken
     */
    private static final int STATE_PICTURE_TAKEN = 4;
    /***
     * Max global timeout for the capture function to complete, set to 2 seconds
     */
    private static final long CAPTURE_TIMEOUT_MAX_MS = 2000;
    /**
     * Tag used for the camera error dialog
     */
    private static final String FRAGMENT_DIALOG = "dialog";
    /***
     * Image reader used to receive the capture image and data, will use JPEG format
     */
    private ImageReader mImageReader;
    /**
     * Saver writing the captured image to its file
     */
    private ImageSaver mImgSaver;
    /**
     * Current camera capture session
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Rotation of the last captured JPEG photo
     */
    private int mLastJpegRotation;
    /***
     * Time-stamp of the last capture attempt made
     */
    private long mLastCapturePress;
    /***
     * CaptureRequest builder instance to use for the preview request
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;

    /**
     * The {@link CaptureRequest} for the preview
     */
    private CaptureRequest mPreviewRequest;

    /**
     * Current state of the camera (focus, waiting for capture, etc)
     */
    private int mState = STATE_PREVIEW;

    /***
     * Used for controlling the opening/closing procedure of the camera
     */
    private Semaphore mCameraOpenCloseLock = null;

    //Shutter animation on the preview, played when a capture starts
    private ValueAnimator mShutterAnim;

    /**
     * Focus distance read from the last total capture result in mCaptureCallback. If the key is
     * absent, the null Float fails to unbox, so the value falls back to 0 and failed_lens_distance
     * becomes true.
     */
    private float lens_distance = 0.f;
    /**
     * True when the last attempt to read the focus distance from a capture result threw, so a 0 in
     * lens_distance can be told apart from a real reading.
     */
    private boolean failed_lens_distance = false;
    /**
     * Minimum focus distance from the camera characteristics, read in setUpCameraOutputs only for
     * the rear camera. For a front camera the previous value is kept.
     */
    private float min_lens_distance = 0.f;
    /**
     * Set together with min_lens_distance. All four lens fields are sent to the SDK by
     * setLensParams just before each still capture.
     */
    private boolean failed_min_lens_distance = false;
    /***
     * Surface provider instance, used to make sure that the preview-displaying {@link android.view.Surface} is
     * available
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {


        // Opens the camera with the texture's size only in camera mode; in any other mode the
        // surface stays idle until reopenCamera runs.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if (RalvevexSdk.getCurrentMode() == RalvevexSdk.MediaMode.CAMERA) {
                openCamera(width, height);
            }
        }

        // A size change only recomputes the preview transform; the camera and session are left
        // open.
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            if (RalvevexSdk.getCurrentMode() == RalvevexSdk.MediaMode.CAMERA) {
                configureTransform(width, height);
            }
        }

        // Detaching the listener first stops further surface callbacks for this texture. The
        // camera and its session are closed before the texture they draw into is released.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            mTextureView.setSurfaceTextureListener(null);
            closeCamera();
            texture.release();
            return true;
        }

        // Frame updates need no handling; the camera draws straight into the texture.
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };

    /**
     * Handles the state changes of the camera device, starting the preview once it is opened
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        // Frees the permit that openCamera took, so a waiting closeCamera can proceed. The device
        // must be stored before restartPreview, which rejects a null mCameraDevice.
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            restartPreview();
        }

        // Frees the open permit and drops the device, but unlike onError it does not shut the SDK
        // down, so reopenCamera can try again later.
        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

        // The same cleanup as a disconnect, followed by shutdown(), which ends the camera flow.
        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            shutdown();
        }
    };

    /**
     * Called on mBackgroundHandler, as registered in setUpCameraOutputs. The file flag is the
     * inverse of shouldSaveToGallery; OnSuccess uses the same setting to decide on a gallery scan.
     * acquireLatestImage skips older queued frames. It throws IllegalStateException when the
     * reader's two-image limit is already held, and that case gets the same toast as a missing
     * file or image.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        if (contextIsValid() && (reader != null)) {
            File file = RalvevexSdk.createNewMediaFile(mActivityContext.get().getApplicationContext(), ".jpg", !RalvevexSdk.shouldSaveToGallery());
            try {
                if (file != null) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        mImgSaver = new ImageSaver(image, file, mImageSaveListener);
                        mImgSaver.execute();
                    } else {
                        showToast("Failed to save the photo! This photo will not be uploaded", Toast.LENGTH_SHORT);
                    }
                } else {
                    showToast("Failed to save the photo! This photo will not be uploaded", Toast.LENGTH_SHORT);
                }
            } catch (IllegalStateException e) {
                showToast("Failed to save the photo! This photo will not be uploaded", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Plain factory: no argument bundle is set, so all setup happens in the lifecycle methods.
     */
    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * Both gesture detectors stay unset when the activity reference is no longer valid at creation
     * time.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contextIsValid()) {
            mGestureDetector = new GestureDetector(mActivityContext.get(), this);
            mScaleDetector = new ScaleGestureDetector(mActivityContext.get(), new PinchListener());
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);

    }

    /**
     * Wires the capture button, preview texture and shutter fade. The surface listener set here is
     * what opens the camera once the texture becomes available.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        mCaptureBtn = view.findViewById(R.id.button_capture);
        mCaptureBtn.setOnClickListener(this);
        mTextureView = view.findViewById(R.id.texture);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        // The fragment itself must act as the touch listener, with its touch handling inherited,
        // since none is declared here.
        mTextureView.setOnTouchListener(this);
        // The animation drives the preview's alpha from 0 to 1 linearly over 350 ms, so the
        // preview blanks and fades back in at each shot.
        mShutterAnim = ValueAnimator.ofFloat(0.f, 1.f);
        mShutterAnim.setDuration(350L);
        mShutterAnim.setInterpolator(new LinearInterpolator());
        mShutterAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is a Float in the range 0 to 1, used directly as the view's
                // alpha.
                mTextureView.setAlpha((float) animation.getAnimatedValue());
            }
        });
        // Capture stays disabled only when mSdkMode is 1 and isRalvevexEnabled returns false.
        boolean enableCapture = RalvevexSdk.mSdkMode != RalvevexSdk.SDK_MODE_VISION || RalvevexSdk.isRalvevexEnabled(mActivityContext.get());
        // A disabled button means takePicture can never be reached through onClick.
        enableCaptureButton(enableCapture);
    }

    /***
     * Performs a full pipeline re-init of the camera
     */
    public void reopenCamera() {
        // When the surface already exists, the camera opens at once with the view's current size.
        // Otherwise the listener is attached again, which matters because
        // onSurfaceTextureDestroyed removes it; onSurfaceTextureAvailable then opens the camera
        // later.
        if (mTextureView.isAvailable() && contextIsValid()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }


    /**
     * The background thread has to exist before reopenCamera, because openCamera hands
     * mBackgroundHandler to the camera and the image reader.
     */
    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        reopenCamera();
    }

    /**
     * The camera is closed before its callback thread is stopped, so the session and device are
     * torn down while their handler still exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
        stopBackgroundThread();
    }

    /**
     * {@link CameraCharacteristics} for the default camera
     */
    private CameraCharacteristics mCharacteristic;

    /**
     * Method used to fetch the camera characteristics and device names, preview options and capture dimensions
     */
    private void setUpCameraOutputs() {
        // Must run before opening the camera: it fills the camera ids, mCharacteristic,
        // mImageReader and mPreviewSize that openCamera, configureTransform and restartPreview
        // depend on.
        if (!contextIsValid()) {
            return;
        }
        CameraManager manager = (CameraManager) mActivityContext.get().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Each non-front id overwrites mCameraId and each front id overwrites
            // mFrontFacingCamId, so the last one of each kind in the list wins. With ids "0" back,
            // "1" front and "2" back, mCameraId ends as "2" and mFrontFacingCamId as "1".
            if ((manager != null) && (manager.getCameraIdList().length > 0)) {
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        mFrontFacingCamId = cameraId;
                    } else {
                        mCameraId = cameraId;
                    }
                }
                // Characteristics are taken from the camera that openCamera will later open,
                // chosen by the same isFrontFacing test.
                mCharacteristic = manager.getCameraCharacteristics(RalvevexSdk.isFrontFacing() ? mFrontFacingCamId : mCameraId);
                if (!RalvevexSdk.isFrontFacing()) {
                    try {
                        // minimum lens focus distance
                        min_lens_distance = mCharacteristic.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                        failed_min_lens_distance = false;
                    } catch (Exception e) {
                        min_lens_distance = 0.f;
                        failed_min_lens_distance = true;
                    }
                }

            } else {
                handleCameraErrorAndShutdown("There are currently no available cameras");
            }
            try {
                // Tap-to-focus needs at least one autofocus region. The sensor's active array size
                // is kept as mOriginalBounds, the frame tapToFocus is given for mapping taps; a
                // null mCharacteristic turns the feature off through the catch.
                Integer maxRegionsAF = mCharacteristic.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                sTapToFocusSupported = (maxRegionsAF != null && maxRegionsAF >= 1);
                mOriginalBounds = mCharacteristic.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            } catch (NullPointerException e) {
                sTapToFocusSupported = false;
            }
            // A missing flash-availability entry counts as no flash.
            Boolean available = mCharacteristic.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            sFlashSupported = available == null ? false : available;

        } catch (CameraAccessException | NullPointerException e) {
            e.printStackTrace();
            ErrorDialog.newInstance(getString(R.string.camera_error))
                    .show(getChildFragmentManager(), FRAGMENT_DIALOG);
            shutdown();
        } catch (IllegalArgumentException e) {
            showToast("Failed to find an available camera, please try again later!", Toast.LENGTH_LONG);
            shutdown();
        }
        // This block runs even after the handlers above have fired. A null mCharacteristic
        // reaching it lands in the NullPointerException handler, which shuts down again.
        try {
            StreamConfigurationMap map = mCharacteristic.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return;
            }

            // For still image captures, we just use the largest available size.
            Size largest = Collections.max(
                    Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                    new CompareSizesByArea());
            // At most two JPEG images can be held at once; onImageAvailable takes only the newest.
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                    ImageFormat.JPEG, /*maxImages*/2);
            // Image callbacks arrive on the background thread, so file saving starts off the UI
            // thread.
            mImageReader.setOnImageAvailableListener(this, mBackgroundHandler);
            // The preview size is picked from the sizes the camera can stream to a SurfaceTexture.
            mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), false);
        } catch (NullPointerException e) {
            handleCameraErrorAndShutdown("Could not configure preview dimensions at this time");
        }
        int orientation = RalvevexSdk.getDisplayOrientation();
        if (mTextureView != null && mPreviewSize != null) {
            // In 90 and 270 degree display rotations, width and height are swapped: a 1920x1080
            // preview sets an aspect ratio of 1080x1920.
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            } else {
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            }
        }
    }

    /**
     * A null or empty message skips the toast, but shutdown always runs.
     */
    private void handleCameraErrorAndShutdown(String message) {
        if (message != null && !message.isEmpty()) {
            showToast(message, Toast.LENGTH_LONG);
        }
        shutdown();
    }

    /**
     * Opens the device camera and initialize all necessary components, tries to acquire an exclusive access semaphore for 4 seconds
     */
    public void openCamera(int width, int height) {
        // Skips opening when the activity is gone or finishing, or when the SDK is not in camera
        // mode.
        if (!contextIsValid() || mActivityContext.get().isFinishing() || RalvevexSdk.getCurrentMode() != RalvevexSdk.MediaMode.CAMERA) {
            return;
        }
        // Order matters: the zoom reset comes first, and setUpCameraOutputs must fill mPreviewSize
        // before configureTransform uses it and before restartPreview runs from onOpened.
        resetPinchZoom();
        setUpCameraOutputs();
        configureTransform(width, height);
        CameraManager manager = (CameraManager) mActivityContext.get().getSystemService(Context.CAMERA_SERVICE);
        try {
            // One permit, created once and reused across reopenings.
            if (mCameraOpenCloseLock == null) {
                mCameraOpenCloseLock = new Semaphore(1);
            }
            // Waits up to 4 seconds for a previous open or close to finish. The permit taken here
            // is released by mStateCallback when the device opens, disconnects or fails.
            if (!mCameraOpenCloseLock.tryAcquire(4000L, TimeUnit.MILLISECONDS)) {
                handleCameraErrorAndShutdown("Encountered a camera error! Timed out while opening the camera");
                return;
            }
            if (manager != null) {
                // Device callbacks run on the background handler, so onOpened and restartPreview
                // run on that thread.
                manager.openCamera(RalvevexSdk.isFrontFacing() ? mFrontFacingCamId : mCameraId, mStateCallback, mBackgroundHandler);
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            handleCameraErrorAndShutdown("Invalid permissions found! Please make sure you have accepted all necessary permissions");
        } catch (Exception e) {
            e.printStackTrace();
            handleCameraErrorAndShutdown("Oops, something went wrong when opening your camera! Please try again later");
        }
    }

    /**
     * Closes current camera and releases the lock
     */
    public void closeCamera() {
        // Taking the permit blocks until any pending open has reached its state callback, so a
        // device is never closed halfway through opening. Resources are released in the order
        // session, device, then reader.
        try {
            if (mCameraOpenCloseLock != null) {
                mCameraOpenCloseLock.acquire();
            }
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            if (mCameraOpenCloseLock != null) {
                mCameraOpenCloseLock.release();
            }
        }
    }

    /**
     * Initiates a preview flow, resets the previous capture session and starts its recreation
     */
    public void restartPreview() {
        // The texture, preview size and device must all be set; setUpCameraOutputs and onOpened
        // supply them.
        if (mTextureView == null || mPreviewSize == null || mCameraDevice == null || !contextIsValid()) {
            showToast("Failed to restart the preview, please try again later", Toast.LENGTH_SHORT);
            return;
        }
        // We configure the size of default buffer to be the size of camera preview we want.
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // The texture's buffer is sized to the chosen preview size so the camera streams
            // frames of that size into it.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);
            // The repeating request targets only the preview surface. The reader surface is
            // targeted only by the still-capture request in captureStillPicture.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            // The reader's surface has to be part of the session, or the later still capture could
            // not target it. With a null handler, the session callbacks run on the looper of the
            // calling thread.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onClosed(@NonNull CameraCaptureSession session) {
                            super.onClosed(session);
                        }

                        // The device may have been closed while the session was being configured;
                        // in that case the new session is not adopted.
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            if (null == mCameraDevice) {
                                return;
                            }
                            mCaptureSession = session;
                            displayPreview(true);
                        }

                        // A session that cannot be configured is reported to analytics and ends
                        // the camera flow.
                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            showToast("Failed to configure your camera. Please try again!", Toast.LENGTH_LONG);
                            MixpanelWrapper mixWrapper = new MixpanelWrapper(mActivityContext.get());
                            mixWrapper.trackSingleEvent("failed_configure");
                            shutdown();
                        }
                    }

                    , null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            showToast("Oops! Something went wrong trying to start the preview. Try again later!", Toast.LENGTH_LONG);
            shutdown();
        } catch (SecurityException e) {
            e.printStackTrace();
            showToast("Oops! Failed to start preview due to a security error", Toast.LENGTH_LONG);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            showToast("Sorry! Failed to display the preview due to an internal camera error. Please try again later.", Toast.LENGTH_LONG);
        }
    }

    /**
     * Begins a preview refresh
     */
    private void displayPreview(boolean updateFlash) {
        // Shorthand that also resets autofocus to continuous-picture mode.
        displayPreview(updateFlash, true);
    }

    /***
     * Main preview flow handler, takes care of setting the necessary flash modes, focus modes and zooming factors. This
     * should be only called after every critical configuration change (camera setup re-init, focus change, capture complete)
     */
    private void displayPreview(boolean updateFlash, boolean updateAfMode) {
        // Any failure while rebuilding or sending the preview request shuts the camera flow down.
        try {
            if (updateAfMode) {
                // Skipped only for the tap-to-focus callback, so the autofocus mode set by
                // tapToFocus is not overwritten.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            // The zoom is reapplied on every rebuild, so the current pinch factor survives each
            // change.
            applyPinchZoomFactor(mPreviewRequestBuilder);

            if (updateFlash && mCharacteristic != null && sFlashSupported) {
                setFlashMode(mPreviewRequestBuilder, false);
            }
            // mPreviewRequest is kept because unlockFocus restarts the repeating stream with this
            // last-built request.
            mPreviewRequest = mPreviewRequestBuilder.build();
            // Replaces any running repeating request. All preview results go to mCaptureCallback,
            // which drives the focus and exposure states.
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException | NullPointerException e) {
            showToast("Oops! Something went wrong trying to start the preview. Try again later!", Toast.LENGTH_LONG);
            e.printStackTrace();
            shutdown();
        } catch (IllegalStateException e) {
            showToast("Sorry! Failed to display the preview due to an internal camera error. Please try again later.", Toast.LENGTH_LONG);
            e.printStackTrace();
            shutdown();
        } catch (Exception e) {
            showToast("Sorry! Failed to display the preview due to an internal camera error. Please try again later.", Toast.LENGTH_LONG);
            e.printStackTrace();
            shutdown();
        }
    }

    /**
     * Capture attempt flow handler, will cause locks and precapture settings depending on the device camera being used
     */
    private void takePicture() {
        // The AF lock and AE precapture waits time out against this press.
        mLastCapturePress = System.currentTimeMillis();
        // Front cameras skip the focus lock and exposure precapture and capture straight away.
        if (!RalvevexSdk.isFrontFacing()) {
            lockFocus();
        } else {
            captureStillPicture();
        }
    }

    /***
     * Lock focus flow handler, performed only for rear-facing cameras
     */
    private void lockFocus() {
        // Without a builder or session nothing is sent, and mState stays in preview.
        if (mPreviewRequestBuilder == null || mCaptureSession == null) {
            showToast("Oops, failed to capture! Try again later", Toast.LENGTH_SHORT);
            return;
        }
        try {
            mPreviewRequestBuilder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // mState is switched before the request goes out, so the autofocus result is handled
            // by the waiting-lock branch. The builder keeps the START trigger until unlockFocus or
            // the preview branch replaces it.
            mState = STATE_WAITING_LOCK;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            showToast("Oops, failed to capture! Try again later", Toast.LENGTH_SHORT);
            e.printStackTrace();
        }
    }

    /***
     * Run capture sequence flow handler
     */
    private void runPrecaptureSequence() {
        try {
            // The precapture trigger is only sent in this one-shot request. It is set back to idle
            // right after, so no repeating request built later carries it.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Set before sending, so the exposure result of this request is judged by the
            // precapture branch.
            mState = STATE_WAITING_PRECAPTURE;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            // If sending fails, mState still reads waiting-precapture, so later preview results
            // reach the 2-second timeout and take the photo then.
            e.printStackTrace();
        }
    }

    /**
     * Values are sent as strings: a focus distance of 2.5 becomes "2.5" and an unset flag becomes
     * "false".
     */
    private void setLensParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Ralvevex-lens-distance", Float.toString(lens_distance));
        params.put("Ralvevex-min-lens-distance", Float.toString(min_lens_distance));
        params.put("Ralvevex-failed-lens-distance", Boolean.toString(failed_lens_distance));
        params.put("Ralvevex-failed-min-lens-distance", Boolean.toString(failed_min_lens_distance));
        RalvevexSdk.setParams(params);
    }

    /***
     * Captures a still picture.
     * Prerequisites: image reader and device should have been initialized
     */
    private void captureStillPicture() {
        // The analytics wrapper is created first because both the capture callbacks and the catch
        // blocks report through it.
        MixpanelWrapper mixWrapper = new MixpanelWrapper(mActivityContext.get());
        try {
            // Requires the reader and device from setup, and an activity that is the SDK's own
            // activity.
            if (!contextIsValid() || null == mImageReader || null == mCameraDevice ||
                    !(mActivityContext.get() instanceof RalvevexSdk)) {
                return;
            }
            // Lens values are recorded right before the shot, so they reflect the most recent
            // focus reading.
            setLensParams();
            mShutterAnim.start();
            RalvevexSdk.playSoundEffect(mActivityContext.get(), R.raw.camera_shutter);
            // The still request targets only the reader, so the resulting JPEG arrives in
            // onImageAvailable and not on screen.
            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Flash and zoom are set the same way as in the preview, so the photo matches what was
            // shown.
            if (mCharacteristic != null && sFlashSupported) {
                setFlashMode(captureBuilder, false);
            }
            applyPinchZoomFactor(captureBuilder);
            // JPEG rotation, quality 97 and GPS location are set only when the sensor-orientation
            // key is present. A null orientation value is treated as 0.
            if (mCharacteristic.getKeys().contains(CameraCharacteristics.SENSOR_ORIENTATION) && mCharacteristic != null) {
                Integer cameraOrientation = mCharacteristic.get(CameraCharacteristics.SENSOR_ORIENTATION);
                mLastJpegRotation = RalvevexSdk.getJpegOrientation(cameraOrientation != null ? cameraOrientation : 0);
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, mLastJpegRotation);
                captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 97);
                if (RalvevexSdk.getLastKnownLocation() != null) {
                    captureBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, RalvevexSdk.getLastKnownLocation());
                }
            }
            // Completion and failure both call unlockFocus to return to the preview; only failure
            // also shows a toast. With a null handler, the callbacks run on the looper of the
            // calling thread.
            mCaptureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {

                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                       @NonNull CaptureRequest request,
                                                       @NonNull TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            unlockFocus();
                            mixWrapper.trackCaptureEvent("camera_capture", mActivityContext.get());
                        }

                        @Override
                        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                            super.onCaptureFailed(session, request, failure);
                            unlockFocus();
                            mixWrapper.trackCaptureEvent("camera_capture_failed", mActivityContext.get());
                            showToast("Failed to capture photo.. please try again", Toast.LENGTH_SHORT);
                        }
                    }
                    , null);

        } catch (CameraAccessException e) {
            showToast("Failed to capture photo due to internal camera error", Toast.LENGTH_SHORT);
            mixWrapper.trackCaptureEvent("camera_capture_failed", mActivityContext.get());
            e.printStackTrace();
        } catch (Exception e) {
            showToast("Failed to capture photo due to internal camera error", Toast.LENGTH_SHORT);
            mixWrapper.trackCaptureEvent("camera_capture_failed", mActivityContext.get());
            e.printStackTrace();

        }
    }


    /**
     * Example: with a press at time 10000 ms, a result at 11999 ms keeps waiting and one at 12000
     * ms returns true.
     */
    private boolean preCaptureTimedOut() {
        // The timeout is measured from mLastCapturePress, which takePicture sets when capture is
        // pressed. With the 2000 ms limit, a wait is cut short once 2 s or more have passed since
        // that time.
        return (System.currentTimeMillis() - mLastCapturePress >= CAPTURE_TIMEOUT_MAX_MS);
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private void unlockFocus() {
        // Without a builder or session the state is left as it is and only an error is logged.
        if (mPreviewRequestBuilder == null || mCaptureSession == null) {
            Log.e(TAG, "Failed to unlock the focus due to invalid preview or capture session");
            return;
        }
        try {
            // The cancel trigger goes out in a one-shot capture and is set back to idle after it.
            // Repeating then resumes with mPreviewRequest, the request last built by displayPreview.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            // Flash is set again on the builder before the cancel request is built, so it matches
            // the preview's flash setting.
            if (mCharacteristic != null && sFlashSupported) {
                setFlashMode(mPreviewRequestBuilder, false);
            }
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            // Returning mState to preview before the repeating request resumes sends new results
            // back to the preview branch and not into the capture states.
            mState = STATE_PREVIEW;
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A {@link CameraCaptureSession.CaptureCallback} that handles events related to JPEG capture.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {
        // Total results parse the lens distance and partial results do not. Every result then goes
        // through the state switch on the shared mState.
        private void process(CaptureResult result, boolean parse_lens) {

            if (parse_lens) {
                try {
                    // A missing focus distance fails to unbox and falls back to 0 with the failed
                    // flag set.
                    lens_distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    failed_lens_distance = false;
                } catch (Exception e) {
                    lens_distance = 0.f;
                    failed_lens_distance = true;
                }
            }

            // STATE_PICTURE_TAKEN has no case, so results that arrive after capture has begun do
            // nothing.
            switch (mState) {
                case STATE_PREVIEW: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // When continuous autofocus settles unfocused, it is reset: repeating stops, a
                    // one-shot cancel with autofocus off and no regions is sent, and
                    // displayPreview in the finally block turns continuous-picture autofocus back
                    // on and restarts the repeating request.
                    if (afState != null && CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        try {
                            mCaptureSession.stopRepeating();
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        } catch (CameraAccessException ignored) {

                        } finally {
                            displayPreview(false);
                        }
                    }
                    break;
                }
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A device that reports no autofocus state, or a wait that has run past 2
                    // seconds, captures right away. Other states, such as scanning, wait for the
                    // next result.
                    if (afState == null || preCaptureTimedOut()) {
                        capturePhotoUpdateState();
                    } else if ((CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState) ||
                            (CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)) {
                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A locked focus with exposure still searching, for example, runs the
                        // precapture sequence first. A converged or null exposure state captures
                        // at once.
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {

                            runPrecaptureSequence();
                        } else {
                            capturePhotoUpdateState();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    // After the timeout the photo is taken. A null, PRECAPTURE or FLASH_REQUIRED
                    // state moves on to waiting for precapture to end; any other state, such as
                    // CONVERGED, keeps waiting.
                    if (preCaptureTimedOut()) {
                        capturePhotoUpdateState();
                    } else {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null ||
                                aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                                aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                            mState = STATE_WAITING_NON_PRECAPTURE;
                        }
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Captures as soon as exposure leaves the PRECAPTURE state, or when the state
                    // is null or 2 seconds have passed.
                    if (aeState == null || preCaptureTimedOut() || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        capturePhotoUpdateState();
                    }
                    break;
                }
            }

        }

        // Partial results still advance the state machine, but they do not touch the lens
        // distance.
        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
            process(partialResult, false);
        }

        // Only total results update lens_distance and its failed flag.
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            process(result, true);
        }

        // The state changes before the capture is issued, so results from requests already in
        // flight match no case and cannot start a second capture.
        private void capturePhotoUpdateState() {
            mState = STATE_PICTURE_TAKEN;
            captureStillPicture();
        }


    };


    @Override
    public void onClick(View view) {
        // Only the capture button is wired to this listener in onViewCreated.
        if (view.getId() == R.id.button_capture) {
            takePicture();
        }
    }

    private ImageSaver.ImageSaverListener mImageSaveListener = new ImageSaver.ImageSaverListener() {
        @Override
        public void OnSuccess(File dest) {
            // The lock is the listener object itself, so calls to OnSuccess run one at a time.
            synchronized (this) {
                if (contextIsValid()) {
                    RalvevexSdk.addCapturedMedia(dest.getAbsolutePath());
                    // Vision mode uploads through UploadManager and enables the next button in the
                    // brand color; every other mode uploads through UploadManagerV2.
                    if (RalvevexSdk.mSdkMode == RalvevexSdk.SDK_MODE_VISION) {
                        RalvevexSdk.uploadMediaFile(mActivityContext.get(), dest, UploadManager.UploadFileType.IMAGE);
                        RalvevexSdk.enableNextButton(mActivityContext.get(), RalvevexSdk.sBrandColor);
                    } else {
                        RalvevexSdk.uploadMediaFileV2(mActivityContext.get(), dest, UploadManagerV2.UploadFileType.IMAGE);
                    }
                    updateRalvevexGalleryImage(dest);
                    // Mirrors the file flag from onImageAvailable: only files created for the
                    // gallery are scanned into it.
                    if (RalvevexSdk.shouldSaveToGallery()) {
                        RalvevexSdk.scanMediaToGallery(dest.getAbsolutePath(), mActivityContext.get());
                    }
                    showToast("Saved photo", Toast.LENGTH_SHORT);
                }

            }
        }

        // Shown when ImageSaver reports that writing the file failed.
        @Override
        public void OnFailed() {
            showToast("Failed to create photo! This photo will not be uploaded or saved. Please make sure you have free storage space", Toast.LENGTH_SHORT);
        }
    };

    /**
     * The press, scroll, long-press and fling callbacks do nothing; among gestures, only single
     * taps and pinches (through PinchListener) change the camera.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * The view size and the sensor's active array bounds let tapToFocus map the tap onto the
     * sensor. Its completion rebuilds the preview without changing flash or autofocus mode, so the
     * focus it set is kept. The tap is always reported as consumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        tapToFocus(e, mPreviewRequestBuilder, mTextureView.getWidth(), mTextureView.getHeight(),
                mOriginalBounds, mCaptureSession, new TapFocusListener() {
                    @Override
                    public void OnComplete() {
                        displayPreview(false, false);
                    }
                });
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /***
     * Listener class providing callbacks and event notification for Pinch-gesture based zooming
     */
    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Without a builder or session the pinch is ignored. Otherwise the factor is multiplied
         * and clamped; for example 1.1 times a 0.8 pinch gives 0.88, which is raised to 1.0. The
         * new zoom is then sent with autofocus reset to continuous-picture mode.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mPreviewRequestBuilder == null || mCaptureSession == null) {
                return false;
            }
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the zoom factor get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, MAX_ZOOM));
            pinchZoom(mPreviewRequestBuilder);
            displayPreview(false);
            return true;
        }
    }
}
