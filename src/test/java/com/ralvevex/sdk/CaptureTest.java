/*
 * Each test launches RalvevexSdk through SdkLaunch with a module-style intent, shows the preview
 * and drives the UI with clicks and synthetic touch events. It then checks the open camera, the
 * capture request builders held by the preview fragment, toasts, and the media paths the activity
 * returns when closed. Camera callbacks run on the fragment's background looper and UI work on the
 * main looper, so settle idles both after every step. setUp resets static mode and makes
 * AsyncTasks run inline, so no test depends on the one before.
 */
package com.ralvevex.sdk;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralvevex.testdevice.CaptureSessionShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo and video capture, camera switch, tap to focus and zoom, through RalvevexSdk. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Before
    public void setUp() {
        // Static state outlives a test: every launch here starts in photo mode.
        ReflectionHelpers.setStaticField(RalvevexSdk.class, "sMediaMode", RalvevexSdk.MediaMode.CAMERA);
        // The shutter sound plays (Robolectric's player knows no media unless told).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Tasks (ImageSaver, the thumbnail loader) run at once on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static RalvevexSdk launch(Intent intent) {
        // launch returns only after settle, so any camera added before it is already open when the
        // test goes on.
        RalvevexSdk sdk = SdkLaunch.start(intent).get();
        SdkLaunch.showPreview(sdk);
        settle(sdk);
        return sdk;
    }

    private static PreviewFragment fragment(RalvevexSdk sdk) {
        // Switching between photo and video replaces the fragment under this tag, so callers look
        // it up each time instead of keeping a reference.
        Fragment f = sdk.getFragmentManager().findFragmentByTag(sdk.getString(R.string.fragment_tag));
        return (PreviewFragment) f;
    }

    /** Runs camera callbacks (background thread) and UI work (main thread) until both are quiet. */
    private static void settle(RalvevexSdk sdk) {
        // Work on one looper can post to the other, so each looper is idled more than once, six
        // rounds in all. The fragment is read again every round because its background handler can
        // appear during the loop.
        for (int i = 0; i < 6; i++) {
            shadowOf(getMainLooper()).idle();
            PreviewFragment f = fragment(sdk);
            // With no fragment or no background handler yet, only the main looper is idled in that
            // round.
            if (f != null && f.mBackgroundHandler != null) {
                shadowOf(f.mBackgroundHandler.getLooper()).idle();
            }
        }
    }

    private static void click(RalvevexSdk sdk, int id) {
        sdk.findViewById(id).performClick();
        settle(sdk);
    }

    private static ArrayList<String> closeAndGetMedia(RalvevexSdk sdk) {
        click(sdk, R.id.close_btn);
        // Closing finishes the activity; the captured files come back as a string list extra on
        // the result intent.
        assertTrue(sdk.isFinishing());
        return shadowOf(sdk).getResultIntent().getStringArrayListExtra(RalvevexSdk.EXTRA_CAPTURED_MEDIA);
    }

    private static CaptureRequest.Builder previewBuilder(RalvevexSdk sdk) {
        // The builder is read by reflection from a non-public field, so the string must match the
        // field's name in the fragment.
        return ReflectionHelpers.getField(fragment(sdk), "mPreviewRequestBuilder");
    }

    @Test
    public void captureButtonSavesJpegUnderRalvevexFolderAndReturnsIt() throws Exception {
        SdkLaunch.addCameras();
        RalvevexSdk sdk = launch(SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD));
        // Camera "0" is the first one opened after addCameras.
        assertEquals("0", fragment(sdk).mCameraDevice.getId());

        click(sdk, R.id.button_capture);

        assertEquals("Saved photo", ShadowToast.getTextOfLatestToast());
        List<String> media = closeAndGetMedia(sdk);
        assertEquals(1, media.size());
        File photo = new File(media.get(0));
        // Saved media goes into a folder named Ralvevex.
        assertEquals("Ralvevex", photo.getParentFile().getName());
        assertTrue(photo.getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds JPEG data and is not just
        // an empty file.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void captureWaitsForExposureToSettleAndLeavesNoPrecaptureTriggerBehind() {
        SdkLaunch.addCameras();
        RalvevexSdk sdk = launch(SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD));
        // Clearing earlier toasts is what lets the null check below prove that nothing has been
        // saved yet.
        ShadowToast.reset();
        CaptureSessionShadow camera = Shadow.extract(ReflectionHelpers.getField(fragment(sdk), "mCaptureSession"));
        camera.exposureConverged = false;

        // Focus locks, exposure is still searching: the metering run starts and the shot waits.
        click(sdk, R.id.button_capture);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Delivering the session's next frame is what lets the waiting capture go on; settle then
        // runs it through to the save.
        camera.nextFrame();
        settle(sdk);
        assertEquals("Saved photo", ShadowToast.getTextOfLatestToast());
        // Zoom and tap-to-focus rebuild the repeating request from this builder: no trigger stays in it.
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE,
                (int) previewBuilder(sdk).get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) previewBuilder(sdk).get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void frontFacingButtonReopensTheOtherCamera() {
        SdkLaunch.addCameras();
        RalvevexSdk sdk = launch(SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD));
        // This flag is static and set from the open camera: true for camera 0, false after the
        // switch to camera 1.
        assertTrue(PreviewFragment.sFlashSupported);

        click(sdk, R.id.button_frontfacing);
        assertEquals("1", fragment(sdk).mCameraDevice.getId());
        assertFalse(PreviewFragment.sFlashSupported);
        // After the first switch the button is rotated by 90 degrees.
        assertEquals(90f, sdk.findViewById(R.id.button_frontfacing).getRotation(), 0f);

        click(sdk, R.id.button_frontfacing);
        assertEquals("0", fragment(sdk).mCameraDevice.getId());
    }

    @Test
    public void tapFocusesOnTheSpotAndPinchZoomStaysWithinOneToFourTimes() {
        SdkLaunch.addCameras();
        RalvevexSdk sdk = launch(SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD));
        View texture = sdk.findViewById(R.id.texture);
        ImageView focusIcon = sdk.findViewById(R.id.tap_focus_icon);

        float x = texture.getWidth() / 4f;
        // A quarter of the way across and three quarters of the way down, in the texture's own
        // coordinates.
        float y = texture.getHeight() * 3 / 4f;
        tap(texture, x, y);
        assertEquals(View.VISIBLE, focusIcon.getVisibility());
        // The icon is centred under the finger, in the activity's layout where the preview is centred.
        assertTrue(texture.getY() > 0);
        // x and y are relative to the texture, so adding the texture's position in its parent
        // gives where the icon's centre must be, within half a pixel.
        assertEquals(texture.getX() + x, focusIcon.getX() + focusIcon.getWidth() / 2f, 0.5f);
        assertEquals(texture.getY() + y, focusIcon.getY() + focusIcon.getHeight() / 2f, 0.5f);
        settle(sdk);
        CaptureRequest.Builder preview = previewBuilder(sdk);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
        // With the 4000 x 3000 sensor (the full crop checked at the end), the tap at 0.25 across
        // and 0.75 down maps to sensor x = 0.75 * 4000 = 3000 and y = (1 - 0.25) * 3000 = 2250,
        // the region's centre.
        MeteringRectangle region = preview.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        // Sensor turned 90 degrees: the preview's left is the sensor's bottom, its bottom the sensor's right.
        assertEquals(3000, region.getX() + region.getWidth() / 2);
        assertEquals(2250, region.getY() + region.getHeight() / 2);
        // Once focused, the icon fades out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, focusIcon.getAlpha(), 0.01f);

        // The spans go from 100 to 1000 px, a tenfold spread, yet zoom stops at 4: the crop is
        // 4000 / 4 = 1000 by 3000 / 4 = 750 around the centre (2000, 1500), giving 1500..2500 and
        // 1125..1875.
        pinch(texture, 100, 200, 1000);
        settle(sdk);
        assertEquals(new Rect(1500, 1125, 2500, 1875), previewBuilder(sdk).get(CaptureRequest.SCALER_CROP_REGION));
        // Zoomed, a tap in the bottom-left corner focuses inside the shown crop, at its bottom-right corner.
        tap(texture, 0, texture.getHeight());
        settle(sdk);
        region = previewBuilder(sdk).get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        // The region ends at the crop's corner (2500, 1875) and reaches 300 back along each axis,
        // so it stays inside the crop instead of being centred on the corner.
        assertEquals(new Rect(2200, 1575, 2500, 1875), region.getRect());
        // 1200 down to 250 is a 4.8-fold shrink, more than the 4x zoom, so zoom clamps at 1 and
        // the crop goes back to the full sensor.
        pinch(texture, 1200, 1100, 250);
        settle(sdk);
        assertEquals(new Rect(0, 0, 4000, 3000), previewBuilder(sdk).get(CaptureRequest.SCALER_CROP_REGION));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers on a horizontal line, spread from one span through another to the last. */
    private static void pinch(View view, float... spans) {
        long down = SystemClock.uptimeMillis();
        // Both fingers stay centred on x = 1000, y = 500 in view coordinates; only the distance
        // between them changes.
        float cx = 1000f;
        float y = 500f;
        // The first finger goes down alone at the left end of the first span, before the second
        // one joins.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - spans[0] / 2, y, 0));
        // Pointer index 1 is placed in the action's index bits, so this event reads as the second
        // finger going down.
        view.dispatchTouchEvent(twoFingers(down, down, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, y, spans[0]));
        for (int i = 1; i < spans.length; i++) {
            // Each move comes 20 ms after the one before, with the fingers spans[i] apart.
            view.dispatchTouchEvent(twoFingers(down, down + 20L * i, MotionEvent.ACTION_MOVE, cx, y, spans[i]));
        }
        long end = down + 20L * spans.length;
        // The second finger lifts at the last span, then the first finger lifts alone.
        view.dispatchTouchEvent(twoFingers(down, end, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, y, spans[spans.length - 1]));
        view.dispatchTouchEvent(MotionEvent.obtain(down, end, MotionEvent.ACTION_UP, cx, y, 0));
    }

    /**
     * The two pointers have ids 0 and 1 and sit span / 2 to the left and right of cx on the same
     * y.
     */
    private static MotionEvent twoFingers(long down, long time, int action, float cx, float y, float span) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = cx - span / 2;
        coords[0].y = y;
        coords[1].x = cx + span / 2;
        coords[1].y = y;
        // The values after the coordinates are metaState 0, buttonState 0, x and y precision 1,
        // deviceId 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void videoModeRecordsAnMp4AndListsIt() throws Exception {
        SdkLaunch.addCameras();
        RalvevexSdk sdk = launch(SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD));

        // Switching mode puts a VideoFragment in place and swaps the bullet and mode-button
        // drawables.
        click(sdk, R.id.ic_change_mode);
        assertTrue(fragment(sdk) instanceof VideoFragment);
        assertEquals(R.drawable.active, drawableOf(sdk, R.id.video_toggle_bullet));
        assertEquals(R.drawable.inactive, drawableOf(sdk, R.id.camera_toggle_bullet));
        assertEquals(R.drawable.media_selector_camera, drawableOf(sdk, R.id.ic_change_mode));
        // As after launch, the new fragment's preview is shown and settled before its camera is
        // checked.
        SdkLaunch.showPreview(sdk);
        settle(sdk);
        assertEquals("0", fragment(sdk).mCameraDevice.getId());

        // Flash "on" lights the torch on the running preview.
        sdk.onFlashSelection(2);
        settle(sdk);
        // The video fragment keeps its builder in mPreviewBuilder, a field name that differs from
        // the photo fragment's mPreviewRequestBuilder.
        CaptureRequest.Builder preview = ReflectionHelpers.getField(fragment(sdk), "mPreviewBuilder");
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) preview.get(CaptureRequest.FLASH_MODE));

        click(sdk, R.id.button_capture);
        // The capture button stays selected while a recording runs.
        assertTrue(sdk.findViewById(R.id.button_capture).isSelected());
        // Three seconds of main-looper time pass between the start and the stop.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(sdk, R.id.button_capture);
        assertFalse(sdk.findViewById(R.id.button_capture).isSelected());
        assertEquals("Saved video", ShadowToast.getTextOfLatestToast());

        // Tapping the bullets returns to photo mode; the saved video stays in the list returned on
        // close.
        click(sdk, R.id.toggle_bullet_container);
        assertTrue(fragment(sdk) instanceof CameraFragment);
        assertEquals(R.drawable.active, drawableOf(sdk, R.id.camera_toggle_bullet));

        List<String> media = closeAndGetMedia(sdk);
        assertEquals(1, media.size());
        File video = new File(media.get(0));
        assertEquals("Ralvevex", video.getParentFile().getName());
        assertTrue(video.getName().endsWith(".mp4"));
        // About 3 s of recording went to the file.
        assertTrue(video.length() > 3000);
    }

    private static int drawableOf(RalvevexSdk sdk, int id) {
        // getCreatedFromResId tells which drawable resource the ImageView currently shows.
        return shadowOf(((ImageView) sdk.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordingStopsByItselfAtTheMaximumVideoLength() {
        SdkLaunch.addCameras();
        Intent intent = SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD)
                .putExtra("PreferenceVideoIsDefault", true)
                .putExtra("PreferenceVideoMaxLength", 5);
        RalvevexSdk sdk = launch(intent);
        assertTrue(fragment(sdk) instanceof VideoFragment);
        View capture = sdk.findViewById(R.id.button_capture);

        click(sdk, R.id.button_capture);
        // After 4 of the 5 seconds the recording is still running; one more second reaches the cap
        // and stops it without a click.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(capture.isSelected());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle(sdk);
        assertFalse(capture.isSelected());

        List<String> media = closeAndGetMedia(sdk);
        assertEquals(1, media.size());
        // Checked against 5000, in line with the 3000 checked for about 3 s of recording in the
        // test above.
        assertTrue(new File(media.get(0)).length() >= 5000);
    }

    @Test
    public void disableMediaHidesTheVideoToggle() {
        SdkLaunch.addCameras();
        RalvevexSdk sdk = launch(SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD)
                .putExtra("PreferenceDisableMedia", true));

        // GONE removes the mode button from the layout, while INVISIBLE keeps the bullets' space;
        // photo mode remains.
        assertEquals(View.GONE, sdk.findViewById(R.id.ic_change_mode).getVisibility());
        assertEquals(View.INVISIBLE, sdk.findViewById(R.id.toggle_bullet_container).getVisibility());
        assertTrue(fragment(sdk) instanceof CameraFragment);
    }

    @Test
    public void noCameraShowsToastAndFinishes() {
        // No addCameras call here, so there is no camera to open.
        RalvevexSdk sdk = launch(SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD));

        assertTrue(ShadowToast.showedToast("There are currently no available cameras"));
        assertTrue(sdk.isFinishing());
        // A result intent is set even when the activity finishes for lack of a camera.
        assertNotNull(shadowOf(sdk).getResultIntent());
    }
}
