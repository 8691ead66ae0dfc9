/*
 * React Native bridge module that lets JavaScript start the RalvevexSdk activity with fixed
 * settings plus a username and user ID, list gallery items, and delete gallery items filtered by
 * status and verification code. Listing and deleting are asynchronous: results come back through
 * RalvevexSdk.RalvevexGalleryListener. Gallery items are then passed to the JS callbacks, while
 * deletes only log a count. The only state kept is the React context, used to find the current
 * activity and to supply a context for the SDK calls.
 */
package com.privenex.ralvevex;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.ralvevex.sdk.RalvevexSdk;
import com.ralvevex.sdk.data.GalleryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RalvevexCameraModule extends ReactContextBaseJavaModule {

    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";

    /**
     * Kept so show can find the foreground activity and the gallery calls can pass a context.
     */
    private ReactApplicationContext reactContext;

    public RalvevexCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, e.g. NativeModules.RalvevexCamera.
        return "RalvevexCamera";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exposes the two Toast duration values to JavaScript under the keys SHORT and LONG.
        Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @ReactMethod
    public void show(int duration, String username, String userID) {

        // The SDK activity is started from the current activity; when none is attached, only an
        // error is logged and JavaScript gets no response.
        Activity curActivity = this.reactContext.getCurrentActivity();
        if (curActivity != null) {
            // Create intent and set preferences
            Intent ralvevexSdk = new Intent(this.reactContext, RalvevexSdk.class);
            // Settings reach the SDK activity as intent extras under these string keys; username
            // and userID are passed straight from the JS call.
            ralvevexSdk.putExtra("PreferenceApiKey", "YOUR_RALVEVEX_API_KEY");
            ralvevexSdk.putExtra("PreferenceAppId", "YOUR_RALVEVEX_APP_ID");
            ralvevexSdk.putExtra("PreferenceUsername", username);
            ralvevexSdk.putExtra("PreferenceUserId", userID);
            ralvevexSdk.putExtra("PreferenceSdkMode", RalvevexSdk.SDK_MODE_STANDARD);
            // Disable capture
            ralvevexSdk.putExtra("PreferenceDisabledCapture", true);
            // Do not enable the gallery view
            ralvevexSdk.putExtra("PreferenceEnableGallery", false);
            // Set video recording max length
            ralvevexSdk.putExtra("PreferenceVideoMaxLength", 60);
            // Do not disable media (photo/video)
            ralvevexSdk.putExtra("PreferenceDisableMedia", false);

            // Start the RalvevexCamera activity
            View rootView = curActivity.findViewById(android.R.id.content);
            // On API 21 and later with a content view present, the activity opens with a scale-up
            // transition from a zero-size rectangle at the root view's top-left corner; otherwise
            // it opens with the default animation. Both paths use request code 123, so any result
            // is delivered to that activity's onActivityResult under that code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && rootView != null) {
                curActivity.startActivityForResult(ralvevexSdk, 123,
                        ActivityOptionsCompat.makeScaleUpAnimation(rootView, 0, 0, 0, 0).toBundle());
            } else {
                curActivity.startActivityForResult(ralvevexSdk, 123, null);
            }
        } else {
            Log.e(RalvevexCameraModule.class.getSimpleName(), "Failed to start camera SDK");
        }
    }

    @ReactMethod
    public void getGallery( final Callback errorCallback,
                            final Callback successCallback) {

        // The call returns at once; the JS callbacks run later from onGetCompleted.
        RalvevexSdk.getGallery(this.reactContext.getApplicationContext(),
                null,
                null,
                null,
                false, new RalvevexSdk.RalvevexGalleryListener() {

                    @Override
                    public void onGetCompleted(ArrayList<GalleryItem> items)
                    {
                        Log.e(RalvevexCameraModule.class.getSimpleName(), "getGallery called, size == "+items.size());

                        // Each GalleryItem becomes one map with the keys fileName, state,
                        // verificationCode, created and type, in list order; e.g. three items give
                        // a three-element JS array. The extra message is only logged.
                        WritableArray galleryItems = new WritableNativeArray();

                        // iterate through gallery and build GalleryItems to be pushed to WritableArray (Javascript Array)
                        for (int i=0;i<items.size();i++) {
                            GalleryItem curGalleryItem = items.get(i);

                            // make WritableMap for curGalleryItem and push it to galleryItems (Javascript Array)
                            WritableMap info = new WritableNativeMap();
                            info.putString("fileName", curGalleryItem.getFilename());
                            info.putString("state", curGalleryItem.getStatus());
                            info.putString("verificationCode", curGalleryItem.getVerificationCode());
                            info.putString("created", curGalleryItem.getTimestamp());
                            info.putString("type",curGalleryItem.getMediaType().toString());

                            galleryItems.pushMap(info);

                            Log.e(RalvevexCameraModule.class.getSimpleName(),
                                    "\nitem "+i+" filename: "+curGalleryItem.getFilename()
                                            +" timestamp: "+curGalleryItem.getTimestamp()
                                            +" status: "+curGalleryItem.getStatus()
                                            +" code: "+curGalleryItem.getVerificationCode()
                                            +" msg: "+curGalleryItem.getExtraMessage()
                                            +" type: "+curGalleryItem.getMediaType().toString());
                        }

                        // If invoking the success callback throws, its message goes to the error
                        // callback; an empty gallery still succeeds with an empty array.
                        try {
                            // return array of WritableMap
                            successCallback.invoke(galleryItems);
                        }
                        catch (Exception e) {
                            errorCallback.invoke(e.getMessage());
                        }

                    }

                    @Override
                    public void onDeleteCompleted(int i) { }

                }
        );
    }

    @ReactMethod
    public void deleteGallery(String status, String verificationCode) {

        // An empty status becomes null; any other text must exactly match a
        // GalleryUploadStatusType constant name, or valueOf throws IllegalArgumentException.
        RalvevexSdk.GalleryUploadStatusType tpStatus = null;
        if( !status.equals(""))
            tpStatus = RalvevexSdk.GalleryUploadStatusType.valueOf(status);

        String code = null;
        // The code follows the same rule, e.g. ("", "") passes null for both filters.
        if( !verificationCode.equals(""))
            code = verificationCode;

        // Nothing is returned to JavaScript; the deleted count only goes to the log.
        RalvevexSdk.deleteGalleryItems( this.reactContext,
                tpStatus,
                code,
                new RalvevexSdk.RalvevexGalleryListener() {
                    @Override
                    public void onGetCompleted(ArrayList<GalleryItem> galleryItems) {

                    }

                    @Override
                    public void onDeleteCompleted(int count) {
                        Log.e(RalvevexCameraModule.class.getSimpleName(), "delete completed, delete count: "+count);
                    }
                }
        );
    }
}
