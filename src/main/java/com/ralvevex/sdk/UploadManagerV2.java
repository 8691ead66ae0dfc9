package com.ralvevex.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.ralvevex.sdk.security.SecurityHelperV2;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends data in two requests: an encrypted metadata request, then the media file with an encrypted
 * digest. The retry counter and background thread belong to the instance, so every request made
 * through one instance shares them.
 */
class UploadManagerV2 {

    // Log tag
    private static final String TAG = "UploadManagerV2";

    // Constants
    private static final int RESULT_CODE_SUCCESS = 200;
    /**
     * One request makes at most 21 attempts, the first plus 20 retries. The delays alone add up to
     * 20 x 15 s = 300 s before the final failure callback.
     */
    private static final int MAX_RETRIES = 20;
    private static final int DURATION_BETWEEN_RETRIES_MS = 15 * 1000; // 15 sec

    // Response body JSON strings
    private static final String RESPONSE_JSON_CODE_KEY = "response_code";
    /**
     * Read only when response_code equals RESULT_CODE_SUCCESS. A 2xx HTTP reply without it ends in
     * onUploadFailed, not a retry.
     */
    private static final String RESPONSE_JSON_VERIF_KEY = "verification_code";

    // Upload URLs
    private static final String UPLOAD_URL_VERIFICATION_V2 =
            "https://staging-sdk.vendor.example/framework/v2/upload";
    private static final String UPLOAD_URL_MEDIA_V2 =
            "https://staging-sdk.vendor.example/framework/v2/upload-media";
    private static final String UPLOAD_URL_VERIFICATION_RELEASE_V2 =
            "https://sdk.vendor.example/framework/v2/upload";
    private static final String UPLOAD_URL_MEDIA_RELEASE_V2 =
            "https://sdk.vendor.example/framework/v2/upload-media";

    // Mimetypes
    private static final MediaType MIMETYPE_JPG = MediaType.parse("image/jpeg");
    private static final MediaType MIMETYPE_MP4 = MediaType.parse("video/mp4");
    private static final MediaType MIMETYPE_BINARY = MediaType.parse("application/octet-stream");

    // Upload json keys
    private static final String BODY_KEY_PARAMS = "params";
    private static final String BODY_KEY_USER_ID = "user_id";
    private static final String BODY_KEY_USERNAME = "username";
    private static final String BODY_KEY_LAT = "lat";
    private static final String BODY_KEY_LONG = "lng";
    private static final String BODY_KEY_TIMEZONE_ID = "tz";
    private static final String BODY_KEY_API_KEY = "api_key";
    private static final String BODY_KEY_APP_ID = "app_id";
    private static final String BODY_KEY_DIGEST_META = "digestMeta";
    private static final String BODY_KEY_ACCURACY = "accuracy";
    private static final String BODY_KEY_DIGEST = "digest";
    private static final String BODY_KEY_LOCAL_TIME_DATE = "bodyTimeDate";
    private static final String BODY_KEY_ROOTED = "bodyIsRooted";
    private static final String BODY_KEY_MOCKED_LOC = "bodyMockLoc";

    // Retries attempted
    private int mRetries;

    // Variables
    private String mApiKey;
    private String mAppId;

    private OkHttpClient mClient;

    // Background thread to upload media on
    private HandlerThread mBgThread = new HandlerThread("MyRalvevexUploadThread");
    private Handler mBgHandler;

    /**
     * The first attempt of each request runs on the calling thread, because OkHttp's execute()
     * blocks. Only retries run on mBgThread, after a delay.
     */
    UploadManagerV2(String apiKey, String appId) {
        mBgThread.start();
        mBgHandler = new Handler(mBgThread.getLooper());
        mRetries = 0;
        mApiKey = apiKey;
        mAppId = appId;

        // Create a HTTP client that will be used for all requests
        mClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(50, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build();
    }

    interface UploadCallback {
        void onUploadComplete(String verificationCode);
        void onUploadFailed(String errorMsg);
    }

    // Available file types for uploading
    public enum UploadFileType {
        IMAGE,
        VIDEO
    }

    /**
     * An empty paramsMap is hashed as "" rather than "{}", the same encoding uploadVerifiedHash
     * uses for its params field, so the two must stay identical. A null map throws. Coordinates
     * are hashed as String.valueOf text, e.g. 12.5 becomes "12.5".
     */
    String getMediaDigest(File mediaFile, String userId, String username, double lat, double lon,
                          Map<String, String> paramsMap, String localTimeDate, String timeZoneId,
                          boolean bodyIsRooted, boolean bodyIsLocMocked) {
        SecurityHelperV2 securityHelper = new SecurityHelperV2();

        return securityHelper.getHmacHashValue(mediaFile, mAppId, mApiKey, userId, username,
                String.valueOf(lat), String.valueOf(lon), timeZoneId, paramsMap.isEmpty() ? "" :
                        new JSONObject(paramsMap).toString(), localTimeDate, bodyIsRooted, bodyIsLocMocked);
    }

    /**
     * The API key, app ID and digest must all be non-empty. Otherwise the failure callback fires
     * and nothing is sent.
     */
    void uploadVerifiedHash(@NonNull final UploadCallback callback, final File mediaFile,
                            final String digest, final String userId, final String username,
                            final float accuracy, final double lat, final double lon,
                            final Map<String, String> paramsMap, final String localTimeDate,
                            final String timeZoneId, boolean bodyIsRooted, boolean bodyIsLocMocked) {
        // Ensure that the apiKey, appId and digest strings have been supplied
        if (mApiKey == null || mAppId == null || mApiKey.isEmpty() || mAppId.isEmpty() ||
                digest == null || digest.isEmpty()) {
            callback.onUploadFailed("Upload failed due to invalid security configuration! " +
                    "Please try again");
            return;
        }

        String verificationDigest;
        byte[] bodyEncodedAESKey;
        byte[] jsonDataEncrypted;

        SecurityHelperV2 securityHelper = new SecurityHelperV2();
        // The verification digest below is computed with a null file, so it covers only the
        // metadata fields, not the media bytes.
        JSONObject jsonBodyOpts = new JSONObject();

        // Create the JSON for the body- this includes all params that are not the file
        // serialized/minimized JSON object (without white spaces)
        String paramsJSONString = paramsMap.isEmpty() ? "" : new JSONObject(paramsMap).toString();

        // A verification digest needs to be calculated for this request
        verificationDigest = securityHelper.getHmacHashValue(null, mAppId,
                mApiKey, userId, username, String.valueOf(lat), String.valueOf(lon), timeZoneId,
                paramsJSONString, localTimeDate, bodyIsRooted, bodyIsLocMocked);

        // Generate AES secret key for encryption of the digest/data and encrypt it with RSA
        try {
            // "params" holds the map as a JSON string, not as a nested object, so {"k":"v"} is
            // sent as the string "{\"k\":\"v\"}". The key is left out when the map is empty.
            jsonBodyOpts.put(BODY_KEY_APP_ID, mAppId)
                    .put(BODY_KEY_API_KEY, mApiKey)
                    .put(BODY_KEY_USER_ID, userId)
                    .put(BODY_KEY_USERNAME, username)
                    .put(BODY_KEY_LAT, lat)
                    .put(BODY_KEY_LONG, lon)
                    .put(BODY_KEY_ACCURACY, accuracy)
                    .put(BODY_KEY_TIMEZONE_ID, timeZoneId)
                    .put(BODY_KEY_DIGEST, digest)
                    .put(BODY_KEY_LOCAL_TIME_DATE, localTimeDate)
                    .put(BODY_KEY_ROOTED, bodyIsRooted)
                    .put(BODY_KEY_MOCKED_LOC, bodyIsLocMocked)
                    .put(BODY_KEY_DIGEST_META, verificationDigest);
            if (!paramsMap.isEmpty())
                jsonBodyOpts.put(BODY_KEY_PARAMS, paramsJSONString);

            // Encrypt the JSON body with AES-GCM
            jsonDataEncrypted = securityHelper.encryptGcm(jsonBodyOpts.toString().getBytes(),
                        SecurityHelperV2.KeyAlgorithm.AES, SecurityHelperV2.KEY_LEN_128);
            // The AES key bytes are read from the same helper, after encryptGcm has run. Only
            // those bytes travel, wrapped with RSA, so both calls stay on one SecurityHelperV2
            // instance and in this order.
            byte[] secretKeyBytes = securityHelper.secretKeyToBytes(SecurityHelperV2.KeyAlgorithm.AES);
            bodyEncodedAESKey = securityHelper.encryptRsa(secretKeyBytes);
        } catch (JSONException ex) {
            callback.onUploadFailed("Upload failed because media doesn't exist " +
                    "or JSON format/security error.");
            return;
        } catch (Throwable ex) {
            callback.onUploadFailed("Upload failed because media doesn't exist " +
                    "or JSON format/security error.");
            // Any other error is reported to the callback and still rethrown, so the caller gets
            // both.
            throw ex;
        }

        // The media file is checked here even though this request does not carry it, since the
        // media upload that follows needs it. A null mediaFile throws here.
        if (jsonDataEncrypted == null || bodyEncodedAESKey == null || !mediaFile.exists()) {
            callback.onUploadFailed("Upload failed because media doesn't exist " +
                    "or JSON format/security error.");
            return;
        }

        String uploadUrl;

        // Build the request to the sandbox server in Development Mode and the Release server otherwise
        if(RalvevexSdk.sBuildMode == RalvevexSdk.BuildMode.DEBUG) {
            // DEBUG build mode sends to the staging host; every other mode sends to the release
            // host.
            uploadUrl = UPLOAD_URL_VERIFICATION_V2;
        } else {
            uploadUrl = UPLOAD_URL_VERIFICATION_RELEASE_V2;
        }

        // Build and send the request
        buildAndSendRequest(callback, null, null, uploadUrl,
                bodyEncodedAESKey, jsonDataEncrypted);
    }

    void uploadMediaFile(@NonNull final UploadCallback callback, @NonNull File mediaFile, final String digest,
                         UploadFileType uploadFileType) {
        // Ensure that the digest has been supplied and that the file exists
        if (digest == null || digest.isEmpty() || mediaFile == null || !mediaFile.exists()) {
            callback.onUploadFailed("Upload failed due to an invalid security or media file configuration");
            return;
        }

        JSONObject jsonBodyOpts = new JSONObject();

        byte[] bodyEncodedAESKey;
        byte[] jsonDataEncrypted;

        SecurityHelperV2 securityHelper = new SecurityHelperV2();
        try {
            jsonBodyOpts.put(BODY_KEY_DIGEST, digest);

            // Encrypt the JSON body with AES-GCM
            jsonDataEncrypted = securityHelper.encryptGcm(jsonBodyOpts.toString().getBytes(),
                    SecurityHelperV2.KeyAlgorithm.AES, SecurityHelperV2.KEY_LEN_128);
            byte[] secretKeyBytes = securityHelper.secretKeyToBytes(SecurityHelperV2.KeyAlgorithm.AES);
            bodyEncodedAESKey = securityHelper.encryptRsa(secretKeyBytes);
        } catch (JSONException ex) {
            callback.onUploadFailed("Upload failed because the media doesn't exist " +
                    "or there was a security error.");
            return;
        } catch (Throwable ex) {
            callback.onUploadFailed("Upload failed because the media doesn't exist " +
                    "or there was a security error.");
            throw ex;
        }

        if (jsonDataEncrypted == null || bodyEncodedAESKey == null) {
            callback.onUploadFailed("Upload failed because the media doesn't exist " +
                    "or there was a security error.");
            return;
        }

        // Get mimetype based on file type
        MediaType uploadFileMimeType;
        if (uploadFileType == UploadFileType.IMAGE) {
            // Anything other than IMAGE, including null, is sent as video/mp4.
            uploadFileMimeType = MIMETYPE_JPG;
        } else {
            uploadFileMimeType = MIMETYPE_MP4;
        }

        String uploadUrl;

        // Build the url for the server request
        if(RalvevexSdk.sBuildMode == RalvevexSdk.BuildMode.DEBUG) {
            uploadUrl = UPLOAD_URL_MEDIA_V2;
        } else {
            uploadUrl = UPLOAD_URL_MEDIA_RELEASE_V2;
        }

        // Build and send the request
        buildAndSendRequest(callback, mediaFile, uploadFileMimeType, uploadUrl,
                bodyEncodedAESKey, jsonDataEncrypted);
    }

    /**
     * This function is used for building and sending a server POST request
     */
    private void buildAndSendRequest(@NonNull final UploadCallback callback, final File mediaFile,
                                     final MediaType uploadFileMimeType, final String uploadUrl,
                                     final byte[] bodyEncodedAESKey, final byte[] jsonDataEncrypted) {
        // Parts carry no names or headers, so they are told apart only by position: media file (if
        // any), then the RSA-wrapped key, then the encrypted JSON. OkHttp's builder defaults to
        // multipart/mixed.
        MultipartBody requestBody = null;

        // Build the request body and add the media file & encrypted key/JSON bytes
        if (bodyEncodedAESKey != null && jsonDataEncrypted != null) {
            if (mediaFile != null && uploadFileMimeType != null) {
                requestBody = new MultipartBody.Builder()
                        .addPart(RequestBody.create(uploadFileMimeType, mediaFile))
                        .addPart(RequestBody.create(MIMETYPE_BINARY, bodyEncodedAESKey))
                        .addPart(RequestBody.create(MIMETYPE_BINARY, jsonDataEncrypted)).build();
            } else {
                requestBody = new MultipartBody.Builder()
                        .addPart(RequestBody.create(MIMETYPE_BINARY, bodyEncodedAESKey))
                        .addPart(RequestBody.create(MIMETYPE_BINARY, jsonDataEncrypted)).build();
            }
        }

        // Ensure a request body is availabel and a upload url is defined
        if (uploadUrl == null || requestBody == null) {
            // Returns without any callback. Both callers reject a null key or payload before
            // reaching this point.
            return;
        }

        // Build the request and send it to the server
        Request request = new Request.Builder().url(UploadManager.serverUrl(uploadUrl)).post(requestBody).build();
        try {
            // Blocking call; on a retry it runs on mBgThread.
            Response response = mClient.newCall(request).execute();
            try {
                String responseBody = "";
                ResponseBody body = response.body();

                if (body != null){
                    // string() consumes the whole body and can be read once. The finally block
                    // closes the response on every path out of this try.
                    responseBody = body.string();
                }

                // Parse the response from the server
                if (!response.isSuccessful()) {
                    // Server error so perform a retry
                    performRequestRetry(callback, mediaFile, uploadFileMimeType,  uploadUrl, bodyEncodedAESKey,
                            jsonDataEncrypted, "Server error occurred");
                } else if (!responseBody.isEmpty()) {
                    // The request got its answer, so the next one on this instance starts from zero
                    resetRetries();
                    // Response returned successfully... parse out json
                    JSONObject responseObject = new JSONObject(responseBody);
                    // A missing or non-integer response_code throws JSONException, which fails at
                    // once without a retry. Only a non-2xx HTTP status or an IOException is
                    // retried.
                    int responseCode = responseObject.getInt(RESPONSE_JSON_CODE_KEY);

                    if (responseCode == RESULT_CODE_SUCCESS &&
                            responseObject.has(RESPONSE_JSON_VERIF_KEY)) {
                        // Fire a callback with the verification code
                        callback.onUploadComplete(responseObject.getString(RESPONSE_JSON_VERIF_KEY));
                    } else {
                        // Sever error code received or no entry in response
                        callback.onUploadFailed("Received an error code from server, " +
                                "or received an empty verification" + responseCode);
                    }
                } else {
                    // Response was empty
                    resetRetries();
                    callback.onUploadFailed("Received an empty response from server");
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch (IOException e) {
            // Perform a retry
            performRequestRetry(callback, mediaFile, uploadFileMimeType,  uploadUrl, bodyEncodedAESKey,
                    jsonDataEncrypted, "Network error occurred");
        } catch (JSONException ex) {
            // Parse errors are not retried. The counter is cleared so the next request on this
            // instance starts from zero.
            resetRetries();
            callback.onUploadFailed("Upload failed due to JSON parsing error!");
        }
    }

    // Clears the retry counter under the lock that the retry paths take.
    private synchronized void resetRetries() {
        mRetries = 0;
    }

    /**
     * This function is used for performing/queuing a retry request for the server notification
     */
    private void performRequestRetry(@NonNull final UploadCallback callback, final File mediaFile,
                                     final MediaType uploadFileMimeType, final String uploadUrl,
                                     final byte[] bodyEncodedAESKey, final byte[] jsonDataEncrypted,
                                     final String errorMessage) {
        // Increase retries- check if below the max # of retries and perform retry if necessary
        // Otherwise fire the failure callback
        synchronized (this) {
            // Synchronized because the counter is changed both from the caller's thread and from
            // mBgThread.
            if (mRetries < MAX_RETRIES) {
                mRetries++;
                // The same encrypted bytes are resent, so the key and payload are not regenerated
                // between attempts.
                mBgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buildAndSendRequest(callback, mediaFile, uploadFileMimeType, uploadUrl, bodyEncodedAESKey,
                                jsonDataEncrypted);
                    }
                }, DURATION_BETWEEN_RETRIES_MS);
            } else {
                // Reset so that a later request on this instance gets its full set of retries.
                mRetries = 0;
                callback.onUploadFailed(errorMessage);
            }
        }
    }
}
