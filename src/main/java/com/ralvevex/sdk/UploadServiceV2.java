/*
 * Runs queued background jobs that upload a media file in two stages and keeps a JSON status file
 * of gallery entries in the app's private files directory. For each job, onHandleWork reads the
 * file path and metadata from the intent's PARAM_IN_* extras and computes a digest. It uploads a
 * verification hash and, only if that succeeds, uploads the media file itself. Each stage rewrites
 * the file's entry, keyed by its absolute path, and the final outcome is sent as a local
 * broadcast. Static helpers list, bulk-add, delete and filter entries, and every write reads the
 * whole JSON text, changes it and overwrites the file.
 */
package com.ralvevex.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevex.sdk.analytics.MixpanelWrapper;
import com.ralvevex.sdk.data.GalleryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadServiceV2 extends JobIntentService {
    private final static String TAG = UploadServiceV2.class.getSimpleName();

    /**
     * Every job for this service is queued under this single id, which enqueueWork passes to
     * JobIntentService.
     */
    final static int JOB_ID = 1091;
    /**
     * Intent extra keys; callers of enqueueWork must put each value under these keys, because
     * onHandleWork reads them back by the same names.
     */
    final static String PARAM_IN_FILEPATH = "pathparam";
    final static String PARAM_IN_USERNAME = "usernameparam";
    final static String PARAM_IN_USER_ID = "useridparam";
    final static String PARAM_IN_ACCURACY = "accuracyparam";
    final static String PARAM_IN_LAT = "latparam";
    final static String PARAM_IN_LONG = "longparam";
    final static String PARAM_IN_APP_ID = "paramAppid";
    final static String PARAM_IN_API_KEY = "paramApiKey";
    final static String PARAM_IN_UPLOAD_FILE_TYPE = "paramfiletype";
    final static String PARAM_IN_PARAMS = "paramparams";
    final static String PARAM_IN_ROOTED = "paramRooted";
    final static String PARAM_IN_LOC_MOCKED = "paramLocMocked";
    final static String PARAM_IN_TIMESTAMP = "systimestamp";

    /**
     * The file holds one JSON object mapping each media file's absolute path to an entry with the
     * four keys below.
     */
    private static final String RalvevexGalleryFilename = "RalvevexGalleryStatus.txt";
    private static final String GALLERY_TIMESTAMP_KEY = "timestamp";
    private static final String GALLERY_STATUS_KEY = "status";
    private static final String GALLERY_MSG_KEY = "msg";
    private static final String GALLERY_CODE_KEY = "verifCode";

    /**
     * The intent should carry the PARAM_IN_* extras; the work then runs later in onHandleWork on a
     * background thread.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UploadServiceV2.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.e(TAG, "onHandleWork called..doing stuff");
        // The device's default time zone id is sent with both the digest and the hash upload.
        final String timeZoneId = TimeZone.getDefault().getID();

        final File mediaFile = new File(intent.getStringExtra(PARAM_IN_FILEPATH));
        final String username = intent.getStringExtra(PARAM_IN_USERNAME);
        final String userID = intent.getStringExtra(PARAM_IN_USER_ID);
        final int accuracy = intent.getIntExtra(PARAM_IN_ACCURACY, -1);
        final double lat = intent.getDoubleExtra(PARAM_IN_LAT, -1);
        final double lng = intent.getDoubleExtra(PARAM_IN_LONG, -1);
        final UploadManagerV2.UploadFileType fileType = (UploadManagerV2.UploadFileType) intent.getSerializableExtra(PARAM_IN_UPLOAD_FILE_TYPE);
        final HashMap params = (HashMap) intent.getSerializableExtra(PARAM_IN_PARAMS);
        final boolean rooted = intent.getBooleanExtra(PARAM_IN_ROOTED, false);
        final boolean locMocked = intent.getBooleanExtra(PARAM_IN_LOC_MOCKED, false);
        final String timeSinceEpoch = intent.getStringExtra(PARAM_IN_TIMESTAMP);
        final String apiKey = intent.getStringExtra(PARAM_IN_API_KEY);
        final String appID = intent.getStringExtra(PARAM_IN_APP_ID);

        final UploadManagerV2 uploader = new UploadManagerV2(apiKey, appID);
        // The digest is computed once and passed to both upload stages, so the hash and the media
        // upload carry the same value.
        final String md = uploader.getMediaDigest(mediaFile, userID, username, lat, lng, params, timeSinceEpoch, timeZoneId, rooted, locMocked);

        // second stage: media file upload
        final UploadManagerV2.UploadCallback cb = new UploadManagerV2.UploadCallback() {
            @Override
            public void onUploadComplete(String msg) {
                writeGalleryEntry(getApplicationContext(), mediaFile, timeSinceEpoch, RalvevexSdk.GalleryUploadStatusType.Complete, msg, "Media upload complete");
                sendVerifiedBroadcast(msg, true);
            }

            @Override
            public void onUploadFailed(String msg) {
                writeGalleryEntry(getApplicationContext(), mediaFile, timeSinceEpoch, RalvevexSdk.GalleryUploadStatusType.Failed, null, msg);
                MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(getApplicationContext());
                mixpanelWrapper.trackUploadFailure(msg);
                sendVerifiedBroadcast(msg, false);
            }
        };

        // First stage: success overwrites the entry with status Pending, keeps msg as the code and
        // then starts the media upload with cb; failure records Failed and ends the chain, so the
        // media file is not uploaded.
        uploader.uploadVerifiedHash(new UploadManagerV2.UploadCallback() {
            @Override
            public void onUploadComplete(String msg) {
                // upval succeeded, set to pending media upload
                writeGalleryEntry(getApplicationContext(), mediaFile, timeSinceEpoch, RalvevexSdk.GalleryUploadStatusType.Pending, msg, "Verification upload complete");
                uploader.uploadMediaFile(cb, mediaFile, md, fileType);
            }

            @Override
            public void onUploadFailed(String msg) {
                writeGalleryEntry(getApplicationContext(), mediaFile, timeSinceEpoch, RalvevexSdk.GalleryUploadStatusType.Failed, null, msg);
                MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(getApplicationContext());
                mixpanelWrapper.trackUploadFailure(msg);
                sendVerifiedBroadcast(msg, false);
            }
        }, mediaFile, md, userID, username, accuracy, lat, lng, params, timeSinceEpoch, timeZoneId, rooted, locMocked);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "done doing work");
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers registered for this
     * action inside the same app get the boolean status and the message.
     */
    private void sendVerifiedBroadcast(String msg, boolean bRalvevexVerified) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.ralvevex.sdk.broadcast.RALVEVEX_VERIFIED");
        resultIntent.putExtra("RalvevexVerifiedStatus", bRalvevexVerified);
        resultIntent.putExtra("RalvevexVerifiedMsg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Stored in internal app storage from getFilesDir, which needs no external storage permission.
     */
    private static File getGalleryDataFile(Context ctx) {
        File filesDir = ctx.getFilesDir();
        return new File(filesDir, RalvevexGalleryFilename);
    }

    /**
     * Returns "" when the file is missing or empty, because File.length() is 0 in both cases, so
     * the first write creates the file. Returns null when the single read returns a count other
     * than the full length and other than -1; otherwise it returns the bytes decoded as UTF-8.
     */
    private static String parseGalleryDataFileIntoStr(File dataFile) throws IOException {
        // file is empty, return an empty string
        if(dataFile.length() == 0) {
            return "";
        }

        // read the file
        byte[] fcontent = new byte[(int) dataFile.length()];  // careful about truncation, but should be fine..
        FileInputStream inp = new FileInputStream(dataFile);
        int readlen = inp.read(fcontent);
        inp.close();
        if(readlen != fcontent.length && readlen != -1)
            return null;

        return new String(fcontent, "UTF-8");
    }

    /**
     * Parses the existing text, or starts an empty object for "", and puts a fresh entry under the
     * file's absolute path, replacing any entry for that path. A null type, code or message is
     * stored as "". For example, a Pending call stores status as the type's toString(), msg
     * "Verification upload complete" and verifCode set to the server message.
     */
    private static String insertGalleryEntry(String jsonstr, String timeSinceEpoch, RalvevexSdk.GalleryUploadStatusType type, String verificationCode, String verificationMsg, File filepath) throws  JSONException {
        JSONObject gallery = null;
        if(jsonstr.isEmpty()) {
            gallery = new JSONObject();
        } else {
            gallery = new JSONObject(jsonstr);
        }

        JSONObject file = new JSONObject();
        file.put(GALLERY_TIMESTAMP_KEY, timeSinceEpoch);
        file.put(GALLERY_STATUS_KEY, type != null ? type.toString() : "");
        file.put(GALLERY_MSG_KEY, verificationMsg == null || verificationMsg.isEmpty() ? "" : verificationMsg);
        file.put(GALLERY_CODE_KEY, verificationCode == null || verificationCode.isEmpty() ? "" : verificationCode);
        gallery.put(filepath.getAbsolutePath(), file);

        return gallery.toString();
    }

    /**
     * When the read returns null, the file is left untouched; IO and JSON errors are swallowed, so
     * the caller gets no sign that the entry was not saved.
     */
    static void writeGalleryEntry(Context ctx, File filepath, String timeSinceEpoch, RalvevexSdk.GalleryUploadStatusType type, String verificationCode, String verificationMsg) {
        File dataFile = getGalleryDataFile(ctx);

        String jsonstr;
        try {
            jsonstr = parseGalleryDataFileIntoStr(dataFile);
            if(jsonstr == null)
                return;

            jsonstr = insertGalleryEntry(jsonstr, timeSinceEpoch, type, verificationCode, verificationMsg, filepath);

            try (FileOutputStream fout = new FileOutputStream(dataFile)) {
                fout.write(jsonstr.getBytes("UTF-8"));
            }

        } catch (IOException | JSONException e) {
            // failures are ignored
        }
    }

    /**
     * Adds all files with one read and one write rather than one rewrite per file. Each timestamp
     * is the file's lastModified() in milliseconds, turned into a string. When files is null or
     * empty, the method returns before writing.
     */
    private static void writeGalleryEntries(Context ctx, File[] files, RalvevexSdk.GalleryUploadStatusType type, String verificationCode, String verificationMsg) {
        File dataFile = getGalleryDataFile(ctx);

        String jsonstr;
        try {
            jsonstr = parseGalleryDataFileIntoStr(dataFile);
            if (jsonstr == null || files == null || files.length == 0)
                return;

            for (File fp : files) {
                jsonstr = insertGalleryEntry(jsonstr, String.valueOf(fp.lastModified()), type, verificationCode, verificationMsg, fp);
            }

            try (FileOutputStream fout = new FileOutputStream(dataFile)) {
                fout.write(jsonstr.getBytes("UTF-8"));
            }

        } catch (IOException | JSONException e) {
            // failures are ignored
        }
    }

    /**
     * Returns null on a short read or invalid JSON. An empty or missing file yields "", and new
     * JSONObject("") throws JSONException, so that case also returns null after printing the stack
     * trace.
     */
    private static JSONObject parseGalleryDataJSON(Context context) {
        File dataFile = getGalleryDataFile(context);

        try {
            String gallery = parseGalleryDataFileIntoStr(dataFile);
            if(gallery == null)
                return null;

            return new JSONObject(gallery);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null or empty gallery gives an empty list. Every entry must have a timestamp, because
     * getString throws when the key is absent and the catch then discards the whole list; the
     * other fields default to "".
     */
    static ArrayList<GalleryItem> getRalvevexGalleryList(Context context) {
        try {
            JSONObject gallery = parseGalleryDataJSON(context);
            if (gallery == null || gallery.length() == 0)
                return new ArrayList<>();

            ArrayList<GalleryItem> galleryItems = new ArrayList<>();
            Iterator<String> it = gallery.keys();
            while (it.hasNext()) {
                String fname = it.next();
                JSONObject item = gallery.getJSONObject(fname);
                galleryItems.add(new GalleryItem(
                        fname,
                        item.getString(GALLERY_TIMESTAMP_KEY),
                        item.optString(GALLERY_STATUS_KEY, ""),
                        item.optString(GALLERY_CODE_KEY, ""),
                        item.optString(GALLERY_MSG_KEY, ""),
                        GalleryItem.getTypeFromFilename(fname))
                );
            }

            return galleryItems;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Parses default DCIM folder, and writes each file as a gallery entry
     * @param ctx Application context.
     */
    static void writeDefaultGalleryToDB(Context ctx) {
        // Only the top level of DCIM/Camera is scanned. listFiles() also returns subdirectories,
        // and each is recorded like a file.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File camera = new File(dcim, "Camera");
        if(!camera.exists())
            return;

        File[] contents = camera.listFiles();
        if(contents == null || contents.length <= 0)
            return;

        // Entries are written with a null status and empty code and message. Any earlier entry for
        // the same path is replaced, so its upload status and code are lost.
        writeGalleryEntries(ctx, contents, null, "", "");
    }

    /**
     * Returns how many entries were removed. A JSONException from an entry missing the status or
     * code key stops the loop before the file is written, and the count reached so far is
     * returned.
     */
    static int deleteGalleryByFilter(Context ctx, RalvevexSdk.GalleryUploadStatusType status, String verificationCode) {
        JSONObject gallery;
        int count = 0;
        try {
            gallery = parseGalleryDataJSON(ctx);
            if (gallery == null || gallery.length() == 0)
                return count;

            Iterator<String> it = gallery.keys();
            while (it.hasNext()) {
                JSONObject item = gallery.getJSONObject(it.next());
                // An entry is kept only when at least one filter is set and neither filter
                // matches, case-insensitively. An empty code is no code filter, so with a null
                // status and a null or empty code, every entry is deleted.
                if ((status != null || (verificationCode != null && !verificationCode.isEmpty())) &&
                        !(status != null && item.getString(GALLERY_STATUS_KEY).toLowerCase().equals(status.toString().toLowerCase())) &&
                        !(verificationCode != null && !verificationCode.isEmpty() && item.getString(GALLERY_CODE_KEY).toLowerCase().equals(verificationCode.toLowerCase())))
                    continue;

                count++;

                // remove from the json object
                it.remove();
            }

            // The file is rewritten even when nothing was removed.
            try (FileOutputStream fout = new FileOutputStream(getGalleryDataFile(ctx))) {
                fout.write(gallery.toString().getBytes("UTF-8"));
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Filters gallery entries by any param set, then sorts them.
     * @param items The items to perform the filter on; should be the current gallery.
     * @param type Optional filter, set null if no filter.
     * @param status Optional filter, set null if no filter.
     * @param order Optional sort; GalleryOrderType.OldestFirst keeps the natural order,
     *              anything else (or null) reverses it.
     *
     * @return Sorted/filtered list.
     */
    static ArrayList<GalleryItem> filterGallery(ArrayList<GalleryItem> items,
                                                RalvevexSdk.GalleryMediaType type,
                                                RalvevexSdk.GalleryUploadStatusType status,
                                                RalvevexSdk.GalleryOrderType order) {
        // Removals act on this copy, so the caller's list keeps its items and order.
        ArrayList<GalleryItem> filtered = new ArrayList<>(items);

        // remove items that no longer exist
        if(!filtered.isEmpty()) {
            Iterator<GalleryItem> it = filtered.iterator();
            while(it.hasNext()) {
                GalleryItem gi = it.next();
                // Entries whose file has since been deleted or moved are dropped, so stale paths
                // left in the JSON file never reach the result.
                File f = new File(gi.getFilename());
                if(!f.exists())
                    it.remove();
            }
        }

        // filter by media type
        if (type != null) {
            Iterator<GalleryItem> it = filtered.iterator();
            while (it.hasNext()) {
                GalleryItem item = it.next();
                if (item.getMediaType() != type)
                    it.remove();
            }
        }

        // filter by upload status
        if (status != null) {
            Iterator<GalleryItem> it = filtered.iterator();
            while (it.hasNext()) {
                GalleryItem item = it.next();
                String itemStatus = item.getStatus();
                // An item's stored status must equal the filter's toString() ignoring case.
                // Entries added by writeDefaultGalleryToDB hold "" as their status.
                if (!itemStatus.toLowerCase().equals(status.toString().toLowerCase()))
                    it.remove();
            }
        }

        // sort
        Collections.sort(filtered);
        // Sorting uses GalleryItem's own ordering, and the reverse follows it, so any order other
        // than OldestFirst gives the opposite of that ordering.
        if(order == null || order != RalvevexSdk.GalleryOrderType.OldestFirst)
            Collections.reverse(filtered);

        return filtered;
    }
}
