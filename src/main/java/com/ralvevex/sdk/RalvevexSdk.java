/*
 * Hosts the Ralvevex camera screen and decides, from location, network, developer-options,
 * device-integrity and configuration-token state, whether capture is "Ralvevex enabled". onCreate
 * copies intent extras into static fields. Once all permissions are granted,
 * initUiAfterPermissions builds the layout and the camera or video preview fragment. Sensor,
 * location, network and integrity callbacks update that static state and call
 * updateRalvevexEnabledUi, which re-evaluates isRalvevexEnabled and enables or dims the controls.
 * The preview fragments then use the package-level static helpers to name files, record captured
 * paths and queue uploads, and shutdown returns the captured paths as the activity result. Because
 * the state is static, it carries over between launches in one process, and the public static
 * gallery methods can run without an instance.
 */
package com.ralvevex.sdk;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;

import com.ralvevex.sdk.analytics.MixpanelWrapper;
import com.ralvevex.sdk.data.GalleryItem;
import com.ralvevex.sdk.security.DeviceIntegrityMonitor;
import com.ralvevex.sdk.tasks.SimpleTask;
import com.ralvevex.sdk.utils.PreferenceHelper;
import com.ralvevex.sdk.utils.TrueUtils;
import com.ralvevex.sdk.views.FlashMenu;
import com.ralvevex.sdk.views.RoundedDrawable;
import com.ralvevex.sdk.views.VerificationNotification;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * The <code>RalvevexSdk</code> class is the core class for the Ralvevex Android SDK. It provides the camera preview
 * and handles all of the interactions for taking a Ralvevex-verified photo or video (capturing and uploading, etc.)
 */

public class RalvevexSdk extends AppCompatActivity
        implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, SensorEventListener, FlashMenu.FlashMenuListener, UploadManager.ConfigureCallback, DeviceIntegrityMonitor.DeviceIntegrityListener {
    public static final String ACTION_VERIFIED_RALVEVEX = "com.ralvevex.sdk.broadcast.RALVEVEX_VERIFIED";
    /**
     * Intent extra indicating the returned file was Ralvevex Verified (or not) {@link #ACTION_VERIFIED_RALVEVEX}
     */
    public static final String EXTRA_VERIFIED_STATUS = "RalvevexVerifiedStatus";
    /**
     * Intent extra carrying the verification message for {@link #ACTION_VERIFIED_RALVEVEX}
     */
    public static final String EXTRA_VERIFIED_MSG = "RalvevexVerifiedMsg";
    public static final String PLATFORM_NAME = "Android";
    public static final String TAG = RalvevexSdk.class.getSimpleName();
    /**
     * Shown as a toast by showFlashMenu when PreviewFragment reports that the current camera has
     * no flash.
     */
    public static final String ERROR_FLASH_SUPPORT = "Your camera device does not support flash";
    /**
     * Specify SDK usage mode - Default Ralvevex SDK mode
     */
    public static final int SDK_MODE_STANDARD = 0;
    /**
     * Specify SDK usage mode - Ralvevex Vision SDK mode
     */
    public static final int SDK_MODE_VISION = 1;
    /**
     * Used as an extra in an Intent whose value is the return result. The result is a string array of absolute file
     * paths from the camera capture.
     */
    public static final String EXTRA_CAPTURED_MEDIA = "ResultExtraMedia";
    /**
     * Intent extra to indicate the user's API key
     */
    public static final String EXTRA_API_KEY = "PreferenceApiKey";
    /**
     * Intent extra to indicate the user's App ID
     */
    public static final String EXTRA_APP_ID = "PreferenceAppId";
    /**
     * Intent extra to indicate the SDK mode to be used
     */
    public static final String EXTRA_SDK_MODE = "PreferenceSdkMode";
    /**
     * Provide username parameter. Not specifying a username will default all captured media to be associated with a
     * user of 'empty_username'.
     */
    public static final String EXTRA_USERNAME = "PreferenceUsername";
    /**
     * Provide user ID parameter. Not specifying a user ID will default all captured media to
     * be associated with a user ID of 'empty_id'.
     */
    public static final String EXTRA_USER_ID = "PreferenceUserId";
    /**
     * Provide unique ID parameter. Not specifying a unique ID will default all captured media to be associated with a
     * unique ID of 'null'.
     */
    public static final String EXTRA_UNIQUE_ID = "PreferenceUniqueId";
    /**
     * Intent extra to specify whether images should be saved to the user's Gallery.
     */
    public static final String EXTRA_SAVE_TO_GALLERY = "PreferenceEnableGallery";
    /**
     * Intent extra to persist Flash preference between application launches
     */
    public static final String EXTRA_SAVE_FLASH = "PreferenceSaveFlash";
    /**
     * Intent extra to specify the default flashmode when capturing media
     */
    public static final String EXTRA_DEFAULT_FLASH = "PreferenceDefaultFlash";
    /**
     * Intent extra to specify whether media captured should be perfect squares
     */
    public static final String EXTRA_SQUARE_ASPECT = "PreferenceSquareAspect";
    /**
     * Intent extra to specify the default camera on launch will be front-facing rather than back-facing
     */
    public static final String EXTRA_FRONT_DEFAULT = "PreferenceFrontIsDefault";
    /**
     * Intent extra to specify whether the button to toggle between front/back camera devices is visible in the UI.
     */
    public static final String EXTRA_DISABLE_CAM_SELECT = "PreferenceDisableCamSelect";
    /**
     * Intent extra to specify the default media mode when launching the camera will be Video, meaning the VideoFragment
     * will be shown
     */
    public static final String EXTRA_VIDEO_DEFAULT = "PreferenceVideoIsDefault";
    /**
     * Intent extra to specify the maximum video duration for video capture. Default max video length is set to 30
     * seconds.
     */
    public static final String EXTRA_VIDEO_LENGTH_MAX = "PreferenceVideoMaxLength";
    /**
     * Intent extra to specify whether video capture/selection is disabled and only photo capture is available.
     */
    public static final String EXTRA_DISABLE_MEDIA_SELECTION = "PreferenceDisableMedia";
    /**
     * Intent extra to specify the accuracy threshold required to perform a Ralvevex capture. Default accuracy
     * threshold is set to 300m.
     */
    public static final String EXTRA_ACCURACY_THRESHOLD_METERS = "PreferenceAccuracyThreshold";
    /**
     * Intent extra to specify the branding color to be used throughout the Ralvevex UI
     */
    public static final String EXTRA_BRAND_COLOR = "PreferenceBrandColor";
    /**
     * Intent extra to specify that capture should not be disabled based on failed Ralvevex verifications or missing verification permissions
     */
    public static final String EXTRA_ALLOW_DISABLED_CAPTURE = "PreferenceDisabledCapture";
    /**
     * Alpha that setCameraUiEnabled gives the flash, camera-switch and mode buttons: 0.45 while
     * capture is gated off and 1.0 once it is allowed.
     */
    static final float ALPHA_DISABLED = 0.45f;
    static final float ALPHA_ENABLED = 1.0f;
    /**
     * Set from EXTRA_BRAND_COLOR, or the default blue resource, only when the launch intent
     * carries extras. It is handed to VerificationNotification.
     */
    static int sBrandColor;
    /**
     * Fixed at RELEASE, so isRalvevexEnabled requires developer options to be off. DEBUG would
     * skip that check.
     */
    public static final BuildMode sBuildMode = BuildMode.RELEASE;
    /**
     * Starts as STANDARD. onCreate switches it to VISION when extras are present but
     * EXTRA_SDK_MODE is missing.
     */
    static int mSdkMode = SDK_MODE_STANDARD;
    private static boolean sFailedInit;
    /**
     * Latest accelerometer x, y and z, written by onSensorChanged. It is static so the static
     * getDisplayOrientation and getJpegOrientation can read the orientation without an instance.
     */
    private static final float[] sAccelerometerReading = new float[3];
    private static final String STORAGE_FOLDER_NAME = "Ralvevex";
    private static final String PREF_KEY_GALLERY = "PrefKeyGallery";
    /**
     * Request code shared by requestPermissions and PermissionConfirmationDialog, and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSIONS = 123;
    /**
     * Passed with the system capture intent on the pre-Lollipop path. onActivityResult does not
     * check which request code came back.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 111;
    private static final int REQUEST_VIDEO_CAPTURE = 222;
    /**
     * Every entry must be granted for hasAllPermissionsGranted to return true, and a denial of any
     * one of them ends the session in onRequestPermissionsResult.
     */
    private static final String[] CAMERA_AND_VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Values of EXTRA_DEFAULT_FLASH and of the saved flash preference. They equal the FlashMode
     * ordinals (AUTO 0, ON 1, OFF 2), which lets shutdown store sFlashMode.ordinal() and
     * initUiAfterPermissions read it back with these constants.
     */
    private static final int FLASH_EXTRA_AUTO = 0;
    private static final int FLASH_EXTRA_ON = 1;
    private static final int FLASH_EXTRA_OFF = 2;
    private static final int DEFAULT_ACCURACY_THRESHOLD_METERS = 300;
    private static final int DEFAULT_VIDEO_LENGTH_MAX_SECONDS = 30;
    /**
     * Minimum time in milliseconds between updates requested from each location provider.
     */
    private static final int ACCURACY_INTERVAL_GPS = 1000;
    private static final long LOCATION_AGE_LIMIT_MS = 5000; // 5 seconds
    /**
     * The session state from here on is static. It outlives the activity and carries into the next
     * launch in the same process unless onCreate, shutdown or a callback overwrites it.
     */
    private static boolean sDisableCamSelect;
    private static boolean sVideoDefaultMode;
    private static boolean sDisableMediaSelection;
    private static boolean sLocationEnabled;
    private static boolean sNetworkEnabled;
    /**
     * Replaced by the intent extra in onCreate and again by the server value in
     * onConfigureComplete. Whichever runs last wins.
     */
    private static int sAccuracyThreshold = DEFAULT_ACCURACY_THRESHOLD_METERS;
    private static String sAccessToken;
    private static int sDefaultVideoLengthMax = DEFAULT_VIDEO_LENGTH_MAX_SECONDS;
    private static String sApiKey;
    private static String sAppId;
    private static String sUsername;
    private static String sUserId;
    private static String sUniqueId;
    private static boolean sSquare;
    private static boolean sFrontFacingDefault;
    /**
     * Replaced on each onCreate, appended by addCapturedMedia and returned by shutdown, so a
     * result holds only the current session's captures.
     */
    private static ArrayList<String> sCapturedMedia = new ArrayList<>();
    private static MediaPlayer sMediaPlayer;
    private static boolean sFrontFacing;
    private static FlashMode sFlashMode = FlashMode.FLASH_AUTO;
    private static MediaMode sMediaMode = MediaMode.CAMERA;
    private static boolean sSaveToGallery;
    private static boolean sSaveFlash;
    /**
     * Last fix passed to updateLocationAndUi. It is stored even when it failed the accuracy or
     * mock checks, and may be null.
     */
    private static Location sLastKnownLocation;
    /**
     * -1 marks "no usable fix" for latitude and longitude, and sAccuracy 0 marks the same for
     * accuracy. These values are sent with uploads as they stand.
     */
    private static double sLat;
    private static double sLong;
    private static int sAccuracy;
    /**
     * Not reset when a null or zero-accuracy fix arrives, so it keeps the value from the last
     * accepted fix.
     */
    private static boolean sLocMocked;
    /**
     * Set by the integrity callbacks. Uploads send its inverse as the rooted flag.
     */
    private static boolean sIntegrityPassed;
    private static HashMap<String, String> sParams = new HashMap<>();
    /**
     * Comes from the server configuration. When true, a failed integrity check no longer blocks
     * isRalvevexEnabled.
     */
    private static boolean sAllowRootedUploads;
    /**
     * When true, setCameraUiEnabled keeps the capture controls active even while isRalvevexEnabled
     * is false.
     */
    private static boolean sAllowDisabledCapture;
    private ImageView mFlashBtn;
    private ImageView mVerificationStatusText;
    private ImageView mFocusTapIcon;
    private LocationManager mLocMgr;
    private VerificationNotification mVerifNotif;
    private LocationListener mLocListener;
    private FlashMenu mFlashMenu;
    private SensorManager mSensorManager;
    /**
     * Fade animation for the tap-to-focus icon, built once in initUiAfterPermissions and restarted
     * by startTapToFocusAnim.
     */
    private ValueAnimator mFocusIconAnim;
    /**
     * Rotation last applied to the buttons. updateUiOrientationIfChanged animates only when a
     * newly computed value differs from it.
     */
    private int mLastDisplayRot;
    private NetworkReceiver mNetworkReceiver;
    /**
     * Views that are both wired to onClick and rotated together on orientation changes. It stays
     * null until the UI is built, which keeps sensor events from animating anything before then.
     */
    private int[] mButtonIds;
    private DeviceIntegrityMonitor mDeviceIntegrity;
    private MixpanelWrapper mMixWrapper;

    /**
     * Returns whether the SDK functionality is initialized correctly or not.
     *
     * @return true if initialized successfully, otherwise false.
     */
    public static boolean isInit() {
        // In VISION mode the SDK counts as initialized only after a configure call has stored a
        // non-empty token. STANDARD mode needs no token, so it always reports true.
        if(mSdkMode == SDK_MODE_VISION) {
            return !(sAccessToken == null || sAccessToken.isEmpty());
        }else{
            return true;
        }
    }

    static void updateAccessToken(String accessToken){
        // Null or empty values are ignored, so this method never clears an existing token. Only
        // onConfigureFailed clears it.
        if(accessToken != null && !accessToken.isEmpty()){
            sAccessToken = accessToken;
        }
    }

    @Override
    public void onConfigureComplete(String token, int accuracy, boolean allowRooted,
                                    boolean disableMedia, boolean restrictGallery) {
        // Server configuration overrides the intent values. The accuracy threshold replaces
        // EXTRA_ACCURACY_THRESHOLD_METERS, and restrictGallery turns gallery saving off even if
        // EXTRA_SAVE_TO_GALLERY asked for it.
        sAccessToken = token;
        sAccuracyThreshold = accuracy;
        sSaveToGallery = !restrictGallery;
        final boolean disableVideoSelection = disableMedia;
        // View changes are posted with runOnUiThread so this callback may be delivered off the
        // main thread. Video selection stays hidden if either the server or
        // EXTRA_DISABLE_MEDIA_SELECTION disables it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(disableVideoSelection || sDisableMediaSelection){
                    setVideoEnabled(false);
                }else{
                    setVideoEnabled(true);
                }
            }
        });
        // Feeds passedIntegrityChecks. The new value takes effect the next time the UI state is
        // re-evaluated.
        sAllowRootedUploads = allowRooted;
    }

    @Override
    public void onConfigureFailed(String errMsg) {
        // Clearing the token makes isInit() false in VISION mode, which keeps isRalvevexEnabled
        // false for the rest of the session.
        sAccessToken = null;
        sFailedInit = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh list per launch means shutdown returns only the paths captured in this session.
        sCapturedMedia = new ArrayList<>(); //new Array for each session
        mLocMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The receiver's constructor seeds sNetworkEnabled immediately. It is registered here and
        // unregistered in onDestroy, so the two calls must stay paired.
        mNetworkReceiver = new NetworkReceiver(this);
        mDeviceIntegrity = new DeviceIntegrityMonitor(this, this);
        mMixWrapper = new MixpanelWrapper(this);
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, networkFilter);
        Bundle params = getIntent().getExtras();
        // With no extras at all, every static keeps its value from the previous launch or its
        // initializer, including mSdkMode, which starts as STANDARD.
        if(params != null) {
            sApiKey = params.getString(EXTRA_API_KEY);
            sAppId = params.getString(EXTRA_APP_ID);
            // Missing user fields fall back to placeholder strings, and uploads send those
            // placeholders as given.
            sUsername = params.getString(EXTRA_USERNAME, "empty_username");
            sUserId = params.getString(EXTRA_USER_ID, "empty_id");
            sUniqueId = params.getString(EXTRA_UNIQUE_ID, "null");
            sSquare = params.getBoolean(EXTRA_SQUARE_ASPECT, false);
            sDisableCamSelect = params.getBoolean(EXTRA_DISABLE_CAM_SELECT, false);
            sFrontFacingDefault = params.getBoolean(EXTRA_FRONT_DEFAULT, false);
            sVideoDefaultMode = params.getBoolean(EXTRA_VIDEO_DEFAULT, false);
            sDisableMediaSelection = params.getBoolean(EXTRA_DISABLE_MEDIA_SELECTION,
                    false);
            sSaveToGallery = params.getBoolean(EXTRA_SAVE_TO_GALLERY, true);
            sSaveFlash = params.getBoolean(EXTRA_SAVE_FLASH, false);
            // Only ON and OFF change sFlashMode. AUTO or any other value leaves the current mode,
            // which shutdown resets to AUTO unless EXTRA_SAVE_FLASH was set.
            int flashOption = params.getInt(EXTRA_DEFAULT_FLASH, FLASH_EXTRA_AUTO);
            if (flashOption == FLASH_EXTRA_ON) {
                sFlashMode = FlashMode.FLASH_ON;
            } else if (flashOption == FLASH_EXTRA_OFF) {
                sFlashMode = FlashMode.FLASH_OFF;
            }
            sAccuracyThreshold = params.getInt(EXTRA_ACCURACY_THRESHOLD_METERS,
                    DEFAULT_ACCURACY_THRESHOLD_METERS);
            sDefaultVideoLengthMax = params.getInt(EXTRA_VIDEO_LENGTH_MAX,
                    DEFAULT_VIDEO_LENGTH_MAX_SECONDS);
            sBrandColor = params.getInt(EXTRA_BRAND_COLOR, getResources().getColor(R.color.colorDefaultBlue));
            sAllowDisabledCapture = params.getBoolean(EXTRA_ALLOW_DISABLED_CAPTURE, false);
            // A missing extra defaults to VISION. An unknown value leaves mSdkMode as it was.
            int sdkModeInt = params.getInt(EXTRA_SDK_MODE, SDK_MODE_VISION);
            switch (sdkModeInt){
                case SDK_MODE_STANDARD:
                    mSdkMode = SDK_MODE_STANDARD;
                    break;
                case SDK_MODE_VISION:
                    mSdkMode = SDK_MODE_VISION;
                    break;
                default:
            }
        }
        // The layout is built only when all five permissions are already held. Otherwise
        // onRequestPermissionsResult builds it after the user answers.
        if(!hasAllPermissionsGranted()) {
            requestPermissions();
        }else{
            initUiAfterPermissions();
        }
        // Seeds the comparison value before any accelerometer reading arrives.
        mLastDisplayRot = getDisplayOrientation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates need the permissions. On a first launch this is skipped, and
        // onRequestPermissionsResult starts the updates instead.
        if (hasAllPermissionsGranted()) {
            startLocationServices();
        }
        // Registered here and unregistered in onPause, so orientation tracking runs only while the
        // activity is in the foreground.
        if(isAccelerometerSupported()) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is nulled so that startLocationServices builds a fresh one when the
        // activity resumes.
        if (mLocMgr != null && mLocListener != null && hasAllPermissionsGranted()) {
            mLocMgr.removeUpdates(mLocListener);
            mLocListener = null;
        }
        // Releases the shared sound-effect player so it does not outlive the foreground session.
        if(sMediaPlayer != null) {
            sMediaPlayer.release();
            sMediaPlayer = null;
        }
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mNetworkReceiver);
    }

    @Override
    public void onBackPressed() {
        // shutdown sets the result with the captured media before super finishes the activity.
        shutdown();
        super.onBackPressed();
    }

    @Override
    public void onIntegrityCheckComplete(boolean integrityPass, boolean hasSuperSU) {
        // The stored result feeds passedIntegrityChecks, and the UI refresh re-evaluates the whole
        // gate with it.
        sIntegrityPassed = integrityPass;
        Log.e(TAG, "onIntegrityCheckComplete: " + sIntegrityPassed);
        updateRalvevexEnabledUi();
    }

    @Override
    public void onIntegrityCheckFailed(String msg) {
        Log.e(TAG, "onIntegrityCheckFailed: " + msg);
        // A failed check counts as not passing, so Ralvevex stays disabled unless the server
        // allowed rooted uploads.
        sIntegrityPassed = false;
        updateRalvevexEnabledUi();
    }

    @Override
    public void onFlashSelection(int selection) {
        // Selections are ignored when PreviewFragment reports no flash.
        if (isFlashSupported()) {
            findViewById(R.id.flash_menu_container).setVisibility(View.INVISIBLE);
            findViewById(R.id.top_ui_container).setVisibility(View.VISIBLE);
            // The menu's index order differs from EXTRA_DEFAULT_FLASH: here index 1 means OFF and
            // index 2 means ON, while extra value 1 means ON.
            switch (selection) {
                case 0:
                    sFlashMode = FlashMode.FLASH_AUTO;
                    break;
                case 1:
                    sFlashMode = FlashMode.FLASH_OFF;
                    break;
                case 2:
                    sFlashMode = FlashMode.FLASH_ON;
                    break;
                default:
            }
            updateFlashUiFromMode();
            // The running preview must pick up the new mode. The camera preview restarts, and the
            // video fragment refreshes its flash. A fragment whose type does not match sMediaMode
            // is left alone.
            Fragment frag = getFragmentManager().findFragmentByTag(getString(R.string.fragment_tag));
            if (frag != null) {
                try {
                    if (sMediaMode == MediaMode.CAMERA && frag instanceof CameraFragment) {
                        ((CameraFragment) frag).restartPreview();
                    } else if (sMediaMode == MediaMode.VIDEO && frag instanceof VideoFragment) {
                        ((VideoFragment) frag).updateFlashPreview();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Indicates whether the Android device's accelerometer is supported.
     *
     * @return true if the accelerometer is supported, otherwise false.
     */
    public boolean isAccelerometerSupported() {
        // Supported when a sensor manager exists and lists at least one accelerometer.
        return !(mSensorManager == null || mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() <= 0);
    }

    /**
     * Indicates whether flash is supported on the Android device with an enabled camera.
     *
     * @return true if flash is supported, otherwise false.
     */
    public boolean isFlashSupported() {
        return PreviewFragment.sFlashSupported;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // All preview fragments share the single tag set by switchContent, so this lookup finds
        // whichever fragment is current.
        Fragment frag = getFragmentManager().findFragmentByTag(getString(R.string.fragment_tag));
        // The gallery, next and close buttons all end through shutdown, which returns the captured
        // paths to the caller.
        if (id == R.id.gallery_button) {
            mMixWrapper.trackSingleEvent("open_gallery");
            shutdown();
        } else if (id == R.id.next_btn) {
            try {
                mMixWrapper.trackEnabledEvent("camera_next", isRalvevexEnabled(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            shutdown();
        } else if (id == R.id.close_btn) {
            shutdown();
        } else if (id == R.id.ic_change_mode) {
            changeFragmentFromMediaMode(true);
        } else if(id == R.id.button_flash_vision || id == R.id.button_flash){
            showFlashMenu();
        } else if (id == R.id.button_frontfacing) {
            // getJpegOrientation and isFrontFacing read this static flag, so it is flipped before
            // the camera is reopened. The cast below assumes the tagged fragment matches
            // sMediaMode.
            sFrontFacing = !sFrontFacing;
            v.setRotation(sFrontFacing ? 90f : 0f);
            switch (sMediaMode) {
                case CAMERA: {
                    CameraFragment camFrag = (CameraFragment) frag;
                    camFrag.closeCamera();
                    camFrag.reopenCamera();
                } break;
                case VIDEO: {
                    VideoFragment videoFrag = (VideoFragment) frag;
                    videoFrag.closeCamera();
                    videoFrag.reopenCamera();
                } break;
                default:
                    break;
            }
        } else if (id == R.id.toggle_bullet_container) {
            changeFragmentFromMediaMode(true);
        } else if (id == R.id.dropdownMenuParent) {
            // Lets the user open the verification notification on demand, for example to see which
            // condition is failing.
            if (mVerifNotif != null) {
                mVerifNotif.toggleVisibility(true, true);
            }
        }
    }

    /**
     * Both branches toggle the notification. The net effect is that it is shown while Ralvevex is
     * disabled and hidden once it becomes enabled.
     */
    private synchronized void checkForToggleNotification() {
        if(!isRalvevexEnabled(this) && !isFinishing() && mVerifNotif != null && !mVerifNotif.isShowing()) {
            mVerifNotif.toggleVisibility(true, false);
        }else if(mVerifNotif != null && mVerifNotif.isShowing() && isRalvevexEnabled(this)){
            mVerifNotif.toggleVisibility(true, false);
        }
    }

    private void startLocationServices() {
        try {
            // Updates are requested only on devices that offer both GPS and network providers.
            // Elsewhere no fix ever arrives, so sLocationEnabled stays false and Ralvevex stays
            // disabled.
            if (mLocMgr != null && hasAllPermissionsGranted()
                    && mLocMgr.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    && mLocMgr.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                // A listener from an earlier call (the permission answer, then onResume) is
                // removed before it is replaced.
                if (mLocListener != null) {
                    mLocMgr.removeUpdates(mLocListener);
                }
                mLocListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Stale fixes are dropped. Location time is wall-clock milliseconds, so a
                        // fix stamped 6000 ms ago fails the 5000 ms limit and is ignored.
                        if (System.currentTimeMillis() - location.getTime() < LOCATION_AGE_LIMIT_MS) {
                            updateLocationAndUi(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        // Turning a provider on or off changes locationServicesEnabled, so the UI
                        // is re-evaluated without waiting for the next fix.
                        updateRalvevexEnabledUi();
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        updateRalvevexEnabledUi();
                    }
                };
                // Both providers feed the same listener every 1000 ms with no minimum distance, so
                // the most recent fresh fix from either one sets the shared location state.
                mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, ACCURACY_INTERVAL_GPS,
                        0, mLocListener);
                mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ACCURACY_INTERVAL_GPS,
                        0, mLocListener);
            }
        }catch(SecurityException e){
            Log.e(TAG, "Encountered a security exception or general error when performing location work");
        }
    }

    private static boolean locationServicesEnabled(Context context) {
        // Either provider being enabled counts. A missing manager or any exception is treated as
        // disabled.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (lm == null) {
                return false;
            }
            return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isDeveloperModeEnabled(Context context) {
        // Reads the global developer-options switch, treating a missing setting as off (0).
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0) == 1;
    }

    private void showFlashMenu() {
        if (isFlashSupported()) {
            findViewById(R.id.flash_menu_container).setVisibility(View.VISIBLE);
            findViewById(R.id.top_ui_container).setVisibility(View.INVISIBLE);
            // The notification is hidden so it does not overlap the flash menu. onFlashSelection
            // restores the top UI but does not reopen the notification.
            if (mVerifNotif.isShowing()) {
                mVerifNotif.toggleVisibility(false, false);
            }
        } else {
            Toast.makeText(this, ERROR_FLASH_SUPPORT, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateLocationAndUi(Location location) {
        // The values are reset before the checks, so a null fix or one with accuracy of 0 or less
        // leaves latitude and longitude at -1 and accuracy at 0, which fails the sAccuracy > 0
        // test.
        sLat = -1;
        sLong = -1;
        sAccuracy = 0;
        if(location != null && location.getAccuracy() > 0) {
            sLat = location.getLatitude();
            sLong = location.getLongitude();
            // The accuracy is truncated to whole meters. For example, 42.7 m becomes 42, which
            // passes a 300 m threshold. A fix at 350 m fails that threshold and is reported below.
            sAccuracy = (int) location.getAccuracy();
            sLocMocked = location.isFromMockProvider();
        }
        // Enabled only when accuracy lies in (0, threshold], a provider is enabled and the fix is
        // not mocked.
        sLocationEnabled = sAccuracy <= sAccuracyThreshold && sAccuracy > 0
                && locationServicesEnabled(this) && !sLocMocked;
        if(!sLocationEnabled){
            // Every rejected fix sends an analytics event with the accuracy, provider state and
            // mock flag, so the cause of a disabled state can be traced.
            try {
                mMixWrapper.trackLocationProblem(sAccuracy, locationServicesEnabled(this), sLocMocked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sLastKnownLocation = location;
        updateRalvevexEnabledUi();
    }

    /**
     * Called after capturing/selecting media if not using Lollipop+
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Reached after the system capture app used on the pre-Lollipop path returns. Its result
        // code and intent are forwarded unchanged as this activity's result, and the activity then
        // finishes.
        super.onActivityResult(requestCode, resultCode, returnIntent);
        setResult(resultCode, returnIntent);
        finishUsingApiLevel(new WeakReference<AppCompatActivity>(this));
    }

    /**
     * Posted to the UI thread so it can be called from callbacks on other threads. On Lollipop and
     * above finishAfterTransition lets any exit transition run, and older versions use a plain
     * finish.
     */
    private void finishUsingApiLevel(final WeakReference<AppCompatActivity> curActivity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onOrAboveLollipop()) {
                    ActivityCompat.finishAfterTransition(curActivity.get());
                } else {
                    finish();
                }
            }
        });
    }

    private void showMissingPermissionError() {
        // A denial of any permission ends the session with a toast. No result is set here.
        Toast.makeText(this, R.string.permission_message, Toast.LENGTH_SHORT).show();
        finishUsingApiLevel(new WeakReference<AppCompatActivity>(this));
    }

    private boolean onOrAboveLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void initUiAfterPermissions() {
        if (onOrAboveLollipop()) {
            // The methods that call findViewById on this layout's ids, such as
            // updateFlashUiFromMode, onFlashSelection and setVideoEnabled, depend on this call
            // having run first.
            setContentView(R.layout.activity_true_pic);
            mVerifNotif =
                    new VerificationNotification(this, mSdkMode);
            mVerifNotif.setBrandColor(sBrandColor);
            mFlashMenu = new FlashMenu(this, this);
            final RelativeLayout notifUi =
                    findViewById(R.id.notification_container);
            // One-shot listener: after the first layout pass it removes itself, then sets the
            // notification and the capture controls once the views have been measured.
            notifUi.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            notifUi.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            checkForToggleNotification();
                            setCameraUiEnabled(isRalvevexEnabled(getApplicationContext()) || sAllowDisabledCapture);
                        }
                    });
            mVerificationStatusText = findViewById(R.id.text_verification_status);
            mFlashBtn = findViewById(R.id.button_flash_vision);
            mFocusTapIcon = findViewById(R.id.tap_focus_icon);
            findViewById(R.id.gallery_button).setOnClickListener(this);
            findViewById(R.id.toggle_bullet_container).setOnClickListener(this);
            findViewById(R.id.dropdownMenuParent).setOnClickListener(this);
            // These ids are wired to onClick below and also rotated by
            // updateUiOrientationIfChanged. Views missing from the layout are skipped.
            mButtonIds = new int[] {
                    R.id.button_flash_vision,
                    R.id.button_frontfacing,
                    R.id.galleryContainer,
                    R.id.ic_change_mode,
                    R.id.close_btn,
                    R.id.button_flash,
            };
            for (int id : mButtonIds) {
                View v = findViewById(id);
                if (v != null) {
                    v.setOnClickListener(this);
                }
            }
            updateFlashUiFromMode();
            refreshGalleryThumbnail();
            // Fades the focus icon's alpha from 1 to 0 over 500 ms. Each frame's alpha is posted
            // to the UI thread.
            mFocusIconAnim = ValueAnimator.ofFloat(1, 0).setDuration(500);
            mFocusIconAnim.setInterpolator(new DecelerateInterpolator());
            mFocusIconAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            float val = (float) valueAnimator.getAnimatedValue();
                            mFocusTapIcon.setAlpha(val);
                        }
                    });
                }
            });
            // When flash persistence is on, the saved preference overrides EXTRA_DEFAULT_FLASH.
            // Any stored value other than 0 or 1 maps to OFF.
            if (sSaveFlash) {
                PreferenceHelper prefs = new PreferenceHelper(this);
                int flashModePref = prefs.getFlashModePreference();
                if (flashModePref == FLASH_EXTRA_AUTO) {
                    sFlashMode = FlashMode.FLASH_AUTO;
                } else if (flashModePref == FLASH_EXTRA_ON) {
                    sFlashMode = FlashMode.FLASH_ON;
                } else {
                    sFlashMode = FlashMode.FLASH_OFF;
                }
                updateFlashUiFromMode();
            }
            // The camera facing is reset to the configured default every time the UI is built,
            // unlike the flash mode, which may persist.
            sFrontFacing = sFrontFacingDefault;
            if(sDisableMediaSelection){
                setVideoEnabled(false);
            }

            // VISION shows the next button and the vision flash button, and STANDARD shows the
            // close button and the regular flash button. Any other mode value leaves the layout's
            // defaults.
            switch (mSdkMode){
                case SDK_MODE_STANDARD:
                    findViewById(R.id.button_flash_vision).setVisibility(View.GONE);
                    findViewById(R.id.next_btn).setVisibility(View.GONE);
                    findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_flash).setVisibility(View.VISIBLE);
                    break;
                case SDK_MODE_VISION:
                    findViewById(R.id.button_flash_vision).setVisibility(View.VISIBLE);
                    findViewById(R.id.next_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.close_btn).setVisibility(View.GONE);
                    findViewById(R.id.button_flash).setVisibility(View.GONE);
                    break;
            }

            if(sDisableCamSelect) {
                findViewById(R.id.button_frontfacing).setVisibility(View.INVISIBLE);
            }

            // Chooses VIDEO before the first fragment is created.
            // changeFragmentFromMediaMode(false) then shows the current mode without toggling it.
            if (sVideoDefaultMode) {
                sMediaMode = MediaMode.VIDEO;
            }
            changeFragmentFromMediaMode(false);
            // Configuration is fetched only in VISION mode, and its result arrives through
            // onConfigureComplete or onConfigureFailed.
            if(mSdkMode == SDK_MODE_VISION) {
                (new ConfigureTask(this)).execute();
            }
            // The integrity result arrives later through onIntegrityCheckComplete or
            // onIntegrityCheckFailed, each of which refreshes the enabled state.
            mDeviceIntegrity.checkDeviceIntegrity();
        } else {
            Toast.makeText(this, "Ralvevex SDK runs on Lollipop and above, using default camera app",
                    Toast.LENGTH_SHORT).show();
            // Below Lollipop the camera UI is never built. The system camera app is launched
            // instead, in video mode when sVideoDefaultMode is set.
            dispatchCaptureMediaIntent();
        }
    }

    private void refreshGalleryThumbnail() {
        ImageView gallerybtn = findViewById(R.id.gallery_button);
        if (gallerybtn != null) {
            // The thumbnail comes from the app-specific Ralvevex folder, using the last entry in
            // its file listing.
            File ralvevexDir = getRalvevexDirectory(this, true);
            File[] files = ralvevexDir.listFiles();
            if (ralvevexDir.exists() && files != null && files.length > 0) {
                updateGalleryBitmapFromFile(files[files.length - 1]);
            }
        }
    }

    /**
     * Converts dp (density-independent pixel) units to pixel units.
     *
     * @param context {@link Context} of which to obtain display metrics
     * @param dp   the desired value in dp to be converted
     *
     * @return the number of pixels
     */
    public static float dpToPx(Context context, float dp) {
        // For example, 6 dp on a display with density 2.0 gives 12 px.
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Returns the SDK access token
     *
     * @return the access token if properly initialized, otherwise null (see {@link #isInit()})
     */
    public static String getToken() {
        // In STANDARD mode this can be null even though isInit returns true.
        return sAccessToken;
    }

    void updateGalleryBitmapFromFile(File file) {
        // Decoding runs in GalleryThumbnailLoader off the main thread, and the view is held only
        // weakly while that runs.
        ImageView gallerybtn = findViewById(R.id.gallery_button);
        (new GalleryThumbnailLoader(file, gallerybtn)).execute();
    }

    private void dispatchCaptureMediaIntent() {
        // The request code is chosen together with the action, but onActivityResult handles both
        // codes the same way.
        Intent captureIntent = new Intent(sVideoDefaultMode ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app handles the intent, nothing is started and the activity is not finished here.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(captureIntent, sVideoDefaultMode ? REQUEST_VIDEO_CAPTURE : REQUEST_IMAGE_CAPTURE);
        }
    }

    private void updateFlashUiFromMode() {
        // The mode is encoded as a pair of view flags: AUTO clears both, ON sets activated, and
        // OFF sets selected.
        switch (sFlashMode) {
            case FLASH_AUTO:
                mFlashBtn.setActivated(false);
                mFlashBtn.setSelected(false);
                break;
            case FLASH_ON:
                mFlashBtn.setActivated(true);
                mFlashBtn.setSelected(false);
                break;
            case FLASH_OFF:
                mFlashBtn.setSelected(true);
                mFlashBtn.setActivated(false);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSIONS) {
            // Empty arrays arrive when the request is interrupted. Then neither the error nor the
            // UI setup runs, and the layout is not built.
            if (permissions.length > 0 && grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        showMissingPermissionError();
                        return;
                    }
                }
                initUiAfterPermissions();
                // onResume ran before the grant and skipped location, so updates are started here.
                startLocationServices();
            }
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
        int type = sensorEvent.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied because the framework may reuse the SensorEvent and its array
            // after this callback returns.
            sAccelerometerReading[0] = sensorEvent.values[0];
            sAccelerometerReading[1] = sensorEvent.values[1];
            sAccelerometerReading[2] = sensorEvent.values[2];
            updateUiOrientationIfChanged();
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, int accuracy) {
    }

    private static String generateTimestamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale. The day-month-year
        // hours:minutes:seconds.millis pattern becomes the media file name.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
        return sdf.format(new Date());
    }

    void requestPermissions() {
        // The rationale is checked only for CAMERA. If the dialog is shown, its OK button issues
        // the same request.
        if (shouldShowRationale()) {
            PermissionConfirmationDialog.newInstance().show(getFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(this, CAMERA_AND_VIDEO_PERMISSIONS,
                    REQUEST_CAMERA_PERMISSIONS);
        }
    }

    boolean hasAllPermissionsGranted() {
        // Returns false at the first permission not granted.
        for (String permission : CAMERA_AND_VIDEO_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean shouldShowRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA);
    }

    public static boolean isRalvevexEnabled(Context context) {
        // Every condition must hold: a fresh, accurate, unmocked fix; an enabled provider; a
        // network connection; developer options off in RELEASE; initialization; and a passed
        // integrity check or allowed rooted uploads. For example, an accurate fix and a connection
        // with developer options on still give false.
        return sLocationEnabled && locationServicesEnabled(context)
                && sNetworkEnabled && (sBuildMode == BuildMode.DEBUG || !isDeveloperModeEnabled(context))
                && isInit() && passedIntegrityChecks();
    }

    private static boolean passedIntegrityChecks(){
        // The server's allowRooted flag bypasses the device integrity result.
        return sIntegrityPassed || sAllowRootedUploads;
    }

    private void updateRalvevexEnabledUi() {
        if (mVerifNotif != null) {
            // Each sub-condition is passed separately so the notification can show which one
            // failed. The developer-options flag counts only in RELEASE mode.
            mVerifNotif.updateVerificationStateAndUi(
                    isRalvevexEnabled(this), sAccuracy <= sAccuracyThreshold
                            && sAccuracy > 0, locationServicesEnabled(this)
                    , sNetworkEnabled, sLocMocked, sBuildMode == BuildMode.RELEASE
                            && isDeveloperModeEnabled(this), isInit(), passedIntegrityChecks());
        }
        if (mVerificationStatusText != null) {
            if(mSdkMode == SDK_MODE_VISION) {
                // The two modes use different image sets for the same enabled or disabled state.
                mVerificationStatusText.setImageResource(
                        isRalvevexEnabled(this) ? R.drawable.camera_enabled : R.drawable.camera_disabled
                );
            }else{
                mVerificationStatusText.setImageResource(
                        isRalvevexEnabled(this) ? R.drawable.verification_enabled : R.drawable.verification_disabled
                );
            }
        }
        // Capture is allowed either when Ralvevex is enabled or when the host app opted out
        // through EXTRA_ALLOW_DISABLED_CAPTURE.
        setCameraUiEnabled(isRalvevexEnabled(this) || sAllowDisabledCapture);
        checkForToggleNotification();
    }

    private void setVideoEnabled(boolean enabled) {
        if (!enabled) {
            // GONE removes the mode icon from the layout, while INVISIBLE keeps the bullet row's
            // space so the surrounding layout does not shift.
            findViewById(R.id.ic_change_mode).setVisibility(View.GONE);
            findViewById(R.id.toggle_bullet_container).setVisibility(View.INVISIBLE);
            return;
        }
        findViewById(R.id.ic_change_mode).setVisibility(View.VISIBLE);
        findViewById(R.id.toggle_bullet_container).setVisibility(View.VISIBLE);
    }

    private void setCameraUiEnabled(boolean enableCamera) {
        Fragment frag = getFragmentManager().findFragmentByTag(
                getString(R.string.fragment_tag));
        if ((frag != null) && (frag.isVisible())) {
            // The capture button is toggled only on a visible PreviewFragment. The one-shot layout
            // listener in initUiAfterPermissions applies the same state after the first layout
            // pass.
            if (frag instanceof PreviewFragment) {
                ((PreviewFragment) frag).enableCaptureButton(enableCamera);
            }
        }

        // The gallery and close views are not in this list, so they keep their listeners and the
        // user can leave through shutdown even while capture is disabled.
        int[] uiBtnResourceIds = new int[] {
                R.id.button_flash_vision, R.id.button_frontfacing, R.id.ic_change_mode, R.id.button_flash
        };
        for (int uiId : uiBtnResourceIds) {
            try {
                View uiView = findViewById(uiId);
                if(uiView != null) {
                    // Removing the listener makes taps do nothing. Re-enabling attaches this
                    // activity as the listener again.
                    uiView.setOnClickListener(enableCamera ? this : null);
                    uiView.setAlpha(enableCamera ? ALPHA_ENABLED : ALPHA_DISABLED);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void changeFragmentFromMediaMode(boolean requestChange) {
        if (requestChange) {
            // requestChange true flips between CAMERA and VIDEO. False only rebuilds the fragment
            // for the current mode.
            sMediaMode = (sMediaMode == MediaMode.CAMERA ?
                    MediaMode.VIDEO : MediaMode.CAMERA);
        }
        Fragment frag = (sMediaMode == MediaMode.CAMERA) ? new CameraFragment() : new VideoFragment();
        switchContent(frag);
        ImageView changeMode = findViewById(R.id.ic_change_mode);
        // The mode icon shows the mode a tap would switch to, and the two bullets mark the active
        // mode.
        changeMode.setImageResource((sMediaMode == MediaMode.CAMERA) ? R.drawable.media_selector_video :
            R.drawable.media_selector_camera);
        ImageView cameraToggle = findViewById(R.id.camera_toggle_bullet);
        ImageView videoToggle = findViewById(R.id.video_toggle_bullet);
        cameraToggle.setImageResource((sMediaMode == MediaMode.CAMERA ? R.drawable.active : R.drawable.inactive));
        videoToggle.setImageResource((sMediaMode == MediaMode.CAMERA ? R.drawable.inactive : R.drawable.active));
    }

    private void popAllFragments() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops the entire back stack.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void switchContent(Fragment fragment) {
        popAllFragments();
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        String tag = getString(R.string.fragment_tag);
        // replace uses the shared tag so findFragmentByTag locates the preview. The transaction is
        // not added to the back stack.
        trans.replace(R.id.fragment_container, fragment, tag);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.commit();
    }

    private void updateUiOrientationIfChanged() {
        // Maps the Surface constant to degrees. ROTATION_270 becomes -90 so that the buttons turn
        // 90 degrees back from 0 rather than 270 degrees forward.
        int displayOrientation = getDisplayOrientation();
        int cameraOrientation = 0;
        switch (displayOrientation) {
            case Surface.ROTATION_0:
                cameraOrientation = 0;
                break;
            case Surface.ROTATION_90:
                cameraOrientation = 90;
                break;
            case Surface.ROTATION_180:
                cameraOrientation = 180;
                break;
            case Surface.ROTATION_270:
                cameraOrientation = -90;
                break;
        }
        // mLastDisplayRot is updated only once the buttons exist, so rotations before the UI is
        // built are not recorded.
        if (cameraOrientation != mLastDisplayRot) {
            if (mButtonIds != null && mButtonIds.length > 0) {
                for (int id : mButtonIds) {
                    updateUiOrientationAnimation(findViewById(id), cameraOrientation);
                }
                mLastDisplayRot = cameraOrientation;
            }
        }
    }

    private void updateUiOrientationAnimation(final View animView, int newValue) {
        if (animView == null) {
            return;
        }
        // Starting from the view's current rotation lets an interrupted animation continue
        // smoothly. No duration is set, so ValueAnimator's default is used.
        ValueAnimator rotAnim = ValueAnimator.ofFloat(animView.getRotation(), newValue);
        rotAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                float val = (float) rotAnim.getAnimatedValue();
                animView.setRotation(val);
            }
        });
        rotAnim.setInterpolator(new DecelerateInterpolator());
        rotAnim.start();
    }

    void shutdown() {
        popAllFragments();
        Intent intent = new Intent();
        // The captured paths go back under EXTRA_CAPTURED_MEDIA with RESULT_OK, even when the list
        // is empty.
        intent.putStringArrayListExtra(EXTRA_CAPTURED_MEDIA, sCapturedMedia);
        setResult(Activity.RESULT_OK, intent);
        // The mode is reset so the next launch starts in camera mode unless EXTRA_VIDEO_DEFAULT
        // asks otherwise.
        sMediaMode = MediaMode.CAMERA;
        PreferenceHelper prefs = new PreferenceHelper(this);
        // The flash mode is always written as its ordinal but read back only when sSaveFlash is
        // set. Without persistence the in-memory mode drops to AUTO, so the next launch starts
        // from AUTO or from the extra.
        prefs.writeFlashModePreference(sFlashMode.ordinal());
        if (!sSaveFlash) {
            sFlashMode = FlashMode.FLASH_AUTO;
        }
        finishUsingApiLevel(new WeakReference<AppCompatActivity>(this));
        System.gc();
    }

    void showTapToFocusIcon(float x, float y) {
        if (mFocusTapIcon != null) {
            // Centers the icon on the tap point. For example, a 96 px icon tapped at (500, 800) is
            // placed at (452, 752).
            mFocusTapIcon.setX(x - (mFocusTapIcon.getWidth() / 2f));
            mFocusTapIcon.setY(y - (mFocusTapIcon.getHeight() / 2f));
            mFocusTapIcon.setVisibility(View.VISIBLE);
            mFocusTapIcon.setAlpha(1.0f);
        }
    }

    void clearTapToFocusIcon() {
        if (mFocusTapIcon != null) {
            mFocusTapIcon.setVisibility(View.INVISIBLE);
            mFocusTapIcon.setAlpha(0.0f);
        }
    }

    void startTapToFocusAnim() {
        if (mFocusIconAnim != null) {
            // The fade starts from alpha 1 each time, matching the alpha that showTapToFocusIcon
            // sets.
            mFocusIconAnim.start();
        }
    }

    static int getMaxVideoLength() {
        // Seconds: 30 by default, or the value from EXTRA_VIDEO_LENGTH_MAX.
        return sDefaultVideoLengthMax;
    }

    static int getDisplayOrientation() {
        int orientation;
        // Classifies by which axis carries most of gravity, using ±5 bands. For example, x 0.2 and
        // y 9.8 give ROTATION_0, and x 9.7 and y 0.3 give ROTATION_90. Flat or ambiguous readings,
        // including the initial all-zero array, fall back to ROTATION_0.
        if(sAccelerometerReading[0] < 5f && sAccelerometerReading[0] > -5f
                && sAccelerometerReading[1] > 5f) {
            orientation = Surface.ROTATION_0;
        } else if(sAccelerometerReading[0] < -5f && sAccelerometerReading[1] < 5f
                && sAccelerometerReading[1] > -5f) {
            orientation = Surface.ROTATION_270;
        } else if(sAccelerometerReading[0] < 5f && sAccelerometerReading[0] > -5f
                && sAccelerometerReading[1] < -5f) {
            orientation = Surface.ROTATION_180;
        } else if(sAccelerometerReading[0] > 5f && sAccelerometerReading[1] < 5f
                && sAccelerometerReading[1] > -5f) {
            orientation = Surface.ROTATION_90;
        } else {
            orientation = Surface.ROTATION_0;
        }
        return orientation;
    }

    static Location getLastKnownLocation() {
        return sLastKnownLocation;
    }

    static int getJpegOrientation(int cameraOrientation) {
        // Surface rotations are 0 to 3, so multiplying by 90 gives degrees. Back camera example:
        // sensor 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0. Front camera example: sensor
        // 270 at ROTATION_90 gives (270 + 90) % 360 = 0. Adding 360 keeps the back result
        // non-negative, so 0 - 270 becomes 90.
        int displayOrientation = getDisplayOrientation();
        if (sFrontFacing) {
            return (cameraOrientation + (displayOrientation * 90)) % 360;
        }
        return (cameraOrientation - (displayOrientation * 90) + 360) % 360;
    }

    static File createNewMediaFile(Context context, String ext, boolean saveToAppDir) {
        // Uses public DCIM by default and switches to the app-specific DCIM folder when asked and
        // a context is given.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        if (saveToAppDir && context != null) {
            storageDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        }
        File ralveVexDir = new File(storageDir, STORAGE_FOLDER_NAME);
        if (!ralveVexDir.exists()) {
            boolean dirsCreated = ralveVexDir.mkdirs();
            if(!dirsCreated){
                return storageDir;
            }
        }
        // File names come from the millisecond timestamp, so names are distinct only per
        // millisecond.
        File mediaFile = new File(ralveVexDir, generateTimestamp() + ext);
        return mediaFile;
    }

    static void addCapturedMedia(String mediaPath) {
        // Paths accumulate here until shutdown returns them as the activity result.
        sCapturedMedia.add(mediaPath);
    }

    static void playSoundEffect(Context context, int resId) {
        try {
            // Each call releases the previous player before replacing it. onPause releases the
            // current one.
            if (sMediaPlayer != null) {
                sMediaPlayer.release();
            }
            sMediaPlayer = MediaPlayer.create(context, resId);
            sMediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    static boolean squareOutputEnabled() {
        return sSquare;
    }

    static boolean isFrontFacing() {
        return sFrontFacing;
    }

    static FlashMode getFlashMode() {
        return sFlashMode;
    }

    static MediaMode getCurrentMode() {
        return sMediaMode;
    }

    static boolean shouldSaveToGallery() {
        return sSaveToGallery;
    }

    static void scanMediaToGallery(String mediaPath, Context context) {
        // A null or empty path, or a missing context, makes this a no-op. The scanner callbacks
        // are empty, so the scan is fire-and-forget.
        if (mediaPath != null && !mediaPath.isEmpty() && context != null) {
            MediaScannerConnection.scanFile(context, new String[]{mediaPath}, null,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                        }
                        public void onScanCompleted(String path, Uri uri) {
                        }
            });
        }
    }

    /**
     * Does nothing unless the activity is a RalvevexSdk. The view work is posted to the UI thread.
     */
    static void enableNextButton(Activity activity, int colorInt) {
        if (activity instanceof RalvevexSdk) {
            final RalvevexSdk curSdk = ((RalvevexSdk) activity);
            // The view is looked up on the caller's thread and changed on the UI thread. A later
            // tap then reaches onClick's next_btn branch, which tracks the event and shuts down.
            final ImageView nextButton = activity.findViewById(R.id.next_btn);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nextButton != null) {
                        nextButton.setBackgroundColor(colorInt);
                        nextButton.setOnClickListener(curSdk);
                    }
                }
            });
        }
    }

    /**
     * Queues a file for upload to the Ralvevex backend service when Ralvevex is enabled; otherwise only records a
     * gallery entry for it
     *
     * @param context {@link Context} in use
     * @param file    File to upload
     * @param fileType the type of media file
     */
    static void uploadMediaFile(Context context, File file, UploadManager.UploadFileType fileType) {
        // A missing context or file is skipped silently, with no gallery entry written.
        if (context == null || file == null || !file.exists()) {
            return;
        }
        // The gate is checked at upload time, so the state when this method is called decides
        // between queuing and a local-only entry.
        if (isRalvevexEnabled(context)) {
            // One timestamp is used for the pending gallery entry, systimestamp and
            // paramGpsTimestamp alike.
            String timestamp = String.valueOf(System.currentTimeMillis());
            UploadService.writeGalleryEntry(context, file, timestamp, GalleryUploadStatusType.Pending, "", "Upload pending");
            Intent serviceIntent = new Intent(context, UploadService.class);
            serviceIntent.putExtra("pathparam", file.getAbsolutePath());
            // The extras capture the static user, location and token values as they are now. Later
            // location fixes do not change an already queued job.
            serviceIntent.putExtra("usernameparam", sUsername);
            serviceIntent.putExtra("useridparam", sUserId);
            serviceIntent.putExtra("paramfiletype", fileType);
            serviceIntent.putExtra("accuracyparam", sAccuracy);
            serviceIntent.putExtra("latparam", sLat);
            serviceIntent.putExtra("longparam", sLong);
            serviceIntent.putExtra("paramparams", sParams);
            serviceIntent.putExtra("systimestamp", timestamp);
            serviceIntent.putExtra("paramAccessToken", sAccessToken);
            serviceIntent.putExtra("paramApiKey", sApiKey);
            serviceIntent.putExtra("paramAppId", sAppId);
            serviceIntent.putExtra("paramUuid", sUniqueId);
            serviceIntent.putExtra("paramGpsTimestamp", timestamp);
            // The rooted flag is the inverse of the integrity result and is sent even when the
            // server allows rooted uploads.
            serviceIntent.putExtra("paramIsRooted", !sIntegrityPassed);
            UploadService.enqueueWork(context, serviceIntent);
        } else {
            // When Ralvevex is not enabled, the file is only recorded locally, with a null status
            // and the file's last-modified time.
            UploadService.writeGalleryEntry(context, file, String.valueOf(file.lastModified()), null, "", "");
        }
    }

    /**
     * <p>Upload media file V2 endpoint</p>
     * <p>This method uses a service to do the work. Custom parameters set with {@link #setParams(HashMap)} are
     * passed along with the upload</p>
     *
     * @param context the calling context
     * @param file the media file to upload
     * @param fileType the type of media file
     */
    static void uploadMediaFileV2(Context context, File file, UploadManagerV2.UploadFileType fileType) {
        if (context == null || file == null || !file.exists()) {
            return;
        }
        if (isRalvevexEnabled(context)) {
            // Same flow as uploadMediaFile but through UploadServiceV2. This job carries no access
            // token or unique ID and adds the mocked-location flag.
            String timestamp = String.valueOf(System.currentTimeMillis());
            UploadServiceV2.writeGalleryEntry(context, file, timestamp, GalleryUploadStatusType.Pending, "", "Upload pending");
            Intent serviceIntent = new Intent(context, UploadServiceV2.class);
            serviceIntent.putExtra("paramApiKey", sApiKey);
            serviceIntent.putExtra("paramAppid", sAppId);
            serviceIntent.putExtra("pathparam", file.getAbsolutePath());
            serviceIntent.putExtra("usernameparam", sUsername);
            serviceIntent.putExtra("useridparam", sUserId);
            serviceIntent.putExtra("paramfiletype", fileType);
            serviceIntent.putExtra("accuracyparam", sAccuracy);
            serviceIntent.putExtra("latparam", sLat);
            serviceIntent.putExtra("longparam", sLong);
            serviceIntent.putExtra("paramparams", sParams);
            serviceIntent.putExtra("paramRooted", !sIntegrityPassed);
            serviceIntent.putExtra("paramLocMocked", sLocMocked);
            serviceIntent.putExtra("systimestamp", timestamp);
            UploadServiceV2.enqueueWork(context, serviceIntent);
        } else {
            UploadServiceV2.writeGalleryEntry(context, file, String.valueOf(file.lastModified()), null, "", "");
        }
    }

    /**
     * Set custom parameters that are passed along with media uploads
     *
     * @param params a HashMap with key-value pairs of your choosing; null or empty maps are ignored
     */
    public static void setParams(HashMap<String, String> params) {
        // Stores the caller's map itself for later uploads. A null or empty argument leaves the
        // previous map in place.
        if(params != null && !params.isEmpty()) {
            sParams = params;
        }
    }

    /**
     * Holds the callback weakly so a pending configuration request does not keep a finished
     * activity alive. mCallback.get() returns null once the activity is collected.
     */
    private static class ConfigureTask extends SimpleTask {

        private WeakReference<UploadManager.ConfigureCallback> mCallback;

        ConfigureTask(UploadManager.ConfigureCallback callback) {
            mCallback = new WeakReference<>(callback);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The credentials and unique ID are read from the statics when the task runs, not when
            // it is created.
            UploadManager uploadManager= new UploadManager(sUniqueId, sApiKey, sAppId);
            uploadManager.uploadConfiguration(mCallback.get());
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private static class GalleryThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {

        private File mMedia;
        private int mWidth;
        private int mHeight;
        /**
         * Stays 0 unless the EXIF data names a 90, 180 or 270 degree rotation.
         */
        private int mImgRotation = 0;
        private WeakReference<ImageView> mGalleryview;

        GalleryThumbnailLoader(File file, ImageView galleryImgView) {
            mMedia = file;
            // 128 by 128 is the target size passed to the sampled bitmap decoder.
            mWidth = 128;
            mHeight = 128;
            mGalleryview = new WeakReference<>(galleryImgView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if ((mMedia != null) && (mMedia.exists())) {
                try {
                    ExifInterface exif = new ExifInterface(mMedia.getAbsolutePath());
                    // A missing tag makes Integer.valueOf(null) throw NumberFormatException, which
                    // the catch turns into rotation 0. Orientation values other than the three
                    // rotations also leave 0.
                    int orientation = Integer.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90){
                        mImgRotation = 90;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        mImgRotation = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        mImgRotation = 270;
                    }
                } catch (IOException | NumberFormatException e) {
                    mImgRotation = 0;
                }
                String lowerCaseFileName = mMedia.getName().toLowerCase();
                // The file type is chosen by substring on the lower-cased name, so "clip.MP4"
                // counts as video. Names with none of these extensions produce null and leave the
                // button unchanged.
                if (lowerCaseFileName.contains(".mp4")) {
                    return ThumbnailUtils.createVideoThumbnail(
                            mMedia.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                } else if (lowerCaseFileName.contains(".jpg") || lowerCaseFileName.contains(".jpeg") || lowerCaseFileName.contains(".png")) {
                    return TrueUtils.decodeSampledBitmapFromFilepath(
                            mMedia.getAbsolutePath(), mWidth, mHeight);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Nothing changes if the view has been collected or no bitmap was produced.
            if ((mGalleryview != null) && (mGalleryview.get() != null) && (bitmap != null)) {
                ImageView imgView = mGalleryview.get();
                // Corner radius of 6 dp, for example 18 px at density 3.0.
                int cornerRadius = (int) dpToPx(mGalleryview.get().getContext(), 6f);
                imgView.setImageDrawable(new RoundedDrawable(bitmap, 90f, cornerRadius));
                // The EXIF rotation is applied to the view rather than to the bitmap.
                imgView.setRotation(mImgRotation);
            }
        }
    }

    /**
     * Declared as an inner class so onReceive can call the owning activity's
     * updateRalvevexEnabledUi.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        /**
         * Seeds the network state at creation so isRalvevexEnabled has a value before the first
         * connectivity broadcast arrives.
         */
        public NetworkReceiver(Context context) {
            // Initialize value
            sNetworkEnabled = isNetworkEnabled(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on each connectivity broadcast registered in onCreate, then re-evaluates the
            // gate with the new value.
            sNetworkEnabled = isNetworkEnabled(context);
            updateRalvevexEnabledUi();
        }

        /*
            Returns true if there is a network connection, otherwise false
         */
        private boolean isNetworkEnabled(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            // No connectivity manager, no active network, or a network that is not yet connected
            // all give false.
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    public static class PermissionConfirmationDialog extends DialogFragment {
        /**
         * Shown by requestPermissions when the platform says a rationale for the camera permission
         * is needed.
         */
        public static PermissionConfirmationDialog newInstance() {
            return new PermissionConfirmationDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permission_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the same permissions and request code, so the answer reaches
                            // onRequestPermissionsResult as usual.
                            ActivityCompat.requestPermissions(getActivity(),
                                    CAMERA_AND_VIDEO_PERMISSIONS,
                                    REQUEST_CAMERA_PERMISSIONS);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel finishes the activity without calling shutdown or setting a
                            // result.
                            getActivity().finish();
                        }
                    })
                    .create();
        }
    }

    enum MediaMode {
        CAMERA,
        VIDEO
    }

    /**
     * The declaration order must stay AUTO, ON, OFF, because shutdown stores ordinal() and
     * initUiAfterPermissions decodes it with the FLASH_EXTRA constants.
     */
    enum FlashMode {
        FLASH_AUTO,
        FLASH_ON,
        FLASH_OFF
    }

    enum BuildMode {
        DEBUG,
        RELEASE
    }

    /**
     * Sort order specification types for {@link RalvevexSdk#getGallery(Context, GalleryMediaType, GalleryUploadStatusType, GalleryOrderType, boolean, RalvevexGalleryListener)}
     */
    public enum GalleryOrderType {
        NewestFirst,
        OldestFirst
    }

    /**
     * <p>Upload status specification types for {@link RalvevexSdk#getGallery(Context, GalleryMediaType, GalleryUploadStatusType, GalleryOrderType, boolean, RalvevexGalleryListener)}</p>
     * <p>Specifies the status of a media item's upload and verification process</p>
     */
    public enum GalleryUploadStatusType {
        Pending,
        Complete,
        Failed
    }

    /**
     * <p>Media type specification types for {@link RalvevexSdk#getGallery(Context, GalleryMediaType, GalleryUploadStatusType, GalleryOrderType, boolean, RalvevexGalleryListener)}</p>
     */
    public enum GalleryMediaType {
        Image,
        Video
    }

    /**
     * The callback interface for interacting with Ralvevex-verified gallery items
     */
    public interface RalvevexGalleryListener {
        void onGetCompleted(ArrayList<GalleryItem> filteredResults);
        void onDeleteCompleted(int numDeleted);
    }

    /**
     * Obtains the list of captured or selected media from Ralvevex Vision
     *
     * @param applicationContext the calling application Context
     * @param mediaType media type filter specification
     * @param statusType status type filter specification
     * @param sortByOrder sort Order specification
     * @param useUnfilteredGallery currently has no effect on the returned list
     * @param listener the specified listener to obtain the filtered results (calling method
     * must implement {@link RalvevexGalleryListener})
     */
    public static void getGallery(Context applicationContext, GalleryMediaType mediaType, GalleryUploadStatusType statusType, GalleryOrderType sortByOrder, boolean useUnfilteredGallery, RalvevexGalleryListener listener){
        // A null context or listener makes the call do nothing, and the listener is never called.
        if(applicationContext != null && listener != null){
            (new AsyncTask<Void, Void, ArrayList<GalleryItem>>(){
                @Override
                protected ArrayList<GalleryItem> doInBackground(Void... voids) {
                    SharedPreferences sharedPrefs = applicationContext.getSharedPreferences("GalleryPrefs",
                            Context.MODE_PRIVATE);
                    boolean shouldUseUnfilteredGallery;
                    if(sharedPrefs != null && sharedPrefs.getBoolean(PREF_KEY_GALLERY, false)){
                        shouldUseUnfilteredGallery = useUnfilteredGallery;
                    }else{
                        shouldUseUnfilteredGallery = false;
                    }
                    // The stored gallery is loaded and filtered off the main thread by the three
                    // filters.
                    ArrayList<GalleryItem> galleryContents = UploadService.getRalvevexGalleryList(applicationContext);
                    return UploadService.filterGallery(galleryContents, mediaType, statusType, sortByOrder);
                }

                @Override
                protected void onPostExecute(ArrayList<GalleryItem> galleryItems) {
                    super.onPostExecute(galleryItems);
                    // onPostExecute delivers the filtered list on the main thread.
                    listener.onGetCompleted(galleryItems);
                }
            }).execute();

        }
    }

    /**
     * Deletes the local, internally-stored gallery items for Ralvevex media matching the given filters
     *
     * @param applicationContext the calling application Context
     * @param statusType the upload status type filter specification
     * @param mediaFileFilter specifies the media file filter for the items to delete
     * @param listener the specified listener to obtain the number of deleted items (calling method must implement
     *                 {@link RalvevexGalleryListener})
     */
    public static void deleteGalleryItems(Context applicationContext, final GalleryUploadStatusType statusType, final String mediaFileFilter, RalvevexGalleryListener listener){
        if(applicationContext != null && listener != null){
            (new AsyncTask<Void, Void, Integer>(){
                @Override
                protected Integer doInBackground(Void... voids) {
                    // The count of removed entries is returned and passed to onDeleteCompleted on
                    // the main thread.
                    return UploadService.deleteGalleryByFilter(applicationContext, statusType, mediaFileFilter);
                }

                @Override
                protected void onPostExecute(Integer rowsDeleted) {
                    super.onPostExecute(rowsDeleted);
                    listener.onDeleteCompleted(rowsDeleted);
                }
            }).execute();

        }
    }

    /**
     * Clears all previously captured/selected media in the Ralvevex directory
     *
     * @param context the calling context
     */
    public static void clearAllPreviousCapturedMedia(Context context) {
        // Works only on the app-specific Ralvevex folder, never the public DCIM one.
        File ralvevexDir = RalvevexSdk.getRalvevexDirectory(context, true);
        File[] files = ralvevexDir.listFiles();
        // Only top-level files in the app-specific Ralvevex folder are removed. Failed deletes are
        // ignored.
        if (ralvevexDir.exists() && files != null && files.length > 0) {
            for (File file : files) {
                if(file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns a file object pointing to the Ralvevex Media directory on the user's device
     *
     * @param bSaveToAppDir if true, the content will be returned in the application-specific directory off of the
     *                      DCIM directory. If false, the public directory will be used (on emulated external
     *                      storage). The public path is: Environment.DIRECTORY_DCIM/Ralvevex/<filename>.
     * @return File pointing to the Ralvevex Media dir on the calling device, or its parent directory if it could
     *         not be created
     */
    public static File getRalvevexDirectory(Context context, boolean bSaveToAppDir) {
        // Uses public DCIM by default, and the app-specific DCIM folder when asked and a context
        // is given. The folder is created if it is missing.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        if (bSaveToAppDir && context != null) {
            storageDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        }
        File ralveVexDir = new File(storageDir, STORAGE_FOLDER_NAME);
        if (!ralveVexDir.exists()) {
            boolean dirsCreated = ralveVexDir.mkdirs();
            // If the Ralvevex folder cannot be created, the parent DCIM directory is returned
            // instead. Callers that list or delete its contents then act on that parent.
            if(!dirsCreated){
                return storageDir;
            }
        }
        return ralveVexDir;
    }

    /**
     * Get the SDK version
     *
     * @return a string containing the SDK version
     */
    public static String getSdkVersion(){
        return "2.0.8.8";
    }
}
