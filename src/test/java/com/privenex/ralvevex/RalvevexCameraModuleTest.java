/*
 * Each test starts MainActivity under Robolectric, looks up the native module registered as
 * "RalvevexCamera" and calls it the way JavaScript would. show is checked through the intent it
 * starts for a result. getGallery and deleteGallery are checked against a gallery status file in
 * the app's files directory, with empty media files created in the SDK's folder. Failures are
 * checked through log lines under the module's tag. Gallery results reach their callbacks through
 * the main looper, so the helpers idle it before reading.
 */
package com.privenex.ralvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ralvevex.MainActivity;
import com.ralvevex.MainApplication;
import com.ralvevex.sdk.RalvevexSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RalvevexCameraModuleTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private RalvevexCameraModule module;

    @Before
    public void startApp() {
        // The SDK's gallery AsyncTasks run their background part in place; results still go
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The lookup uses the same name as JavaScript; startOpensMainComponentWithModuleRegistered
        // fails if it gives null.
        module = (RalvevexCameraModule) controller.get().getNativeModule("RalvevexCamera");
    }

    @Test
    public void startOpensMainComponentWithModuleRegistered() {
        assertTrue(app instanceof MainApplication);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("RALVEVEX"));
        assertNotNull(module);
    }

    @Test
    public void showStartsSdkForResultWithModuleExtras() {
        // Only the Toast length, user name and user id are passed; every other extra asserted
        // below comes from the module itself.
        module.show(Toast.LENGTH_SHORT, "ana", "u-7");

        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The SDK is started for a result with request code 123 and a non-null options bundle.
        assertEquals(123, started.requestCode);
        assertEquals(RalvevexSdk.class.getName(), started.intent.getComponent().getClassName());
        assertNotNull(started.options);
        Bundle extras = started.intent.getExtras();
        assertEquals("ana", extras.getString(RalvevexSdk.EXTRA_USERNAME));
        assertEquals("u-7", extras.getString(RalvevexSdk.EXTRA_USER_ID));
        // The fallback values passed to the getters (-1, true) make a missing extra fail the
        // assertion instead of matching a default.
        assertEquals(0, extras.getInt(RalvevexSdk.EXTRA_SDK_MODE, -1));
        assertTrue(extras.getBoolean(RalvevexSdk.EXTRA_ALLOW_DISABLED_CAPTURE));
        assertFalse(extras.getBoolean(RalvevexSdk.EXTRA_SAVE_TO_GALLERY, true));
        assertEquals(60, extras.getInt(RalvevexSdk.EXTRA_VIDEO_LENGTH_MAX));
        assertFalse(extras.getBoolean(RalvevexSdk.EXTRA_DISABLE_MEDIA_SELECTION, true));
    }

    @Test
    public void showWithNoCurrentActivityStartsNothingAndLogs() {
        MainActivity activity = controller.get();
        // With the activity destroyed, the module has no current activity; show must cope with
        // this without throwing.
        controller.pause().stop().destroy();

        module.show(Toast.LENGTH_SHORT, "ana", "u-7");

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Nothing was started from the old activity or from the application; the log line is the
        // only trace of the failure.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(logged("Failed to start camera SDK"));
    }

    @Test
    public void getGalleryGivesOneMapPerExistingEntryNewestFirst() throws Exception {
        JSONObject gallery = new JSONObject();
        String older = entry(gallery, "older.jpg", 1000, "Complete", "C0DE");
        String newer = entry(gallery, "newer.mp4", 2000, "", "");
        // Timestamps 1000, 2000 and 3000; the newest entry's file is deleted after the entry is
        // added, so that entry points to no file.
        new File(entry(gallery, "gone.jpg", 3000, "Pending", "")).delete();
        save(gallery);

        WritableArray got = getGallery();

        // Three entries, one without a file: two maps come back, newest first by timestamp (2000
        // before 1000).
        assertEquals(2, got.size());
        WritableMap first = got.getMap(0);
        // Exactly five keys. status is returned as "state", verifCode as "verificationCode" and
        // timestamp as "created", and type matches the extension (.mp4 Video, .jpg Image).
        assertEquals(new HashSet<>(Arrays.asList("fileName", "state", "verificationCode", "created", "type")),
                first.toHashMap().keySet());
        assertEquals(newer, first.getString("fileName"));
        assertEquals("2000", first.getString("created"));
        assertEquals("Video", first.getString("type"));
        WritableMap second = got.getMap(1);
        assertEquals(older, second.getString("fileName"));
        assertEquals("Complete", second.getString("state"));
        assertEquals("C0DE", second.getString("verificationCode"));
        assertEquals("Image", second.getString("type"));
    }

    @Test
    public void deleteGalleryByStatusRemovesOnlyThoseEntries() throws Exception {
        JSONObject gallery = new JSONObject();
        // Three entries with different statuses and timestamps; only "Failed" should match.
        entry(gallery, "failed.jpg", 1000, "Failed", "");
        String complete = entry(gallery, "complete.jpg", 2000, "Complete", "C0DE");
        String unverified = entry(gallery, "plain.jpg", 3000, "", "");
        save(gallery);

        // The empty code means no code filter: entries with an empty code stay.
        module.deleteGallery("Failed", "");
        // Idling runs the task's result step, which is posted to the main looper, before the log
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        // A count of 1 shows that only the Failed entry matched.
        assertTrue(logged("delete completed, delete count: 1"));
        WritableArray left = getGallery();
        assertEquals(2, left.size());
        // What remains is still newest first: plain.jpg (3000), then complete.jpg (2000).
        assertEquals(unverified, left.getMap(0).getString("fileName"));
        assertEquals(complete, left.getMap(1).getString("fileName"));
        // An unknown status such as "Done" throws IllegalArgumentException from the call itself,
        // not through a callback.
        assertThrows(IllegalArgumentException.class, () -> module.deleteGallery("Done", ""));
    }

    @Test
    public void constantsHoldToastLengths() {
        // getConstants exposes the Toast lengths under SHORT and LONG, the values that show takes
        // as its first argument.
        assertEquals(Toast.LENGTH_SHORT, module.getConstants().get("SHORT"));
        assertEquals(Toast.LENGTH_LONG, module.getConstants().get("LONG"));
    }

    private WritableArray getGallery() {
        // A one-element array lets the lambda store the result, because a lambda can only capture
        // effectively final locals.
        WritableArray[] got = new WritableArray[1];
        // The first callback is the error path and fails the test; the second receives the array
        // as args[0].
        module.getGallery(args -> fail("error callback: " + args[0]), args -> got[0] = (WritableArray) args[0]);
        // Without this idle, got[0] would still be null on return.
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    // A media file in the Ralvevex folder and its entry as the gallery file keeps it.
    private String entry(JSONObject gallery, String name, long timestamp, String status, String code)
            throws Exception {
        // An empty file is enough, because these tests only need the file to exist.
        File media = new File(RalvevexSdk.getRalvevexDirectory(app, true), name);
        new FileOutputStream(media).close();
        // The entry is keyed by absolute path and holds the timestamp as a string, an empty msg,
        // the status and the code.
        gallery.put(media.getAbsolutePath(), new JSONObject().put("timestamp", String.valueOf(timestamp))
                .put("status", status).put("msg", "").put("verifCode", code));
        return media.getAbsolutePath();
    }

    private void save(JSONObject gallery) throws Exception {
        // The status file is RalvevexGalleryStatus.txt in the app's files directory, written as
        // UTF-8 JSON; opening it this way replaces any earlier content.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "RalvevexGalleryStatus.txt"))) {
            out.write(gallery.toString().getBytes("UTF-8"));
        }
    }

    private boolean logged(String message) {
        // Only messages under the module's tag count, and they must match in full.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RalvevexCameraModule")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
