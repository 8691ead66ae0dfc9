/*
 * Records video with camera2 and MediaRecorder behind a live preview. The camera opens once the
 * preview texture exists: setUpCameraOutputs picks the camera and sizes, the open/close semaphore
 * is taken, and the device callback releases it and starts a preview session that updatePreview
 * repeats. A capture-button click replaces that session with one feeding both the screen and the
 * recorder, starts recording on the UI thread and arms a max-length timer. Stopping saves and
 * uploads the file, then goes back to the preview. Camera callbacks run on the background handler
 * and share mPreviewBuilder, mPreviewSession and mMediaRecorder with the UI-thread steps.
 */
package com.ralvevex.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/***
 * VideoFragment class provides a fragment used for displaying the camera preview, recording videos and uploading them
 * <p/>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoFragment extends PreviewFragment implements View.OnClickListener {
    /**
     * Bit rate and frame rate asked of the video encoder
     */
    private static final int VIDEO_BIT_RATE = 10000000;
    private static final int VIDEO_FRAME_RATE = 30;
    /**
     * Session showing the preview, and while recording also feeding the recorder
     */
    private CameraCaptureSession mPreviewSession;
    /**
     * Builder of the current session's request: a preview template normally, and a record template
     * aimed at both surfaces while recording. updatePreview and updateFlashPreview rebuild the
     * repeating request from it.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    /**
     * Created anew in each openCamera, configured in setUpMediaRecorder, reset after every
     * recording and released only in closeCamera.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Frame size of the recorded video
     */
    private Size mVideoSize;
    /**
     * File the current recording is written to
     */
    private File mVideoFile;
    /**
     * Set on the UI thread only once the recorder has really started, and cleared first in
     * stopRecordingVideo. The button click, onPause and the max-length timer read it to choose
     * start or stop.
     */
    private boolean mIsRecording;
    /**
     * Degrees reported by the camera in use; it may be null, which setUpMediaRecorder treats as 0.
     */
    private Integer mSensorOrientation;
    /***
     * Used for controlling the opening/closing procedure of the camera
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Ends a recording that reaches the maximum video length
     */
    private final Runnable mMaxLengthStop = new Runnable() {
        @Override
        public void run() {
            // The check stops a late timer from ending a recording the user already stopped;
            // stopRecordingVideo also removes this callback.
            if (mIsRecording) {
                stopRecordingVideo();
            }
        }
    };

    /**
     * Ties the camera to the preview surface's life: it opens once the surface exists, refits on
     * resize and closes when the surface goes away. The first two act only in video mode.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if (RalvevexSdk.getCurrentMode() == RalvevexSdk.MediaMode.VIDEO) {
                openCamera(width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            if (RalvevexSdk.getCurrentMode() == RalvevexSdk.MediaMode.VIDEO) {
                configureTransform(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // The listener is dropped so this texture sends no more callbacks; reopenCamera sets
            // it again on the next resume.
            mTextureView.setSurfaceTextureListener(null);
            closeCamera();
            texture.release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Device callbacks, run on the background handler. Each releases the open/close lock that
     * openCamera took before asking for the camera, so closeCamera's acquire can proceed.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            // The preview starts here because startPreview returns early while mCameraDevice is
            // null.
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            // Unlike a disconnect, an error also ends the SDK screen.
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            shutdown();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        mCaptureBtn = view.findViewById(R.id.button_capture);
        mCaptureBtn.setOnClickListener(this);
        mTextureView = view.findViewById(R.id.texture);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        // In vision mode capture is allowed only when isRalvevexEnabled agrees; every other SDK
        // mode enables it. enableCaptureButton also clears the click listener, so a disabled
        // button ignores taps.
        boolean enableCapture = RalvevexSdk.mSdkMode != RalvevexSdk.SDK_MODE_VISION || RalvevexSdk.isRalvevexEnabled(mActivityContext.get());
        enableCaptureButton(enableCapture);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread starts first so that mBackgroundHandler is set before openCamera passes it to
        // the camera.
        startBackgroundThread();
        reopenCamera();
    }

    @Override
    public void onPause() {
        // A recording still running is ended and kept, as if the button had been pressed.
        if (mIsRecording) {
            stopRecordingVideo();
        }
        // The camera is closed before its callback thread is stopped.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /***
     * Performs a full pipeline re-init of the camera
     */
    public void reopenCamera() {
        // With the texture ready the camera opens now; otherwise onSurfaceTextureAvailable opens
        // it later.
        if (mTextureView.isAvailable() && contextIsValid()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    /**
     * Finds the camera ids, the preview and video sizes and the flash support of the camera in use
     *
     * @return false when no camera can be used
     */
    private boolean setUpCameraOutputs(CameraManager manager) throws CameraAccessException {
        // False here, or further down when the chosen facing has no camera or no size map, makes
        // openCamera show a toast and shut down.
        if (manager == null || manager.getCameraIdList().length == 0) {
            return false;
        }
        // Each front camera overwrites mFrontFacingCamId and each other camera overwrites
        // mCameraId, so when several share a kind, the last one in the list wins.
        for (String cameraId : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                mFrontFacingCamId = cameraId;
            } else {
                mCameraId = cameraId;
            }
        }
        String cameraId = RalvevexSdk.isFrontFacing() ? mFrontFacingCamId : mCameraId;
        if (cameraId == null) {
            return false;
        }
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // A missing key counts as no flash. The flag is static, so it holds for whichever camera
        // was set up last, and it gates setFlashMode in updatePreview.
        sFlashSupported = available == null ? false : available;
        mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return false;
        }
        // Video is capped at 1080p and the preview at the screen size. E.g. with 3840x2160,
        // 1920x1080 and 1280x720 on offer, 3840x2160 is excluded and the larger of the other two,
        // 1920x1080, is recorded.
        mVideoSize = chooseOptimalSize(map.getOutputSizes(MediaRecorder.class), true);
        mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), false);
        int orientation = RalvevexSdk.getDisplayOrientation();
        // At ROTATION_90 or ROTATION_270 the view's ratio is set with the sides swapped, e.g. a
        // 1920x1080 preview gives 1080:1920; otherwise the buffer's order is kept.
        if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
            mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
        } else {
            mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }
        return true;
    }

    /**
     * Opens the camera chosen by the front/back setting; the preview starts once it is open
     */
    public void openCamera(int width, int height) {
        // Nothing happens once the activity is finishing or another media mode is active.
        if (!contextIsValid() || mActivityContext.get().isFinishing() || RalvevexSdk.getCurrentMode() != RalvevexSdk.MediaMode.VIDEO) {
            return;
        }
        CameraManager manager = (CameraManager) mActivityContext.get().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!setUpCameraOutputs(manager)) {
                showToast("There are currently no available cameras", Toast.LENGTH_LONG);
                shutdown();
                return;
            }
            // This runs after setUpCameraOutputs because the transform needs mPreviewSize.
            configureTransform(width, height);
            // A fresh recorder is made on each open because closeCamera releases the previous one.
            mMediaRecorder = new MediaRecorder();
            // The lock taken here is released by whichever mStateCallback method fires. If it is
            // not free within 4 seconds, the SDK shuts down instead of waiting forever.
            if (!mCameraOpenCloseLock.tryAcquire(4000L, TimeUnit.MILLISECONDS)) {
                showToast("Encountered a camera error! Timed out while opening the camera", Toast.LENGTH_LONG);
                shutdown();
                return;
            }
            // This uses the same id choice as setUpCameraOutputs; the outcome arrives through
            // mStateCallback on the background thread.
            manager.openCamera(RalvevexSdk.isFrontFacing() ? mFrontFacingCamId : mCameraId, mStateCallback, mBackgroundHandler);
        } catch (SecurityException e) {
            // The camera service throws SecurityException when the camera permission is missing;
            // it is caught before the general case to give a specific message.
            e.printStackTrace();
            showToast("Invalid permissions found! Please make sure you have accepted all necessary permissions", Toast.LENGTH_LONG);
            shutdown();
        } catch (Exception e) {
            // Any other failure, such as CameraAccessException or an interrupted wait for the
            // lock, also ends the SDK.
            e.printStackTrace();
            showToast("Oops, something went wrong when opening your camera! Please try again later", Toast.LENGTH_LONG);
            shutdown();
        }
    }

    /**
     * Closes current camera and recorder and releases the lock
     */
    public void closeCamera() {
        try {
            // Blocks until a pending open has reported back through mStateCallback, so a device
            // cannot arrive after teardown and be left open.
            mCameraOpenCloseLock.acquire();
            // The session is closed before its device, then the recorder.
            closePreviewSession();
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private void closePreviewSession() {
        // Does nothing without a session. The preview and recording paths both call it before
        // building a new session, so at most one is kept.
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
    }

    /**
     * Starts the plain preview, without the recorder
     */
    private void startPreview() {
        // Returns quietly until the device, the texture and the preview size are all present.
        if (mCameraDevice == null || mTextureView == null || !mTextureView.isAvailable() || mPreviewSize == null) {
            return;
        }
        try {
            closePreviewSession();
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // The buffer takes the chosen preview size, which configureTransform assumed when it
            // built the view's matrix.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            // The new builder replaces any record-template one, so a later flash refresh acts on
            // the plain preview.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.addTarget(previewSurface);
            mCameraDevice.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera may have closed while the session was configuring; then the
                    // session is not kept.
                    if (mCameraDevice == null) {
                        return;
                    }
                    mPreviewSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    showToast("Failed to configure your camera. Please try again!", Toast.LENGTH_LONG);
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            showToast("Sorry! Failed to display the preview due to an internal camera error. Please try again later.", Toast.LENGTH_LONG);
        }
    }

    /**
     * Repeats the preview request with auto controls and the flash mode as torch
     */
    private void updatePreview() {
        if (mCameraDevice == null || mPreviewSession == null) {
            return;
        }
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            // Flash settings are touched only on a camera that has a flash. Passing true means
            // FLASH_ON lights the torch for the whole preview or recording, while FLASH_AUTO
            // leaves it off.
            if (sFlashSupported) {
                setFlashMode(mPreviewBuilder, true);
            }
            // The repeating request replaces any earlier one on this session; no per-frame
            // callback is used.
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the flash mode to the running preview or recording
     */
    public void updateFlashPreview() {
        // The builder is null until the first preview starts, and updatePreview also returns while
        // there is no session.
        if (mPreviewBuilder != null) {
            updatePreview();
        }
    }

    private void setUpMediaRecorder() throws IOException {
        mVideoFile = RalvevexSdk.createNewMediaFile(mActivityContext.get().getApplicationContext(), ".mp4", !RalvevexSdk.shouldSaveToGallery());
        // MediaRecorder needs this order: sources, then output format, then file, encoding
        // settings and encoders, then prepare; calls out of order throw IllegalStateException.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
        mMediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
        mMediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
        // This is the size chosen in setUpCameraOutputs, at most 1920x1080.
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The rotation is stored as a hint in the file instead of rotating frames;
        // getJpegOrientation derives it from the sensor orientation.
        mMediaRecorder.setOrientationHint(RalvevexSdk.getJpegOrientation(mSensorOrientation != null ? mSensorOrientation : 0));
        // After prepare, the recorder's input surface exists, which startRecordingVideo uses next.
        mMediaRecorder.prepare();
    }

    /**
     * Starts a session feeding both the preview and the recorder, then starts recording
     */
    private void startRecordingVideo() {
        // mMediaRecorder is null after closeCamera, so no recording starts until the camera is
        // reopened.
        if (mCameraDevice == null || !mTextureView.isAvailable() || mPreviewSize == null || mMediaRecorder == null) {
            return;
        }
        try {
            // A running session cannot take the recorder's surface, so it is closed and a new one
            // is built with both outputs.
            closePreviewSession();
            setUpMediaRecorder();
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            Surface recorderSurface = mMediaRecorder.getSurface();
            // The record template is aimed at both surfaces, so every frame reaches the screen and
            // the encoder.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            mPreviewBuilder.addTarget(previewSurface);
            mPreviewBuilder.addTarget(recorderSurface);
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // If the camera closed or the activity went away while configuring, the
                    // recorder is not started.
                    if (mCameraDevice == null || !contextIsValid()) {
                        return;
                    }
                    mPreviewSession = session;
                    updatePreview();
                    // The recorder starts on the UI thread, so the flag, the button and the timer
                    // change on the thread that handles clicks and runs the timer.
                    mActivityContext.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The maximum length is in seconds and becomes a millisecond delay,
                            // e.g. 60 gives 60000 ms.
                            mMediaRecorder.start();
                            mIsRecording = true;
                            mCaptureBtn.setSelected(true);
                            // The recording ends by itself at the maximum video length.
                            mCaptureBtn.postDelayed(mMaxLengthStop, RalvevexSdk.getMaxVideoLength() * 1000L);
                        }
                    });
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    showToast("Failed to start recording. Please try again!", Toast.LENGTH_SHORT);
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IOException | IllegalStateException e) {
            e.printStackTrace();
            showToast("Failed to start recording. Please try again!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Stops recording, hands the saved video on and goes back to the plain preview
     */
    private void stopRecordingVideo() {
        // The flag and the timer are cleared first, so a later stop from the timer or onPause does
        // nothing.
        mIsRecording = false;
        mCaptureBtn.removeCallbacks(mMaxLengthStop);
        mCaptureBtn.setSelected(false);
        try {
            // Repeating frames stop before the recorder does, so the recorder is not fed while it
            // stops.
            mPreviewSession.stopRepeating();
            // stop throws a RuntimeException when nothing valid was recorded, e.g. a very short
            // clip. The catch then resets the recorder and reports that the video is lost.
            mMediaRecorder.stop();
            // reset returns the recorder to idle so setUpMediaRecorder can configure it again for
            // the next clip.
            mMediaRecorder.reset();
            onVideoSaved(mVideoFile);
        } catch (CameraAccessException | RuntimeException e) {
            e.printStackTrace();
            mMediaRecorder.reset();
            showToast("Failed to create video! This video will not be uploaded or saved. Please make sure you have free storage space", Toast.LENGTH_SHORT);
        }
        // In both cases the plain preview replaces the recording session.
        startPreview();
    }

    private void onVideoSaved(File dest) {
        // Only an existing file is registered, uploaded and shown.
        if (!contextIsValid() || dest == null || !dest.exists()) {
            return;
        }
        RalvevexSdk.addCapturedMedia(dest.getAbsolutePath());
        // Vision mode uploads through UploadManager and enables the next button; every other mode
        // uploads through UploadManagerV2.
        if (RalvevexSdk.mSdkMode == RalvevexSdk.SDK_MODE_VISION) {
            RalvevexSdk.uploadMediaFile(mActivityContext.get(), dest, UploadManager.UploadFileType.VIDEO);
            RalvevexSdk.enableNextButton(mActivityContext.get(), RalvevexSdk.sBrandColor);
        } else {
            RalvevexSdk.uploadMediaFileV2(mActivityContext.get(), dest, UploadManagerV2.UploadFileType.VIDEO);
        }
        updateRalvevexGalleryImage(dest);
        if (RalvevexSdk.shouldSaveToGallery()) {
            RalvevexSdk.scanMediaToGallery(dest.getAbsolutePath(), mActivityContext.get());
        }
        showToast("Saved video", Toast.LENGTH_SHORT);
    }

    @Override
    public void onClick(View view) {
        // The same button starts and stops recording, and mIsRecording decides which.
        if (view.getId() == R.id.button_capture) {
            if (mIsRecording) {
                stopRecordingVideo();
            } else {
                startRecordingVideo();
            }
        }
    }
}
