/*
 * Asks the SafetyNet attestation API whether the device passes basic integrity and the CTS profile
 * check, and reports the answer to a DeviceIntegrityListener. checkDeviceIntegrity builds a fresh
 * nonce, keeps it in mNonce and sends it with the attest request. The success listener accepts the
 * returned JWS only if its certificate chain, host name, signature and echoed nonce all check out;
 * the failure listener turns API errors into a message. Because mNonce holds only the latest
 * request's nonce, starting a second check before the first answers makes the first answer fail
 * the nonce match.
 */
package com.ralvevex.sdk.security;

import android.util.Base64;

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
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.X509CertUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.minidev.json.JSONObject;

public class DeviceIntegrityMonitor {

    private static final String JSON_KEY_BASIC_CTS_MATCH = "ctsProfileMatch";
    private static final String JSON_KEY_BASIC_INTEGRITY = "basicIntegrity";
    private static final String JSON_KEY_NONCE = "nonce";
    private static final String ATTESTATION_HOST = "attest.android.com";

    public interface DeviceIntegrityListener {
        void onIntegrityCheckComplete(boolean basicIntegrity, boolean ctsProfileMatch);
        void onIntegrityCheckFailed(String errMsg);
    }

    private final Random mRandom = new SecureRandom();
    /**
     * Held weakly so the monitor itself does not keep the activity reachable.
     */
    private WeakReference<AppCompatActivity> mActivityContext;
    private DeviceIntegrityListener mListener;
    /**
     * Raw JWS string from the latest successful answer; it is reset to null when a request fails.
     */
    private String mResult;
    private byte[] mNonce;

    public DeviceIntegrityMonitor(final AppCompatActivity activity, @NonNull final DeviceIntegrityListener listener) {
        mActivityContext = new WeakReference<>(activity);
        mListener = listener;
    }

    private boolean checkGooglePlayServices() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(mActivityContext.get()) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns 24 random bytes from SecureRandom followed by the bytes of data in the platform
     * charset. With the tag built in checkDeviceIntegrity, that is 24 bytes of
     * "DeviceIntegrityMonitor: " plus 13 millisecond digits, making 61 bytes. The null return
     * covers the IOException that OutputStream.write declares.
     */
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
        // Stored before the request so the success listener can compare it with the nonce echoed
        // in the signed payload.
        mNonce = nonce;

        if (nonce != null) {
            // Both listeners are registered against the activity, so the Tasks API removes them
            // when that activity stops, and no result is delivered after that.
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
                // Parsing, the chain and signature checks, and the field lookups can all throw.
                // The catch below turns any of them, including a missing nonce field, into
                // onIntegrityCheckFailed with the exception's message.
                final JWSObject jwsObject =  JWSObject.parse(mResult);
                final JSONObject msgObject = jwsObject.getPayload().toJSONObject();
                // The fields count only from an answer that the attestation service signed for this request.
                if (!isSignedByAttestationService(jwsObject)
                        || !Arrays.equals(mNonce, Base64.decode(msgObject.getAsString(JSON_KEY_NONCE), Base64.DEFAULT))) {
                    mListener.onIntegrityCheckFailed("The attestation answer is not signed by the attestation service for this request.");
                    return;
                }

                final String basicIntegrity = msgObject.getAsString(JSON_KEY_BASIC_INTEGRITY);
                final String ctsProfileMatch = msgObject.getAsString(JSON_KEY_BASIC_CTS_MATCH);

                // Boolean.valueOf yields true only for the text "true" in any case, so a field
                // that is missing and read as null counts as false.
                mListener.onIntegrityCheckComplete(Boolean.valueOf(basicIntegrity), Boolean.valueOf(ctsProfileMatch));
            } catch (Exception e) {
                e.printStackTrace();
                mListener.onIntegrityCheckFailed(e.getMessage());
            }
        }
    };

    // The signing certificate must chain to a trusted root and belong to the attestation host.
    private static boolean isSignedByAttestationService(JWSObject jwsObject) throws Exception {
        // Reads the x5c header, whose entries are base64 DER certificates with the signing
        // certificate first; each is decoded and parsed in that order.
        final List<com.nimbusds.jose.util.Base64> chain = jwsObject.getHeader().getX509CertChain();
        final X509Certificate[] certs = new X509Certificate[chain.size()];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = X509CertUtils.parse(chain.get(i).decode());
        }
        // A null KeyStore makes the factory use the platform's default trusted roots.
        // checkServerTrusted throws if the chain does not lead to one of them, and that exception
        // ends the check in the catch in onSuccess.
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        ((X509TrustManager) trust.getTrustManagers()[0]).checkServerTrusted(certs, "RSA");

        // Each subject alternative name is a two-element list of type and value, and type 2 is a
        // DNS name, so [2, attest.android.com] matches only a DNS entry for that host. Only after
        // the name matches is the signature checked with the leaf certificate's RSA key.
        final Collection<List<?>> names = certs[0].getSubjectAlternativeNames();
        return names != null && names.contains(Arrays.asList(2, ATTESTATION_HOST))
                && jwsObject.verify(new RSASSAVerifier((RSAPublicKey) certs[0].getPublicKey()));
    }

    private OnFailureListener mFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            // Clears the stored answer so that, after a failed request, mResult holds nothing from
            // an earlier call.
            mResult = null;

            String errMsg;
            // For API errors the message pairs the status code's name with its status message; any
            // other exception gives its own message, which may be null.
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
