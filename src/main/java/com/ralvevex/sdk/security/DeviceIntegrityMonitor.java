package com.ralvevex.sdk.security;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nimbusds.jose.JWSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Random;

import net.minidev.json.JSONObject;

public class DeviceIntegrityMonitor {

    private static final String JSON_KEY_BASIC_CTS_MATCH = "ctsProfileMatch";
    private static final String JSON_KEY_BASIC_INTEGRITY = "basicIntegrity";

    public interface DeviceIntegrityListener {
        void onIntegrityCheckComplete(boolean basicIntegrity, boolean ctsProfileMatch);
        void onIntegrityCheckFailed(String errMsg);
    }

    private final Random mRandom = new SecureRandom();
    private WeakReference<AppCompatActivity> mActivityContext;
    private DeviceIntegrityListener mListener;
    private String mResult;

    public DeviceIntegrityMonitor(final AppCompatActivity activity, @NonNull final DeviceIntegrityListener listener) {
        mActivityContext = new WeakReference<>(activity);
        mListener = listener;
    }

    private boolean checkGooglePlayServices() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(mActivityContext.get()) == ConnectionResult.SUCCESS;
    }

    private byte[] getRequestNonce(String data) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] nonce = new byte[24];
        mRandom.nextBytes(nonce);

        try {
            bytes.write(nonce);
            bytes.write(data.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    public void checkDeviceIntegrity () {
        final String nonceData = DeviceIntegrityMonitor.class.getSimpleName() + ": " + System.currentTimeMillis();
        final byte[] nonce = getRequestNonce(nonceData);

        if (nonce != null) {
            SafetyNet.getClient(mActivityContext.get()).attest(nonce, "YOUR_SAFETY_NET_API_KEY")
                    .addOnSuccessListener(mActivityContext.get(), mSuccessListener)
                    .addOnFailureListener(mActivityContext.get(), mFailureListener);
        }
        else {
            mListener.onIntegrityCheckFailed("Failed to create a security request nonce for this device.");
        }
    }

    private OnSuccessListener<SafetyNetApi.AttestationResponse> mSuccessListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
            mResult = attestationResponse.getJwsResult();

            try {
                final JWSObject jwsObject =  JWSObject.parse(mResult);
                final JSONObject msgObject = jwsObject.getPayload().toJSONObject();

                final String basicIntegrity = msgObject.getAsString(JSON_KEY_BASIC_INTEGRITY);
                final String ctsProfileMatch = msgObject.getAsString(JSON_KEY_BASIC_CTS_MATCH);

                mListener.onIntegrityCheckComplete(Boolean.valueOf(basicIntegrity), Boolean.valueOf(ctsProfileMatch));
            } catch (Exception e) {
                e.printStackTrace();
                mListener.onIntegrityCheckFailed(e.getMessage());
            }
        }
    };

    private OnFailureListener mFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            mResult = null;

            String errMsg;
            if (e instanceof ApiException) {
                final ApiException apiException = (ApiException) e;
                errMsg = CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getStatusMessage();
            }
            else {
                errMsg = e.getMessage();
            }

            mListener.onIntegrityCheckFailed(errMsg);
        }
    };
}
