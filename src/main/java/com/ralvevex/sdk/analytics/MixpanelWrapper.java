/*
 * Sends analytics events to Mixpanel through one client that the constructor fetches for the given
 * context. The public constants name the events and the keys of their properties. Each helper
 * packs its arguments into a JSONObject under those keys and hands it to the package-private
 * trackSingleEvent, which calls track. trackEnabledEvent and trackLocationProblem pass
 * JSONException on to the caller, while trackCaptureEvent and trackUploadFailure catch it and only
 * print the stack trace.
 */
package com.ralvevex.sdk.analytics;

import android.app.Activity;
import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.ralvevex.sdk.RalvevexSdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class MixpanelWrapper {

    private static final String TAG = MixpanelWrapper.class.getSimpleName();

    // events
    public static final String EVENT_STATUS_OPEN = "camera_status_open";
    public static final String EVENT_STATUS_CLOSED = "camera_status_closed";
    public static final String EVENT_CAPTURE = "camera_capture";
    public static final String EVENT_CAPTURE_FAILED = "camera_capture_failed";
    public static final String EVENT_UPLOAD_FAILED = "upload_failure";
    public static final String EVENT_GALLERY = "open_gallery";
    public static final String EVENT_NEXT = "camera_next";
    public static final String EVENT_LOCATION = "location_threshold";

    // event properties
    public static final String PROPERTY_ENABLE_STATE = "enable_state";
    public static final String PROPERTY_LOCATION_ACCURACY = "location_accuracy";
    public static final String PROPERTY_LOCATION_ENABLED = "location_enabled";
    public static final String PROPERTY_LOCATION_MOCKED = "location_mocked";
    public static final String PROPERTY_UPLOAD_FAILED_MSG = "upload_failure_msg";

    private MixpanelAPI mMix;

    public MixpanelWrapper(Context context) {
        // getInstance is the library's factory for the client bound to this token, and every track
        // call below goes through mMix.
        mMix = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

    void trackSingleEvent(final String eventName, final JSONObject properties) {
        mMix.track(eventName, properties);
    }

    public void trackSingleEvent(final String eventName) {
        mMix.track(eventName);
    }

    public void trackEnabledEvent(final String eventName, boolean isEnabled) throws JSONException {
        trackSingleEvent(eventName, new JSONObject()
                .put(PROPERTY_ENABLE_STATE, isEnabled));
    }

    /**
     * Records location_threshold with three properties; for example accuracy 50, enabled true and
     * mocked false give {location_accuracy: 50, location_enabled: true, location_mocked: false}.
     */
    public void trackLocationProblem(final int accuracy, final boolean isEnabled, final boolean isMocked) throws JSONException {
        final JSONObject properties = new JSONObject()
                .put(PROPERTY_LOCATION_ACCURACY, accuracy)
                .put(PROPERTY_LOCATION_ENABLED, isEnabled)
                .put(PROPERTY_LOCATION_MOCKED, isMocked);
        trackSingleEvent(EVENT_LOCATION, properties);
    }

    /**
     * Builds a second wrapper from the activity and sends the named event with enable_state set to
     * what RalvevexSdk.isRalvevexEnabled reports for that activity. A JSONException is only
     * printed, so the caller never sees it.
     */
    public void trackCaptureEvent(final String eventName, Activity activity) {
        try {
            MixpanelWrapper mixpanelWrapper = new MixpanelWrapper(activity);
            mixpanelWrapper.trackEnabledEvent(eventName, RalvevexSdk.isRalvevexEnabled(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void trackUploadFailure(String msg) {
        try {
            // With a null msg, org.json drops the key instead of storing it, so the event goes out
            // without upload_failure_msg.
            trackSingleEvent(EVENT_UPLOAD_FAILED, new JSONObject()
                    .put(PROPERTY_UPLOAD_FAILED_MSG, msg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
