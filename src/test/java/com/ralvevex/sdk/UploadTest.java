/*
 * Runs RalvevexSdk under Robolectric against a local BackendServer. It checks how the server's
 * configuration answer shapes the SDK, and how captures pass through UploadService or
 * UploadServiceV2 to a gallery entry status and a verification broadcast. setUp points the
 * "ralvevex.server" property at a new server, installs WorkQueue as the job scheduler, adds the
 * SdkLaunch cameras, and puts GPS, network and the async executor into a known state; tearDown
 * undoes the property, the receiver and the server. Tests launch the activity, give it an
 * integrity result and a GPS fix, and capture through the camera fragment. They then run the
 * queued work by hand with runWork and any pending retries with runRetries.
 */
package com.ralvevex.sdk;

import android.app.Application;
import android.app.JobSchedulerImpl;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevex.backend.BackendServer;
import com.ralvevex.sdk.data.GalleryItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configuration and verified uploads against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Coordinates put into every simulated fix, and reused by setParamsReachTheUploadDigest when
     * it computes digests itself.
     */
    private static final double LAT = 48.8584;
    private static final double LNG = 2.2945;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts heard by receiver, in arrival order. LocalBroadcastManager delivers them from the
     * main looper, so they appear only after that looper is idled, as assertVerified does.
     */
    private final List<Intent> verified = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            verified.add(intent);
        }
    };
    /**
     * A new server per test; tests set its public fields before launching to shape the
     * configuration and upload answers.
     */
    private BackendServer server;
    /**
     * Holds the intents JobIntentService.enqueueWork hands to the job scheduler, so runWork can
     * check that there is exactly one and run it.
     */
    private WorkQueue queue;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        // Must be set before any launch; unreachable and sendTwiceAfterRetries repoint it to make
        // requests fail or succeed.
        System.setProperty("ralvevex.server", server.url());
        // Installed before anything can enqueue work, since JobIntentService binds the scheduler
        // when it first builds an enqueuer.
        queue = WorkQueue.install(app);
        SdkLaunch.addCameras();
        // A static that would otherwise keep its value from earlier tests; CAMERA makes the
        // capture button go through the camera fragment.
        ReflectionHelpers.setStaticField(RalvevexSdk.class, "sMediaMode", RalvevexSdk.MediaMode.CAMERA);
        // Tasks (ConfigureTask, ImageSaver) run at once on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Gives any media source an empty MediaInfo, so a ShadowMediaPlayer the SDK creates can be
        // prepared without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Registered before any launch so that no verification broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter(RalvevexSdk.ACTION_VERIFIED_RALVEVEX));
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Both providers are on, so the simulated GPS fixes reach the SDK's location listener.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A connected Wi-Fi network is active unless a test changes it, so the SDK's network
        // condition holds.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Each test registers the receiver again, so it is removed here to keep broadcasts from
        // leaking into the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        System.clearProperty("ralvevex.server");
        server.stop();
    }

    @Test
    public void visionConfigurationFollowsTheServerAnswer() {
        // Values the configuration answer carries for this launch: a 75 m accuracy threshold,
        // rooted devices allowed, and video and save-to-roll turned off.
        server.accuracyThreshold = 75;
        server.allowRooted = true;
        server.disableVideo = true;
        server.disableSaveToRoll = true;
        RalvevexSdk sdk = launch(RalvevexSdk.SDK_MODE_VISION).get();

        // The stored token must be one this server issued, which shows that the configuration
        // round trip finished during launch.
        assertTrue(server.issued(RalvevexSdk.getToken()));
        assertTrue(RalvevexSdk.isInit());
        // With video disabled by the server, the photo/video switch is hidden.
        assertEquals(View.GONE, sdk.findViewById(R.id.ic_change_mode).getVisibility());
        assertFalse(RalvevexSdk.shouldSaveToGallery());
        // A failed integrity check is let through by allow_rooted_device_capture; 100 m is over 75 m.
        sdk.onIntegrityCheckComplete(false, false);
        // 100 m is over the 75 m threshold, so verification stays off; the 50 m fix that follows
        // is under it and turns verification on.
        fix(100f);
        assertFalse(RalvevexSdk.isRalvevexEnabled(app));
        fix(50f);
        assertTrue(RalvevexSdk.isRalvevexEnabled(app));

        // A server that allows video does not bring back the selection the caller turned off.
        server.disableVideo = false;
        RalvevexSdk photoOnly = SdkLaunch.start(SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_VISION)
                .putExtra(RalvevexSdk.EXTRA_DISABLE_MEDIA_SELECTION, true)).get();
        // Lets this launch's configuration answer, which now allows video, be applied before the
        // switch's visibility is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, photoOnly.findViewById(R.id.ic_change_mode).getVisibility());
    }

    @Test
    public void unreachableConfigurationLeavesTheSdkUninitialised() throws Exception {
        // The configuration request made during launch goes to an address where nothing listens.
        unreachable();
        // A token set beforehand must be cleared by the failed configuration; the null check below
        // proves it was not kept.
        RalvevexSdk.updateAccessToken("before");
        launch(RalvevexSdk.SDK_MODE_VISION);
        // The configuration request retries on MyMediaUploadThread; advancing that thread past
        // every retry makes it give up.
        runRetries("MyMediaUploadThread");

        assertEquals(null, RalvevexSdk.getToken());
        assertFalse(RalvevexSdk.isInit());
    }

    @Test
    public void standardCaptureIsVerifiedThroughUploadServiceV2() throws Exception {
        RalvevexSdk sdk = verifiedSdk(RalvevexSdk.SDK_MODE_STANDARD);
        // In standard mode the capture is queued for UploadServiceV2, and its entry stays Pending
        // until that work runs.
        File photo = capture(sdk);
        assertEquals("Pending", entry(photo).getStatus());

        runWork(UploadServiceV2.class);
        GalleryItem done = entry(photo);
        assertEquals("Complete", done.getStatus());
        // The server's answer fills the entry's verification code, 16 characters long.
        assertEquals(16, done.getVerificationCode().length());
        assertVerified(true, done.getVerificationCode());
    }

    @Test
    public void expiredVisionTokenIsRenewedAndTheCaptureResentThroughUploadService() throws Exception {
        RalvevexSdk sdk = verifiedSdk(RalvevexSdk.SDK_MODE_VISION);
        // Replaces the configured token with one the server answers as expired, so UploadService
        // must renew it and resend the capture.
        RalvevexSdk.updateAccessToken("expired");
        File photo = capture(sdk);
        assertEquals("Pending", entry(photo).getStatus());

        runWork(UploadService.class);
        GalleryItem done = entry(photo);
        assertEquals("Complete", done.getStatus());
        // The renewed token is one the server issued.
        assertTrue(server.issued(RalvevexSdk.getToken()));
        assertVerified(true, done.getVerificationCode());

        // A server that takes the renewed token for expired too ends the upload failed
        server.expireTokens = true;
        // Only the second upload's broadcast should be counted.
        verified.clear();
        // Sends the same file directly, which enqueues exactly one more item for UploadService.
        RalvevexSdk.uploadMediaFile(sdk, photo, UploadManager.UploadFileType.IMAGE);
        runWork(UploadService.class);
        assertEquals("Failed", entry(photo).getStatus());
        assertVerified(false, "Received an error code from server, or received an empty verification403");
    }

    @Test
    public void aRequestAnsweredAfterRetriesLeavesTheNextOneEveryRetry() throws Exception {
        // A small file written straight to disk, so both upload managers are driven without the
        // activity or camera.
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 7});
        // Collects one answer per upload, from either manager.
        Answers answers = new Answers();
        UploadManager v1 = new UploadManager("id", "key", "app");
        UploadManagerV2 v2 = new UploadManagerV2("key", "app");
        // Each manager sends twice, and each send meets 19 network errors before the server comes
        // back. Four completes show that the second send again survived every retry and was not
        // cut short by the first send's retries.
        sendTwiceAfterRetries(v1, () -> v1.uploadMediaFile(answers, photo, "digest", UploadManager.UploadFileType.IMAGE, "t"));
        sendTwiceAfterRetries(v2, () -> v2.uploadMediaFile(answers, photo, "digest", UploadManagerV2.UploadFileType.IMAGE));
        assertEquals(Arrays.asList("complete", "complete", "complete", "complete"), answers);
    }

    @Test
    public void unreachableServerEndsFailedAfterTheRetries() throws Exception {
        RalvevexSdk sdk = verifiedSdk(RalvevexSdk.SDK_MODE_STANDARD);
        // Made unreachable only after launch, so configuration succeeds and just the upload fails.
        unreachable();
        File photo = capture(sdk);

        // The first attempt fails, but the entry stays Pending while retries wait on
        // MyRalvevexUploadThread.
        runWork(UploadServiceV2.class);
        assertEquals("Pending", entry(photo).getStatus());
        // Once every retry has failed, the entry turns Failed and the failure broadcast is sent.
        runRetries("MyRalvevexUploadThread");
        GalleryItem failed = entry(photo);
        assertEquals("Failed", failed.getStatus());
        assertEquals("Network error occurred", failed.getExtraMessage());
        assertVerified(false, "Network error occurred");
    }

    @Test
    public void setParamsReachTheUploadDigest() throws Exception {
        RalvevexSdk sdk = verifiedSdk(RalvevexSdk.SDK_MODE_STANDARD);
        HashMap<String, String> params = new HashMap<>();
        params.put("claim", "7");
        // Params set for the whole SDK before the upload; they must travel in the work intent and
        // change the digest.
        RalvevexSdk.setParams(params);
        // A capture sets its own lens params, so the file goes up the way CameraFragment sends it.
        File photo = new File(RalvevexSdk.getRalvevexDirectory(app, true), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 7});
        // Enqueues the UploadServiceV2 work without running it, so the intent can be inspected.
        RalvevexSdk.uploadMediaFileV2(sdk, photo, UploadManagerV2.UploadFileType.IMAGE);

        Intent work = queue.work.get(0);
        // The params reach the service unchanged in the work intent.
        assertEquals(params, work.getSerializableExtra(UploadServiceV2.PARAM_IN_PARAMS));
        UploadManagerV2 uploader = new UploadManagerV2("key", "app");
        // The same file, user, position and other arguments give different digests with and
        // without the params, so the params are part of the digest input.
        assertNotEquals(uploader.getMediaDigest(photo, "42", "tester", LAT, LNG, params, "1", "UTC", false, false),
                uploader.getMediaDigest(photo, "42", "tester", LAT, LNG, new HashMap<>(), "1", "UTC", false, false));
    }

    @Test
    public void unverifiedCaptureGetsAnEntryWithAnEmptyStatus() throws Exception {
        // Passing integrity with a 500 m fix leaves verification off for the capture taken below.
        RalvevexSdk sdk = launch(RalvevexSdk.SDK_MODE_STANDARD).get();
        sdk.onIntegrityCheckComplete(true, false);
        fix(500f);
        File photo = capture(sdk);

        // Nothing is enqueued for upload, yet the capture still gets a gallery entry, timestamped
        // with the file's modification time.
        assertTrue(queue.work.isEmpty());
        assertEquals("", entry(photo).getStatus());
        assertEquals(String.valueOf(photo.lastModified()), entry(photo).getTimestamp());
    }

    private ActivityController<RalvevexSdk> launch(int mode) {
        // Starts through onResume, then supplies the preview surface so the camera opens, then
        // idles so posted work such as the configuration answer is handled.
        ActivityController<RalvevexSdk> controller = SdkLaunch.start(SdkLaunch.moduleIntent(mode));
        SdkLaunch.showPreview(controller.get());
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Started in the mode (configured if VISION), with a passed integrity check and a 20 m fix. */
    private RalvevexSdk verifiedSdk(int mode) {
        RalvevexSdk sdk = launch(mode).get();
        sdk.onIntegrityCheckComplete(true, false);
        fix(20f);
        // Stops the tests built on this helper at once if the threshold or integrity handling no
        // longer enables verification.
        assertTrue(RalvevexSdk.isRalvevexEnabled(app));
        return sdk;
    }

    /** A fresh GPS fix; the location listener takes at most one a second. */
    private void fix(float accuracy) {
        // Advances the clock a second first, so this fix is not dropped for coming too soon after
        // the previous one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(accuracy);
        // Current wall-clock and elapsed-realtime stamps make the fix count as fresh.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
    }

    private void unreachable() throws IOException {
        // Starts a server and stops it at once to get an address where nothing listens.
        BackendServer gone = BackendServer.start(0);
        System.setProperty("ralvevex.server", gone.url());
        gone.stop();
    }

    /** Taps the capture button and runs the camera (its background thread) and UI until saved. */
    private File capture(RalvevexSdk sdk) {
        sdk.findViewById(R.id.button_capture).performClick();
        PreviewFragment camera = (PreviewFragment) sdk.getFragmentManager().findFragmentByTag(sdk.getString(R.string.fragment_tag));
        // Each capture step posts the next one to the other thread, so every round idles both the
        // main and camera loopers; six rounds carry the chain through to the saved file.
        for (int i = 0; i < 6; i++) {
            shadowOf(getMainLooper()).idle();
            shadowOf(camera.mBackgroundHandler.getLooper()).idle();
        }
        // Takes the first gallery entry as the capture just saved, since each test here captures
        // at most once before calling this.
        return new File(UploadService.getRalvevexGalleryList(app).get(0).getFilename());
    }

    private GalleryItem entry(File file) {
        for (GalleryItem item : UploadService.getRalvevexGalleryList(app)) {
            if (item.getFilename().equals(file.getAbsolutePath())) {
                return item;
            }
        }
        throw new AssertionError("no gallery entry for " + file);
    }

    /** Plays JobScheduler: builds the service the enqueued work names and hands it the work. */
    private void runWork(Class<? extends JobIntentService> service) {
        // Exactly one item must be queued, so an extra or missing enqueue fails the test.
        assertEquals(1, queue.work.size());
        Intent work = queue.work.remove(0);
        // The work must name the expected service, which tells the v1 path from the v2 path.
        assertEquals(service.getName(), work.getComponent().getClassName());
        if (service == UploadService.class) {
            // Calls onHandleWork directly on a created service, so the upload runs on this thread
            // rather than a JobIntentService worker.
            Robolectric.buildService(UploadService.class, work).create().get().onHandleWork(work);
        } else {
            Robolectric.buildService(UploadServiceV2.class, work).create().get().onHandleWork(work);
        }
    }

    private void assertVerified(boolean status, String message) {
        // Delivers pending local broadcasts before they are counted.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, verified.size());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(status, verified.get(0).getBooleanExtra(RalvevexSdk.EXTRA_VERIFIED_STATUS, !status));
        assertEquals(message, verified.get(0).getStringExtra(RalvevexSdk.EXTRA_VERIFIED_MSG));
    }

    /** Runs the 20 retries, 15 s apart, of the upload threads so named on their looper clock. */
    private static void runRetries(String thread) {
        // The upload managers run their retries on their own HandlerThreads, found here by name;
        // threads that have ended are skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread) && looper.getThread().isAlive()) {
                // 20 retries × 15 s = 300 s, plus one second so the last retry is surely due.
                shadowOf(looper).idleFor(Duration.ofSeconds(20 * 15 + 1));
            }
        }
        // Lets the main thread handle what the retries posted, such as the failure broadcast.
        shadowOf(getMainLooper()).idle();
    }

    /** Sends twice through one upload manager, each time answered only after 19 network errors. */
    private void sendTwiceAfterRetries(Object uploader, Runnable send) throws IOException {
        // mBgThread is the manager's private retry thread; its looper clock is advanced directly.
        ShadowLooper retries = shadowOf(ReflectionHelpers.<HandlerThread>getField(uploader, "mBgThread").getLooper());
        // Two sends per manager, so the second shows whether the first send's retries carry over.
        for (int i = 0; i < 2; i++) {
            unreachable();
            send.run();
            // 270 s runs the first attempt and the 18 retries due by then (15 s, 30 s … 270 s), 19
            // network errors in all. The server is restored next, and the following 15 s step
            // brings the retry that succeeds.
            retries.idleFor(Duration.ofSeconds(18 * 15));
            System.setProperty("ralvevex.server", server.url());
            retries.idleFor(Duration.ofSeconds(15));
        }
    }

    /** What each upload answered: "complete", or the failure message. */
    private static final class Answers extends ArrayList<String>
            implements UploadManager.UploadCallback, UploadManagerV2.UploadCallback {
        @Override
        public void onUploadComplete(String code) {
            // Both API versions record the same word, so one list compares the answers of both
            // managers.
            add("complete");
        }

        @Override
        public void onUploadFailed(String message) {
            add(message);
        }
    }

    /**
     * Robolectric's JobScheduler keeps no work and runs no job: this one keeps the intents
     * JobIntentService.enqueueWork hands it, for the test to run.
     */
    static final class WorkQueue extends JobSchedulerImpl {
        /**
         * Filled by enqueue and drained by runWork.
         */
        final List<Intent> work = new ArrayList<>();

        private WorkQueue(Context context) {
            super(context, null);
        }

        static WorkQueue install(Application app) throws Exception {
            // JobIntentService keeps each service's enqueuer, with the scheduler it first saw,
            // across tests: drop them so the next enqueue picks up this one.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            // The enqueuer map is a private static field, so reflection is the only way to clear
            // it.
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            WorkQueue queue = new WorkQueue(app);
            // From here on, the application returns this queue for JOB_SCHEDULER_SERVICE.
            shadowOf(app).setSystemService(Context.JOB_SCHEDULER_SERVICE, queue);
            return queue;
        }

        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Keeps only the intent; the JobInfo is ignored and nothing runs until runWork.
            work.add(item.getIntent());
            // Reports success so the enqueuer treats the work as scheduled.
            return RESULT_SUCCESS;
        }
    }
}
