package com.ralvevex.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

/** Starts RalvevexSdk the way RalvevexCameraModule.show does. */
final class SdkLaunch {

    static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    };

    /** The module's extras, in the given SDK mode. */
    static Intent moduleIntent(int sdkMode) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(app, RalvevexSdk.class)
                .putExtra("PreferenceApiKey", "YOUR_RALVEVEX_API_KEY")
                .putExtra("PreferenceAppId", "YOUR_RALVEVEX_APP_ID")
                .putExtra("PreferenceUsername", "tester")
                .putExtra("PreferenceUserId", "42")
                .putExtra("PreferenceSdkMode", sdkMode)
                .putExtra("PreferenceDisabledCapture", true)
                .putExtra("PreferenceEnableGallery", false)
                .putExtra("PreferenceVideoMaxLength", 60)
                .putExtra("PreferenceDisableMedia", false);
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Grants every permission and starts the activity through onResume. */
    static ActivityController<RalvevexSdk> start(Intent intent) {
        grantAll();
        return Robolectric.buildActivity(RalvevexSdk.class, intent).setup();
    }

    /** The internal (HAL) format that StreamConfigurationMap lists JPEG sizes under. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    /**
     * Adds a back camera "0" (flash, tap-to-focus, sensor 90) and a front camera "1" (no flash,
     * no AF regions, sensor 270), each with the characteristics CameraFragment reads.
     */
    static void addCameras() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true, 90, 1));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false, 270, 0));
    }

    private static CameraCharacteristics camera(int facing, boolean flash, int orientation, int afRegions) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, afRegions);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(320, 240), new Size(640, 480)}) {
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
            map.addOutputSize(size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /**
     * Plays the display's part for the shown camera fragment: Robolectric draws no TextureView, so its
     * SurfaceTexture never comes; this gives the preview view one and reports it available, which opens the camera.
     */
    static void showPreview(RalvevexSdk sdk) {
        shadowOf(Looper.getMainLooper()).idle();
        TextureView texture = sdk.findViewById(R.id.texture);
        if (!texture.isAvailable()) {
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        }
    }
}
