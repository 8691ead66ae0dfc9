/*
 * Runs queued upload jobs and keeps a local JSON record of each media file's upload state.
 * onHandleWork reads the job's inputs from the intent and builds one digest with UploadManager. It
 * uploads the verification data first and starts the media upload only from that upload's success
 * callback. Each stage writes an entry to a gallery file and each final outcome sends a local
 * broadcast. The gallery file is one JSON object keyed by absolute media path, and every helper
 * reads, changes and rewrites the whole file.
 */
package com.ralvevex.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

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

public class UploadService extends JobIntentService {

    // Log tag
    private static final String TAG = "UploadService";

    // Filename of the gallery data file
    private static final String RalvevexGalleryFilename = "RalvevexGalleryStatus.txt";

    // Job Id of the current job/session
    static final int JOB_ID = 1090;

    // JSONObject keys for each gallery entry
    private static final String GALLERY_CODE_KEY = "verifCode";
    /**
     * Fields of one gallery entry; the media path is the entry's key in the outer object, so it
     * isn't stored inside the entry.
     */
    private static final String GALLERY_TIMESTAMP_KEY = "timestamp";
    private static final String GALLERY_STATUS_KEY = "status";
    private static final String GALLERY_MSG_KEY = "msg";

    // Input Params values/keys
    static final String PARAM_IN_FILEPATH = "pathparam";
    /**
     * Extra names that callers must use when filling the work intent; onHandleWork reads each one
     * back under the same name.
     */
    static final String PARAM_IN_USERNAME = "usernameparam";
    static final String PARAM_IN_DEVICE_TIMESTAMP = "systimestamp";
    static final String PARAM_IN_ACCESS_TOKEN = "paramAccessToken";
    static final String PARAM_IN_ACCURACY = "accuracyparam";
    static final String PARAM_IN_LAT = "latparam";
    static final String PARAM_IN_LONG = "longparam";
    static final String PARAM_IN_UPLOAD_FILE_TYPE = "paramfiletype";
    static final String PARAM_IN_PARAMS = "paramparams";
    static final String PARAM_IN_USER_ID = "useridparam";
    static final String PARAM_IN_APP_ID = "paramAppId";
    static final String PARAM_IN_API_KEY = "paramApiKey";
    static final String PARAM_IN_UUID = "paramUuid";
    static final String PARAM_IN_GPS_TIMESTAMP = "paramGpsTimestamp";
    static final String PARAM_IN_ROOTED = "paramIsRooted";

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        // Every job is enqueued under the fixed JOB_ID, and JobIntentService hands each work item
        // to onHandleWork on a background thread.
        enqueueWork(context, UploadService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // Obtain the current timezone ID
        TimeZone localTimeZone = TimeZone.getDefault();
        final String timezoneStr = localTimeZone.getID();

        // Fetch all required params from the intent that was sent to the service
        final File mediaFile = new File(intent.getStringExtra(PARAM_IN_FILEPATH));
        final String username = intent.getStringExtra(PARAM_IN_USERNAME);
        // A missing extra yields -1 for accuracy, latitude and longitude, and these values are
        // passed on unchanged.
        final int accuracy = intent.getIntExtra(PARAM_IN_ACCURACY, -1);
        final double lat = intent.getDoubleExtra(PARAM_IN_LAT, -1);
        final double lon = intent.getDoubleExtra(PARAM_IN_LONG, -1);
        // getSerializableExtra returns null when the extra is absent, and the cast then gives null
        // rather than failing.
        final UploadManager.UploadFileType uploadType =
                (UploadManager.UploadFileType) intent.getSerializableExtra(PARAM_IN_UPLOAD_FILE_TYPE);
        // Unchecked cast from the Serializable extra; the map is passed as is to both the digest
        // and the verification upload.
        final HashMap<String, String> paramMap =
                (HashMap<String, String>) intent.getSerializableExtra(PARAM_IN_PARAMS);
        final String localTimeDate = intent.getStringExtra(PARAM_IN_DEVICE_TIMESTAMP);
        final String accessToken = intent.getStringExtra(PARAM_IN_ACCESS_TOKEN);
        final String appId = intent.getStringExtra(PARAM_IN_APP_ID);
        final String apiKey = intent.getStringExtra(PARAM_IN_API_KEY);
        final String uuid = intent.getStringExtra(PARAM_IN_UUID);
        final String gpsTimestamp = intent.getStringExtra(PARAM_IN_GPS_TIMESTAMP);
        final boolean isRooted = intent.getBooleanExtra(PARAM_IN_ROOTED, false);

        // Create the upload manager object
        final UploadManager uploader = new UploadManager(uuid, apiKey, appId);

        // Build the verification digest
        final String sdkVersion = RalvevexSdk.getSdkVersion();
        // The digest is computed once here and the same value is sent by both the verification
        // upload and the later media upload.
        final String verificationDigest = uploader.getMediaDigest(mediaFile, username, lat, lon,
                accuracy, timezoneStr, paramMap, localTimeDate, gpsTimestamp, sdkVersion, isRooted);

        // Built before the verification upload starts so that the verification success callback
        // can chain straight into the media upload with it.
        final UploadManager.UploadCallback uploadMediaCallback = new UploadManager.UploadCallback() {
            @Override
            public void onUploadComplete(String verificationCode) {
                // The entry keyed by this media path is overwritten, so the Pending entry from the
                // verification stage becomes Complete with the server's code.
                writeGalleryEntry(getApplicationContext(), mediaFile, localTimeDate,
                        RalvevexSdk.GalleryUploadStatusType.Complete, verificationCode,
                        "Media upload complete");
                sendVerifiedBroadcast(verificationCode, true);
            }

            @Override
            public void onUploadFailed(String errorMsg) {
                writeGalleryEntry(getApplicationContext(), mediaFile, localTimeDate,
                        RalvevexSdk.GalleryUploadStatusType.Failed, null, errorMsg);
                // Each failure is also reported to analytics with the same error text that goes
                // into the gallery entry and the broadcast.
                MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(getApplicationContext());
                mixpanelWrapper.trackUploadFailure(errorMsg);
                sendVerifiedBroadcast(errorMsg, false);
            }
        };

        // Upload the verification information first
        uploader.uploadVerifiedHash(new UploadManager.UploadCallback() {
            @Override
            public void onUploadComplete(String verificationCode) {
                // Stored as Pending because the media itself is not yet uploaded; the verification
                // code is kept until the media stage replaces the entry.
                writeGalleryEntry(getApplicationContext(), mediaFile, localTimeDate,
                        RalvevexSdk.GalleryUploadStatusType.Pending, verificationCode,
                        "Verification upload complete");
                // Now that we have verification upload and have verif. code, upload media file
                uploader.uploadMediaFile(uploadMediaCallback, mediaFile, verificationDigest, uploadType,
                        accessToken);
            }

            @Override
            public void onUploadFailed(String errorMsg) {
                // A failed verification upload ends the job here: the media upload is never
                // started and the entry is marked Failed.
                writeGalleryEntry(getApplicationContext(), mediaFile, localTimeDate,
                        RalvevexSdk.GalleryUploadStatusType.Failed, null, errorMsg);
                MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(getApplicationContext());
                mixpanelWrapper.trackUploadFailure(errorMsg);
                sendVerifiedBroadcast(errorMsg, false);
            }
        }, accessToken, mediaFile, verificationDigest, username, accuracy, lat, lon,
                paramMap, localTimeDate, timezoneStr, gpsTimestamp, RalvevexSdk.getSdkVersion(), isRooted);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process see
     * the result.
     */
    private void sendVerifiedBroadcast(String resultMessage, boolean wasVerified) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.ralvevex.sdk.broadcast.RALVEVEX_VERIFIED");
        // RalvevexVerifiedMsg carries the verification code on success and the error text on
        // failure.
        resultIntent.putExtra("RalvevexVerifiedStatus", wasVerified);
        resultIntent.putExtra("RalvevexVerifiedMsg", resultMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    //*************************//
    // Gallery helper functions//
    //*************************//
    private static File getGalleryDataFile(Context context) {
        // The gallery file lives in the app's private files directory, so one file serves every
        // job and helper in this class.
        File directory = context.getFilesDir();

        return new File(directory, RalvevexGalleryFilename);
    }

    /**
     * A missing file and an empty file both have length 0 and give "", which insertGalleryEntry
     * treats as a new empty gallery.
     */
    private static String parseGalleryDataFileIntoStr(File file) throws IOException {
        if (file.length() == 0)
            return "";

        byte[] filebytes = new byte[(int) file.length()]; // Create file byte-array of given size
        FileInputStream fis = new FileInputStream(file);
        int bytesRead = fis.read(filebytes);                        // Read file into bytes[]
        fis.close();
        // A single read may return fewer bytes than the file holds; a short read returns null, and
        // every caller then stops without writing.
        if(bytesRead != filebytes.length && bytesRead != -1)
            return null;

        return new String(filebytes, "UTF-8");
    }

    /**
     * Adds one entry to the serialized gallery and returns the new serialization. Putting under
     * the absolute path replaces any entry for that path, so writing Pending and then Complete for
     * /a.jpg leaves a single Complete entry.
     */
    private static String insertGalleryEntry(String jsonImagesListStr, String timestamp,
                                             RalvevexSdk.GalleryUploadStatusType statusType, String verifCode,
                                             String msg, File theFile) throws JSONException {
        JSONObject jsonImagesList;

        if(jsonImagesListStr.isEmpty()) {
            jsonImagesList = new JSONObject();
        } else {
            jsonImagesList = new JSONObject(jsonImagesListStr);
        }

        // Create a new object for the given entry
        JSONObject jsonImagesEntry = new JSONObject();
        jsonImagesEntry.put(GALLERY_TIMESTAMP_KEY, timestamp);
        // A null status is stored as "", as happens for entries written by
        // writeDefaultGalleryToDB.
        jsonImagesEntry.put(GALLERY_STATUS_KEY, statusType != null ? statusType.toString() : "");
        jsonImagesEntry.put(GALLERY_MSG_KEY, msg == null || msg.isEmpty() ? "" : msg);
        jsonImagesEntry.put(GALLERY_CODE_KEY, verifCode == null || verifCode.isEmpty() ? "" : verifCode);
        // Append object to the entire list
        jsonImagesList.put(theFile.getAbsolutePath(), jsonImagesEntry);

        return jsonImagesList.toString();
    }

    /**
     * Function for writing an entry to the local gallery file
     */
    static void writeGalleryEntry(Context context, File theFile, String timestamp,
                                  RalvevexSdk.GalleryUploadStatusType statusType, String verifCode,
                                  String msg) {
        String jsonImagesListStr;
        // Read, insert and rewrite the whole file. IOException and JSONException are swallowed, so
        // the caller gets no sign that the entry was not saved.
        File ralvevexGalleryFile = getGalleryDataFile(context);

        try {
            // First parse any current content in the file
            jsonImagesListStr = parseGalleryDataFileIntoStr(ralvevexGalleryFile);
            // A short read gives null, and the method returns here so that partial data is never
            // parsed and written back.
            if(jsonImagesListStr == null) {
                return;
            }

            jsonImagesListStr = insertGalleryEntry(jsonImagesListStr, timestamp, statusType,
                    verifCode, msg, theFile);

            // Re-write file at end of process
            try (FileOutputStream fos = new FileOutputStream(ralvevexGalleryFile)) {
                fos.write(jsonImagesListStr.getBytes("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            // The gallery file is left as it was
        }
    }

    /**
     * Batch form of writeGalleryEntry: one read and one write for all files, each entry
     * timestamped with that file's lastModified milliseconds.
     */
    private static void writeGalleryEntries(Context context, File[] theFiles,
                                            RalvevexSdk.GalleryUploadStatusType statusType, String verifCode,
                                            String msg) {
        String jsonImagesListStr;
        File ralvevexGalleryFile = getGalleryDataFile(context);

        try {
            // First parse any current content in the file
            jsonImagesListStr = parseGalleryDataFileIntoStr(ralvevexGalleryFile);
            // With no files given, the method returns before the rewrite, so the file is not
            // touched.
            if(jsonImagesListStr == null || theFiles == null || theFiles.length == 0) {
                return;
            }

            for(File theFile : theFiles) {
                jsonImagesListStr = insertGalleryEntry(jsonImagesListStr,
                        String.valueOf(theFile.lastModified()), statusType, verifCode, msg, theFile);
            }

            // Re-write file at end of process
            try (FileOutputStream fos = new FileOutputStream(ralvevexGalleryFile)) {
                fos.write(jsonImagesListStr.getBytes("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            // The gallery file is left as it was
        }
    }

    /**
     * Returns null on a short read or any parse error. An empty file yields "", which JSONObject
     * cannot parse, so an empty gallery also returns null after a printed stack trace.
     */
    private static JSONObject parseGalleryDataJSON(Context context) {
        File ralvevexGalleryFile = getGalleryDataFile(context);

        try {
            String jsonImagesListStr = parseGalleryDataFileIntoStr(ralvevexGalleryFile);
            if(jsonImagesListStr == null)
                return null;
            else
                return new JSONObject(jsonImagesListStr);

        } catch (IOException|JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Function for returning the local gallery
     */
    static ArrayList<GalleryItem> getRalvevexGalleryList(Context context) {
        // Builds one GalleryItem per path key, in the JSON object's key order; filterGallery does
        // the sorting.
        ArrayList<GalleryItem> items;
        try {
            JSONObject galleryObj = parseGalleryDataJSON(context);
            if(galleryObj == null || galleryObj.length() == 0)
                return new ArrayList<>();
            items = new ArrayList<>();

            for(Iterator iterator = galleryObj.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();
                JSONObject entry = galleryObj.getJSONObject(key);
                // getString throws when an entry has no timestamp, and the catch below then
                // returns an empty list for the whole gallery.
                items.add(new GalleryItem(key, entry.getString(GALLERY_TIMESTAMP_KEY),
                        entry.optString(GALLERY_STATUS_KEY, ""), entry.optString(GALLERY_CODE_KEY, ""),
                        entry.optString(GALLERY_MSG_KEY, ""), GalleryItem.getTypeFromFilename(key)));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return items;
    }

    static void writeDefaultGalleryToDB(Context context) {
        // Public DCIM/Camera folder; listFiles returns null if the path is not a readable
        // directory.
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File root = new File(f, "Camera");

        if(root.exists()) {
            File[] files = root.listFiles();
            if(files == null || files.length <= 0)
                return;
            // Uses a null status and an empty code and message, so an existing entry for the same
            // path loses its status and code.
            UploadService.writeGalleryEntries(context, files, null, "", "");
        }
    }

    /**
     * Removes matching entries and returns how many were removed. The filter rules are given above
     * the test in the loop.
     */
    static int deleteGalleryByFilter(Context context, RalvevexSdk.GalleryUploadStatusType statusTypeFilter,
                                     String verifCodeFilter) {
        int numDeleted = 0;

        try {
            JSONObject galleryObj = parseGalleryDataJSON(context);
            if(galleryObj == null || galleryObj.length() == 0)
                return numDeleted;

            // Entries are removed through the key iterator, so galleryObj no longer holds them
            // when it is written back.
            for(Iterator iterator = galleryObj.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();
                JSONObject entry = galleryObj.getJSONObject(key);
                // Filters are OR-ed and compared case-insensitively, and an empty code is no code
                // filter. With no status filter and a null or empty code filter, every entry is
                // removed.
                if((statusTypeFilter == null && (verifCodeFilter == null || verifCodeFilter.isEmpty()))
                        || (statusTypeFilter != null && entry.getString(GALLERY_STATUS_KEY).
                        toLowerCase().equals(statusTypeFilter.toString().toLowerCase()))
                        || (verifCodeFilter != null && !verifCodeFilter.isEmpty() && entry.getString(GALLERY_CODE_KEY).
                        toLowerCase().equals(verifCodeFilter.toLowerCase()))) {
                    numDeleted++;
                    iterator.remove();
                }
            }

            // After deletion we will need to write out the object to the file
            try (FileOutputStream fos = new FileOutputStream(getGalleryDataFile(context))) {
                fos.write(galleryObj.toString().getBytes("UTF-8"));
            }
        } catch (JSONException|IOException e) {
            e.printStackTrace();
        }
        return numDeleted;
    }

    /**
     * Works on a copy, so the caller's list is not changed. The steps are: drop items whose file
     * is gone, then filter by media type and by status, then sort, then set the order.
     */
    static ArrayList<GalleryItem> filterGallery(ArrayList<GalleryItem> items,
                                                RalvevexSdk.GalleryMediaType mediaTypeFilter,
                                                RalvevexSdk.GalleryUploadStatusType statusTypeFilter,
                                                RalvevexSdk.GalleryOrderType orderTypeFilter) {
        ArrayList<GalleryItem> resList = new ArrayList<>(items);

        // First filter files loaded that don't exist anymore
        if(!resList.isEmpty()) {
            for(Iterator<GalleryItem> itr = resList.iterator(); itr.hasNext();) {
                GalleryItem item = itr.next();
                File f = new File(item.getFilename());
                if(!f.exists())
                    itr.remove();
            }
        }

        // If provided, filter by media type
        if(mediaTypeFilter != null) {
            for(Iterator<GalleryItem> itr = resList.iterator(); itr.hasNext();) {
                GalleryItem item = itr.next();
                if(item.getMediaType() != mediaTypeFilter)
                    itr.remove();
            }
        }

        // If provided, filter by status
        if(statusTypeFilter != null) {
            for(Iterator<GalleryItem> itr = resList.iterator(); itr.hasNext();) {
                GalleryItem item = itr.next();
                // Statuses are compared case-insensitively against the enum's toString, as in
                // deleteGalleryByFilter.
                if(!item.getStatus().toLowerCase().equals(statusTypeFilter.toString().toLowerCase()))
                    itr.remove();
            }
        }

        // Sorts by GalleryItem's own ordering; the list is then reversed for any order type other
        // than OldestFirst, null included, so [a, b, c] becomes [c, b, a].
        Collections.sort(resList);

        // Lastly filter by defined order preference
        if(orderTypeFilter == null || orderTypeFilter != RalvevexSdk.GalleryOrderType.OldestFirst) {
            Collections.reverse(resList);
        }

        return resList;
    }
}
