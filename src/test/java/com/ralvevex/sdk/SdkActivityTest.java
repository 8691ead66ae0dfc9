/*
 * Robolectric tests of the capture activity and the helpers behind it. Each test launches the
 * activity through SdkLaunch with a mode intent, drains the main looper, then checks views,
 * toasts, dialogs and the finish result. The checks cover the permission request and rationale
 * flow, the flash menu and its saved choice, the close result and accelerometer rotation. Static
 * state such as the flash mode, flash support and the captured media list is set or read directly
 * on the classes. The last tests cover TrueUtils, ImageSaver and AutoFitTextureView on their own.
 */
package com.ralvevex.sdk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.Image;
import android.view.View;

import com.ralvevex.sdk.utils.ImageSaver;
import com.ralvevex.sdk.utils.TrueUtils;
import com.ralvevex.sdk.views.AutoFitTextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void addCameras() {
        // Runs before every test, ahead of any activity launch.
        SdkLaunch.addCameras();
    }

    private static void idle() {
        // Runs what the activity posted to the main thread, so fragments, visibility changes and
        // dialogs are in place before the assertions.
        shadowOf(getMainLooper()).idle();
    }

    private static Intent intent(int mode) {
        // Builds the launch intent for the given SDK mode.
        return SdkLaunch.moduleIntent(mode);
    }

    // The mode picks the top buttons and the photo fragment is shown.
    @Test
    public void modeChoosesTopButtons() {
        // Standard mode shows close and the plain flash button and hides next and the vision
        // flash.
        RalvevexSdk standard = SdkLaunch.start(intent(RalvevexSdk.SDK_MODE_STANDARD)).get();
        idle();
        assertEquals(View.VISIBLE, standard.findViewById(R.id.close_btn).getVisibility());
        assertEquals(View.VISIBLE, standard.findViewById(R.id.button_flash).getVisibility());
        assertEquals(View.GONE, standard.findViewById(R.id.next_btn).getVisibility());
        assertEquals(View.GONE, standard.findViewById(R.id.button_flash_vision).getVisibility());
        // The fragment is looked up by the tag string the activity uses.
        assertTrue(standard.getFragmentManager().findFragmentByTag(
                standard.getString(R.string.fragment_tag)) instanceof CameraFragment);

        // Vision mode shows the opposite pair of top buttons.
        RalvevexSdk vision = SdkLaunch.start(intent(RalvevexSdk.SDK_MODE_VISION)).get();
        idle();
        assertEquals(View.VISIBLE, vision.findViewById(R.id.next_btn).getVisibility());
        assertEquals(View.VISIBLE, vision.findViewById(R.id.button_flash_vision).getVisibility());
        assertEquals(View.GONE, vision.findViewById(R.id.close_btn).getVisibility());
        assertEquals(View.GONE, vision.findViewById(R.id.button_flash).getVisibility());
    }

    // Without permissions the activity asks for all of them; the answer builds the UI
    // or, with any denial, shows permission_message and finishes.
    @Test
    public void permissionAnswerBuildsUiOrFinishes() {
        // Every value starts at 0, which is PERMISSION_GRANTED, so only the last permission in
        // oneDenied is refused.
        int[] granted = new int[SdkLaunch.PERMISSIONS.length];
        int[] oneDenied = granted.clone();
        oneDenied[oneDenied.length - 1] = PackageManager.PERMISSION_DENIED;

        // Built without grantAll, so the activity must ask for the full PERMISSIONS array in
        // order, and it has no top UI yet.
        RalvevexSdk denied = Robolectric.buildActivity(RalvevexSdk.class,
                intent(RalvevexSdk.SDK_MODE_STANDARD)).setup().get();
        assertArrayEquals(SdkLaunch.PERMISSIONS,
                shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        assertNull(denied.findViewById(R.id.top_ui_container));
        // A single denial among all the answers is enough to toast and finish.
        denied.onRequestPermissionsResult(123, SdkLaunch.PERMISSIONS, oneDenied);
        assertEquals(app.getString(R.string.permission_message), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        // The permission dialog pauses the activity; the answer comes before it resumes.
        ActivityController<RalvevexSdk> askedController = Robolectric.buildActivity(RalvevexSdk.class,
                intent(RalvevexSdk.SDK_MODE_STANDARD)).setup().pause();
        RalvevexSdk asked = askedController.get();
        // The permissions are granted before the answer is delivered, so the checks the activity
        // makes afterwards pass.
        SdkLaunch.grantAll();
        asked.onRequestPermissionsResult(123, SdkLaunch.PERMISSIONS, granted);
        askedController.resume();
        idle();
        assertNotNull(asked.findViewById(R.id.top_ui_container));
        assertFalse(asked.isFinishing());
        // Pausing leaves no location listener behind.
        askedController.pause();
        // The location manager has no registered listeners once the activity is paused.
        assertTrue(shadowOf(asked.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    // With a rationale to show, the dialog comes first and Cancel finishes.
    @Test
    public void rationaleCancelFinishes() {
        // With a rationale pending for CAMERA, the activity shows its dialog rather than
        // requesting permissions, so no request is recorded.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.CAMERA, true);
        RalvevexSdk sdk = Robolectric.buildActivity(RalvevexSdk.class,
                intent(RalvevexSdk.SDK_MODE_STANDARD)).setup().get();
        idle();
        assertNull(shadowOf(sdk).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(sdk.isFinishing());
    }

    // No flash -> toast; "off" marks the button selected and, with PreferenceSaveFlash,
    // comes back on the next launch over a default of "on".
    @Test
    public void flashOffIsShownAndSaved() {
        // PreferenceSaveFlash makes the flash choice persist across launches.
        Intent intent = intent(RalvevexSdk.SDK_MODE_VISION).putExtra("PreferenceSaveFlash", true);
        RalvevexSdk sdk = SdkLaunch.start(intent).get();
        idle();
        View flash = sdk.findViewById(R.id.button_flash_vision);
        View menu = sdk.findViewById(R.id.flash_menu_container);
        // sFlashSupported is static and set directly. With it false, tapping flash only toasts,
        // and the menu stays invisible.
        PreviewFragment.sFlashSupported = false;
        flash.performClick();
        assertEquals(RalvevexSdk.ERROR_FLASH_SUPPORT, ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, menu.getVisibility());

        PreviewFragment.sFlashSupported = true;
        flash.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Choosing off closes the menu and marks the button selected but not activated. It also
        // sets the static flash mode.
        sdk.findViewById(R.id.flash_off).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertTrue(flash.isSelected());
        assertFalse(flash.isActivated());
        assertEquals(RalvevexSdk.FlashMode.FLASH_OFF, RalvevexSdk.getFlashMode());
        // Leaves the first activity before the next launch.
        sdk.onBackPressed();

        // The same intent, now with a default flash extra. The launch still shows the off state,
        // so the saved choice wins over the default.
        RalvevexSdk next = SdkLaunch.start(intent.putExtra("PreferenceDefaultFlash", 1)).get();
        idle();
        assertTrue(next.findViewById(R.id.button_flash_vision).isSelected());
        assertFalse(next.findViewById(R.id.button_flash_vision).isActivated());
    }

    // Close returns RESULT_OK with only this session's paths.
    @Test
    public void closeReturnsThisSessionsMedia() {
        // Added before the launch, so it belongs to an earlier session and must be left out of the
        // result.
        RalvevexSdk.addCapturedMedia("/earlier/session.jpg");
        RalvevexSdk sdk = SdkLaunch.start(intent(RalvevexSdk.SDK_MODE_STANDARD)).get();
        idle();
        RalvevexSdk.addCapturedMedia("/this/session.jpg");
        sdk.findViewById(R.id.close_btn).performClick();
        idle();
        assertTrue(sdk.isFinishing());
        assertEquals(RalvevexSdk.RESULT_OK, shadowOf(sdk).getResultCode());
        // The paths come back in the ResultExtraMedia string list.
        assertEquals(Collections.singletonList("/this/session.jpg"),
                shadowOf(sdk).getResultIntent().getStringArrayListExtra("ResultExtraMedia"));
    }

    // The accelerometer turns the buttons and the JPEG orientation.
    @Test
    public void tiltRotatesButtonsAndJpeg() {
        // The accelerometer is registered with the shadow SensorManager before launch, so the
        // activity finds it when it starts listening.
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        RalvevexSdk sdk = SdkLaunch.start(intent(RalvevexSdk.SDK_MODE_STANDARD)).get();
        idle();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[] {0f, 9.8f, 0f}).build());
        // The extra second lets delayed or animated work from the sensor event finish before the
        // check.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(90, RalvevexSdk.getJpegOrientation(90));

        // Turned left: x near -g is ROTATION_270, shown as -90 on the buttons.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[] {-9.8f, 0f, 0f}).build());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-90f, sdk.findViewById(R.id.close_btn).getRotation(), 0.01f);
        assertEquals(-90f, sdk.findViewById(R.id.button_frontfacing).getRotation(), 0.01f);
        // Turned left, the same 90-degree sensor gives 180, and the buttons rotate by -90.
        assertEquals(180, RalvevexSdk.getJpegOrientation(90));
    }

    // Rules under the thumbnail and the HMAC text: hex, file bytes, sampled decode.
    @Test
    public void trueUtilsHexBytesAndSampling() throws Exception {
        // Bytes are printed unsigned as two lowercase digits each, for example 0xff as "ff".
        assertEquals("000fabff", TrueUtils.bytesToHex(new byte[] {0x00, 0x0f, (byte) 0xab, (byte) 0xff}));
        File file = new File(app.getCacheDir(), "bytes.bin");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), bytes);
        assertArrayEquals(bytes, TrueUtils.fileToBytes(file));
        // A missing file yields null rather than an exception.
        assertNull(TrueUtils.fileToBytes(new File(app.getCacheDir(), "missing.bin")));

        // 1024x512 sampled for 128x128: a factor of 4 gives 256x128, 8 would drop below 128.
        File jpg = new File(app.getCacheDir(), "wide.jpg");
        // An all-black 1024x512 JPEG written with ImageIO, so the decoder has real dimensions to
        // sample.
        ImageIO.write(new BufferedImage(1024, 512, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        Bitmap thumb = TrueUtils.decodeSampledBitmapFromFilepath(jpg.getPath(), 128, 128);
        assertEquals(256, thumb.getWidth());
        assertEquals(128, thumb.getHeight());
    }

    // ImageSaver writes the JPEG bytes, closes the image and reports success or failure.
    @Test
    public void imageSaverWritesOrReportsFailure() throws Exception {
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 7, 8, 9, (byte) 0xff, (byte) 0xd9};
        // Two images carrying the same bytes. Only the destination differs.
        FakeImage good = new FakeImage(jpeg);
        FakeImage bad = new FakeImage(jpeg);
        File dest = new File(app.getCacheDir(), "shot.jpg");
        final List<Object> reports = new ArrayList<>();
        ImageSaver.ImageSaverListener listener = new ImageSaver.ImageSaverListener() {
            @Override
            public void OnSuccess(File saved) {
                reports.add(saved);
            }

            @Override
            public void OnFailed() {
                reports.add("failed");
            }
        };
        new ImageSaver(good, dest, listener).execute();
        // The directory does not exist, so opening the file fails and the listener gets OnFailed.
        new ImageSaver(bad, new File(app.getCacheDir(), "no/such/dir/shot.jpg"), listener).execute();
        // ImageSaver runs off the main thread here, since nothing inlines its executor. The loop
        // waits up to 250 × 20 ms = 5 s for both reports and idles the main looper between sleeps
        // to deliver them.
        for (int i = 0; i < 250 && reports.size() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        // The good save is expected to report first, with the very file it wrote.
        assertEquals(Arrays.asList(dest, "failed"), reports);
        assertArrayEquals(jpeg, Files.readAllBytes(dest.toPath()));
        // The image is closed whether or not the write succeeded.
        assertTrue(good.closed && bad.closed);
    }

    // The preview keeps the camera's ratio inside the space it gets.
    @Test
    public void autoFitTextureViewKeepsRatio() {
        AutoFitTextureView view = new AutoFitTextureView(app);
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.setAspectRatio(4, 3);
        // Both measure specs are exactly 1000, so the view must shrink one side to fit the ratio.
        view.measure(spec, spec);
        assertEquals(1000, view.getMeasuredWidth());
        // At 4:3 the width stays 1000, and the height becomes 1000 × 3 / 4 = 750.
        assertEquals(750, view.getMeasuredHeight());
        view.setAspectRatio(3, 4);
        view.measure(spec, spec);
        // At 3:4 the height stays 1000, and the width becomes 1000 × 3 / 4 = 750.
        assertEquals(750, view.getMeasuredWidth());
        assertEquals(1000, view.getMeasuredHeight());
    }

    /** A captured JPEG image with one plane holding the bytes. */
    private static class FakeImage extends Image {
        /**
         * Shared with the single plane that getPlanes returns, so the saver reads these exact
         * bytes.
         */
        private final ByteBuffer mBuffer;
        /**
         * Set by close, so the test can check that the saver released the image.
         */
        boolean closed;

        FakeImage(byte[] bytes) {
            mBuffer = ByteBuffer.wrap(bytes);
        }

        @Override
        public Plane[] getPlanes() {
            // A new plane array on each call, always wrapping the same buffer. The row and pixel
            // strides are 0 because a JPEG plane is just a byte stream.
            return new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return mBuffer;
                }
            }};
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public int getFormat() {
            // Reports JPEG so the saver treats the plane as ready-encoded bytes. The size,
            // timestamp and transform are fixed placeholders.
            return android.graphics.ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return 1;
        }

        @Override
        public int getHeight() {
            return 1;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }
    }
}
