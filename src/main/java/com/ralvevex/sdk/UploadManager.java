package com.ralvevex.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.ralvevex.sdk.security.SecurityHelper;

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
 * Upload manager that sends encrypted configuration, verification and media requests
 * with okhttp and reports the results through callback interfaces.
 */
class UploadManager {

    private static final String TAG = "UploadManager";

    private static final String UPLOAD_URL_VERIFICATION = "https://staging-sdk.example/framework/v3/capture";
    private static final String UPLOAD_URL_VERIFICATION_RELEASE = "https://sdk.example/framework/v3/capture";
    private static final String UPLOAD_URL_MEDIA = "https://staging-sdk.example/framework/v3/capture-media";
    private static final String UPLOAD_URL_MEDIA_RELEASE = "https://sdk.example/framework/v3/capture-media";
    private static final String UPLOAD_URL_CONFIGURE = "https://staging-sdk.example/framework/v3/configure";
    private static final String UPLOAD_URL_CONFIGURE_RELEASE = "https://sdk.example/framework/v3/configure";

    // When the system property ralvevex.server holds a base URL (e.g. http://127.0.0.1:8080), it
    // takes the place of the scheme and host of every endpoint of both upload managers.
    static String serverUrl(String url) {
        String server = System.getProperty("ralvevex.server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    // Headers
    private static final String UPLOAD_HEADER_NAME = "authorization";

    // Body data names used to characterize the encrypted AES key and json bodies
    private static final String BODY_KEY_API_KEY = "api_key";
    private static final String BODY_KEY_APP_ID = "app_id";
    private static final String BODY_KEY_ROOTED = "is_rooted";
    private static final String BODY_KEY_SDK_PLATFORM = "sdk_platform";
    private static final String BODY_KEY_SDK_VER = "sdk_version";
    private static final String BODY_KEY_UNIQUE_ID = "unique_id";
    private static final String BODY_KEY_PARAMS = "params";
    private static final String BODY_KEY_MEDIA_DIGEST = "media_digest";
    private static final String BODY_KEY_METADATA_DIGEST = "metadata_digest";
    private static final String BODY_KEY_LAT = "lat";
    private static final String BODY_KEY_LONG = "lng";
    private static final String BODY_KEY_ACCURACY = "accuracy";
    private static final String BODY_KEY_GPS_TIMESTAMP = "gps_ts";
    private static final String BODY_KEY_USERNAME = "username";
    private static final String BODY_KEY_TIMEZONE = "tz";
    private static final String BODY_KEY_DEVICE_TIME = "device_time";

    // Response json data names
    private static final String RESPONSE_JSON_VERIF_KEY = "verification_code";
    private static final String RESPONSE_JSON_CODE_KEY = "response_code";
    private static final String RESPONSE_JSON_ACCURACY = "accuracy_threshold";
    private static final String RESPONSE_JSON_TOKEN = "jwt_token";
    private static final String RESPONSE_JSON_DISABLE_VIDEO = "disable_video_selection";
    private static final String RESPONSE_JSON_DISABLE_SAVE_ROLL = "disable_save_to_camera_roll";
    private static final String RESPONSE_JSON_ALLOW_ROOTED = "allow_rooted_device_capture";

    // Response codes
    private static final int RESULT_CODE_SUCCESS = 200; // Everything's good!
    /**
     * This value is compared against response_code inside the JSON body, not the HTTP status. A
     * real HTTP 403 fails isSuccessful() and goes down the retry path instead.
     */
    private static final int RESULT_CODE_TOKEN_EXPIRED = 403;

    // Mime types for media files
    private static final MediaType MIMETYPE_JPG = MediaType.parse("image/jpeg");
    private static final MediaType MIMETYPE_MP4 = MediaType.parse("video/mp4");
    private static final MediaType MIMETYPE_BINARY = MediaType.parse("application/octet-stream"); // For encrypted parts

    // Interface callback objects
    interface UploadCallback {
        void onUploadComplete(String verifCode);
        void onUploadFailed(String failedMessage);
    }

    interface ConfigureCallback {
        void onConfigureComplete(String token, int accuracy, boolean allowRooted, boolean disableVideo, boolean disableSaveToRoll);
        void onConfigureFailed(String failedMessage);
    }

    // Private variables
    private Handler mBgHandler;
    private HandlerThread mBgThread = new HandlerThread("MyMediaUploadThread");
    private OkHttpClient mClient;
    private int mRetries;
    private String mApiKey, mAppId, mUniqueId;
    /**
     * 20 retries at 15000 ms each add up to 300000 ms, or 5 minutes of waiting alone. Each attempt
     * can add up to 30 s connect plus 50 s read or write time.
     */
    private static final int MAX_RETRIES = 20;
    private static final int DURATION_BETWEEN_RETRIES_MS = 15000;

    // Constructor that starts the background thread and sets up the OkHttpClient
    UploadManager(String uniqueId, String apiKey, String appId) {
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not running.
        mBgThread.start();
        mBgHandler = new Handler(mBgThread.getLooper());
        mRetries = 0;
        mApiKey = apiKey;
        mAppId = appId;
        mUniqueId = uniqueId;

        // OkHttp's own retryOnConnectionFailure works inside a single call and does not count
        // toward mRetries.
        mClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(50, TimeUnit.SECONDS) // write timeout
                .readTimeout(50, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Computes the HMAC digest over the media file and its metadata fields.
     */
    String getMediaDigest(File media, String username, double latValue, double lngValue, int accuracyValue,
                        String tzValue, Map<String, String> jsonParams, String deviceTime, String gpsTimestamp, String appVersion, boolean rootedDevice) {

        // Convert parameter fields to an hmac
        SecurityHelper security = new SecurityHelper();
        // An empty map becomes "" rather than "{}". uploadVerifiedHash follows the same rule for
        // the metadata digest, so both digests see the same params encoding.
        String paramsStr = (jsonParams.isEmpty()) ? "" : new JSONObject(jsonParams).toString();
        return security.getHmacHashValue(media, username,
                String.valueOf(latValue), String.valueOf(lngValue),
                String.valueOf(accuracyValue), tzValue, paramsStr, deviceTime, gpsTimestamp, appVersion, rootedDevice);
    }

    void uploadConfiguration(ConfigureCallback callback) {
        // Set up the OkHttp post request for media and json request body
        SecurityHelper security = new SecurityHelper();
        JSONObject configInitData = new JSONObject();
        byte[] encryptedInitData = null;
        byte[] encryptedAes = null;

        try {
            configInitData.put(BODY_KEY_UNIQUE_ID, mUniqueId)
                    .put(BODY_KEY_APP_ID, mAppId)
                    .put(BODY_KEY_API_KEY, mApiKey);
            encryptedInitData = security.encryptGcm(configInitData.toString().getBytes(),
                    SecurityHelper.KeyAlgorithm.AES, SecurityHelper.KEY_LEN_128);

            // Encrypt the AES key
            encryptedAes = security.encryptRsa(security.secretKeyToBytes(SecurityHelper.KeyAlgorithm.AES));
        } catch (JSONException e) {
            // JSON errors while building the body are reported once and end the request without
            // any retry.
            callback.onConfigureFailed("Upload failed because media doesn't exist or JSON format/security error.");
            return;
        } catch (Throwable e) {
            callback.onConfigureFailed("Upload failed because media doesn't exist or JSON format/security error.");
            throw e;
        }

        // Both encrypted parts must be present before sending. Otherwise the callback gets one
        // failure and nothing is sent.
        if (encryptedInitData != null && encryptedAes != null) {
            buildAndSendConfigureRequest(callback, encryptedAes, encryptedInitData);
        } else {
            callback.onConfigureFailed("Upload failed because media doesn't exist or JSON format/security error.");
        }
    }

    /**
     * Build and send a verification request to the server for the particular media.
     *
     * @param callback              Interface for allowing calling class to act upon server responses.
     * @param token                 Access token sent in the authorization header.
     * @param mediaVerificationFile Media image/video that must exist for the request to be sent.
     * @param mediaDigest           Digest of the media, sent as part of the encrypted JSON body.
     */
    void uploadVerifiedHash(UploadCallback callback, String token, File mediaVerificationFile,
                            String mediaDigest,
                            String username,
                            int accuracy,
                            double lat,
                            double lng,
                            Map<String, String> requestParams,
                            String deviceTime,
                            String tz,
                            String gpsTimestamp,
                            String appVer,
                            boolean rooted
    ) {
        /** Making sure we have all required params */
        if (mApiKey == null || mAppId == null || mApiKey.isEmpty() || mAppId.isEmpty()
                || mediaDigest == null || mediaDigest.isEmpty()) {
            callback.onUploadFailed("Upload failed due to invalid security configuration! Please try again");
            return;
        }

        // Set up the OkHttp post request for media and json request body
        SecurityHelper security = new SecurityHelper();

        // Convert parameters to JSON string
        JSONObject jsonParams = new JSONObject(requestParams);
        // paramsStr feeds both the metadata digest and the params field, so within one call the
        // hashed text and the sent text are identical.
        String paramsStr = (requestParams.isEmpty()) ? "" : jsonParams.toString();
        // generate metadata_digest for verification request, without hashing the media file
        String metadataDigest = security.getHmacHashValue(null, username, String.valueOf(lat), String.valueOf(lng), String.valueOf(accuracy), tz, paramsStr, deviceTime, gpsTimestamp, appVer, rooted);

        // Local variables to hold the encrypted json data and AES key associated
        byte[] encryptedJson = null;
        byte[] encryptedAes = null;

        // Write the JSON body
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(BODY_KEY_USERNAME, username)
                    .put(BODY_KEY_LAT, lat) // Lat
                    .put(BODY_KEY_LONG, lng) // Lng
                    .put(BODY_KEY_GPS_TIMESTAMP, gpsTimestamp) // gps_ts
                    .put(BODY_KEY_ACCURACY, accuracy) // Accuracy
                    .put(BODY_KEY_TIMEZONE, tz) // tz
                    .put(BODY_KEY_MEDIA_DIGEST, mediaDigest) // media_digest
                    .put(BODY_KEY_DEVICE_TIME, deviceTime) // device_time
                    .put(BODY_KEY_METADATA_DIGEST, metadataDigest)
                    .put(BODY_KEY_SDK_VER, appVer)
                    .put(BODY_KEY_ROOTED, rooted)
                    .put(BODY_KEY_SDK_PLATFORM, "Android");
            // Add params
            if (!requestParams.isEmpty()) {
                // The params key is left out entirely when the map is empty, matching the "" used
                // in the digest.
                jsonData.put(BODY_KEY_PARAMS, paramsStr);
            }

            // Encrypt the JSON
            encryptedJson = security.encryptGcm(jsonData.toString().getBytes(), SecurityHelper.KeyAlgorithm.AES, SecurityHelper.KEY_LEN_128);

            // Encrypt the AES key
            encryptedAes = security.encryptRsa(security.secretKeyToBytes(SecurityHelper.KeyAlgorithm.AES));
        } catch (JSONException e) {
            callback.onUploadFailed("Upload failed because media doesn't exist or JSON format/security error.");
            return;
        } catch (Throwable e) {
            callback.onUploadFailed("Upload failed because media doesn't exist or JSON format/security error.");
            throw e;
        }

        // The verification file is only checked for existence here. It is never attached, since
        // null file and mimetype go out with a two-part body.
        if (encryptedJson != null && encryptedAes != null && mediaVerificationFile.exists()) {
            // Pass the encrypted JSON as well as the encrypted AES key, without the media file
            buildAndSendMediaRequest(callback, null, null,
                    (RalvevexSdk.sBuildMode == RalvevexSdk.BuildMode.DEBUG) ? UPLOAD_URL_VERIFICATION : UPLOAD_URL_VERIFICATION_RELEASE,
                    encryptedAes, encryptedJson, token, false);
        } else {
            callback.onUploadFailed("Upload failed because media doesn't exist or JSON format/security error.");
        }
    }

    /**
     * Uploads the actual media file together with its encrypted media digest.
     */
    void uploadMediaFile(UploadCallback callback, File mediaFile, String mediaDigest, UploadFileType fileType, String token) {
        // The media file must exist before anything is encrypted. An empty or null digest is
        // rejected the same way.
        if (mediaDigest == null || mediaDigest.isEmpty() || mediaFile == null || !mediaFile.exists()) {
            callback.onUploadFailed("Upload failed due to an invalid security or media file configuration");
            return;
        }

        // Set up the OkHttp post request for media and json request body
        SecurityHelper security = new SecurityHelper();
        JSONObject dataToSend = new JSONObject();
        byte[] encryptedJson = null;
        byte[] encryptedAes = null;

        // Create JSON request body to describe media metadata
        try {
            dataToSend.put(BODY_KEY_MEDIA_DIGEST, mediaDigest);

            // Encrypt the JSON request body with the AES key
            encryptedJson = security.encryptGcm(dataToSend.toString().getBytes(), SecurityHelper.KeyAlgorithm.AES, SecurityHelper.KEY_LEN_128);

            // Encrypt the AES key used to encrypt the json above with the RSA public key
            encryptedAes = security.encryptRsa(security.secretKeyToBytes(SecurityHelper.KeyAlgorithm.AES));
        } catch (JSONException e) {
            callback.onUploadFailed("Upload failed because the media doesn't exist or there was a security error.");
            return;
        } catch (Throwable e) {
            callback.onUploadFailed("Upload failed because the media doesn't exist or there was a security error.");
            throw e;
        }

        // Everything looks good. Send the request
        if (encryptedJson != null && encryptedAes != null) {
            // Any type other than IMAGE is sent as video/mp4.
            buildAndSendMediaRequest(callback, mediaFile, fileType == UploadFileType.IMAGE ? MIMETYPE_JPG : MIMETYPE_MP4,
                    (RalvevexSdk.sBuildMode == RalvevexSdk.BuildMode.DEBUG) ? UPLOAD_URL_MEDIA : UPLOAD_URL_MEDIA_RELEASE, encryptedAes,
                    encryptedJson, token, false);
        } else {
            callback.onUploadFailed("Upload failed because the media doesn't exist or there was a security error.");
        }
    }

    // Build and send the actual request. tokenRenewed is set once a token-expired answer has had the
    // token renewed for this request, so a second one fails instead of renewing again.
    private void buildAndSendMediaRequest(UploadCallback callback, File mediaFile, MediaType fileMimetype,
                                          String url, byte[] aesKey, byte[] jsonData, String token, boolean tokenRenewed) {

        // Build the complete multi-part request
        MultipartBody requestBody = null;
        if (aesKey != null && jsonData != null) {
            if (mediaFile != null && fileMimetype != null) {
                // The parts carry no names, so they are told apart by order: media first, then the
                // encrypted JSON, then the encrypted AES key. Configure requests use the same
                // JSON-then-key order.
                requestBody = new MultipartBody.Builder()
                        .addPart(RequestBody.create(fileMimetype, mediaFile))
                        .addPart(RequestBody.create(MIMETYPE_BINARY, jsonData))
                        .addPart(RequestBody.create(MIMETYPE_BINARY, aesKey))
                        .build();
            } else {
                requestBody = new MultipartBody.Builder()
                        .addPart(RequestBody.create(MIMETYPE_BINARY, jsonData))
                        .addPart(RequestBody.create(MIMETYPE_BINARY, aesKey))
                        .build();
            }
        }

        // Build and send the request
        if (url != null && requestBody != null) {
            Request request = new Request.Builder()
                    .url(serverUrl(url))
                    .addHeader(UPLOAD_HEADER_NAME, token)
                    .post(requestBody)
                    .build();

            // execute() blocks the current thread until a response arrives or a timeout hits.
            // Try-with-resources closes the response.
            try (Response response = mClient.newCall(request).execute()) {
                String responseString = "";
                // The body can be read only once. It is read here before the status check so both
                // branches can use responseString.
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    responseString = responseBody.string();
                }

                // Only non-2xx HTTP statuses and IOExceptions are retried. A 2xx reply whose body
                // code is not 200 or 403, or is 403 again after a renewed token, fails at once.
                if (!response.isSuccessful()) {
                    performRequestRetry(callback, mediaFile, fileMimetype, url, aesKey, jsonData, token, tokenRenewed, "Server error occurred");
                } else { // Server successfully received the request but we don't know if it's a valid request
                    // The request got its answer, so the next one starts with the full retry budget
                    resetRetries();

                    if (!responseString.isEmpty()) {
                        JSONObject jsonResponse = new JSONObject(responseString);
                        // If response_code is missing, getInt throws JSONException. That is
                        // reported as a parse error and is never retried.
                        int responseCode = jsonResponse.getInt(RESPONSE_JSON_CODE_KEY);

                        // If we received a valid return code (i.e. uploaded correctly)
                        if (responseCode == RESULT_CODE_SUCCESS && jsonResponse.has(RESPONSE_JSON_VERIF_KEY)) {
                            callback.onUploadComplete(jsonResponse.getString(RESPONSE_JSON_VERIF_KEY));

                        } else if (responseCode == RESULT_CODE_TOKEN_EXPIRED && !tokenRenewed) {// (403)
                            // Configure SDK again if token expired
                            uploadConfiguration(new ConfigureCallback() {
                                @Override
                                public void onConfigureComplete(String token, int accuracy, boolean allowRooted, boolean disableVideo, boolean disableSaveToRoll) {
                                    buildAndSendMediaRequest(callback, mediaFile, fileMimetype, url, aesKey, jsonData, token, true);
                                    // The stored token is updated only after the resend above has
                                    // returned, which includes any first retry it scheduled.
                                    RalvevexSdk.updateAccessToken(token);
                                }

                                @Override
                                public void onConfigureFailed(String failedMessage) {
                                    callback.onUploadFailed("Could not reconfigure the SDK upon expiration");
                                }
                            });

                        } else {
                            callback.onUploadFailed("Received an error code from server, or received an empty verification" + responseCode);
                        }
                    } else {
                        callback.onUploadFailed("Received an empty response from server");
                    }
                }
            } catch (final IOException e) {
                performRequestRetry(callback, mediaFile, fileMimetype, url, aesKey, jsonData, token, tokenRenewed, "Network error occurred");
            } catch (final JSONException e) {
                // A malformed body is not retried, so the shared retry budget is cleared for the
                // next request.
                resetRetries();
                callback.onUploadFailed("Upload failed due to JSON parsing error!");
            }
        }
    }

    private void buildAndSendConfigureRequest(ConfigureCallback callback, byte[] aesKey, byte[] jsonData) {
        // Build the complete multi-part request: encrypted JSON first, then the encrypted AES key
        MultipartBody requestBody = new MultipartBody.Builder()
                .addPart(RequestBody.create(MIMETYPE_BINARY, jsonData))
                .addPart(RequestBody.create(MIMETYPE_BINARY, aesKey))
                .build();

        // The configure request carries no authorization header. The token is obtained from this
        // call's response.
        Request request = new Request.Builder()
                .url(serverUrl((RalvevexSdk.sBuildMode == RalvevexSdk.BuildMode.DEBUG) ? UPLOAD_URL_CONFIGURE : UPLOAD_URL_CONFIGURE_RELEASE))
                .post(requestBody)
                .build();

        try (Response response = mClient.newCall(request).execute()) {
            String responseString = "";
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                responseString = responseBody.string();
            }

            if (!response.isSuccessful()) {
                performConfigureRetry(callback, aesKey, jsonData, "Failed to connect and configure the SDK server");
            } else {
                resetRetries();
                if (!responseString.isEmpty()) {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    int responseCode = jsonResponse.getInt(RESPONSE_JSON_CODE_KEY);
                    // All fields are read before responseCode is checked. An error reply that
                    // lacks any of them ends as a JSON parsing failure, not as an error-code
                    // failure.
                    int accuracy = jsonResponse.getInt(RESPONSE_JSON_ACCURACY);
                    String tokenString = jsonResponse.getString(RESPONSE_JSON_TOKEN);
                    boolean allowRooted = jsonResponse.getBoolean(RESPONSE_JSON_ALLOW_ROOTED);
                    boolean disableVideoStore = jsonResponse.getBoolean(RESPONSE_JSON_DISABLE_VIDEO);
                    boolean disableSave = jsonResponse.getBoolean(RESPONSE_JSON_DISABLE_SAVE_ROLL);

                    if (responseCode == RESULT_CODE_SUCCESS) {
                        callback.onConfigureComplete(tokenString, accuracy, allowRooted, disableVideoStore, disableSave);
                    } else {
                        callback.onConfigureFailed("Received an error from the server, invalid configuration request, or bad actor" + responseCode);
                    }
                } else {
                    callback.onConfigureFailed("Received an empty response from server");
                }
            }
        } catch (final IOException e) {
            performConfigureRetry(callback, aesKey, jsonData, "Encountered an I/O exception while requesting configuration retry");
        } catch (final JSONException e) {
            resetRetries();
            callback.onConfigureFailed("Configuratoin / init failed due to JSON parsing error!");
        }
    }

    // Clears the retry counter under the lock that the retry paths take.
    private synchronized void resetRetries() {
        mRetries = 0;
    }

    // Method that is called to retry a request if anything failed due to network connectivity
    private void performRequestRetry(UploadCallback callback, File mediaFile, MediaType fileMimetype,
                                     String url, byte[] aesKey, byte[] jsonData, String token, boolean tokenRenewed, String completedMessage) {
        // mRetries is one counter shared by media and configure retries, so every change to it
        // locks on this instance. It goes back to 0 when a request gets a 2xx answer, when the
        // limit is reached or after a JSON parse error.
        synchronized (UploadManager.this) {
            if (mRetries < MAX_RETRIES) {
                mRetries++;

                // The first attempt runs on the caller's thread, but every retry runs on
                // mBgThread. This means callbacks can fire on either thread.
                mBgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buildAndSendMediaRequest(callback, mediaFile, fileMimetype, url, aesKey, jsonData, token, tokenRenewed);
                    }
                }, DURATION_BETWEEN_RETRIES_MS);
            } else {
                // When the limit is reached, the counter is cleared before reporting, so the next
                // failure starts a fresh budget of 20.
                mRetries = 0;
                callback.onUploadFailed(completedMessage);
            }
        }
    }

    // Method that is called to retry a configuration request if anything failed due to network connectivity
    private void performConfigureRetry(ConfigureCallback callback, byte[] aesKey, byte[] jsonData, String completedMessage) {
        synchronized (UploadManager.this) {
            if (mRetries < MAX_RETRIES) {
                mRetries++;

                mBgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buildAndSendConfigureRequest(callback, aesKey, jsonData);
                    }
                }, DURATION_BETWEEN_RETRIES_MS);
            } else {
                mRetries = 0;
                callback.onConfigureFailed(completedMessage);
            }
        }
    }

    // Enum used to describe the data/file being uploaded as either an Image or a Video
    public enum UploadFileType {IMAGE, VIDEO}
}
