// Stand-in for Google Play services' SafetyNetClient: attests the device it runs on and answers
// with a compact JWS (RS256, key made per process) as the SafetyNet service would.
package com.google.android.gms.safetynet;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import net.minidev.json.JSONObject;

public class SafetyNetClient {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };
    private static KeyPair sKeyPair;

    private final Context mContext;

    SafetyNetClient(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        final TaskCompletionSource<SafetyNetApi.AttestationResponse> source = new TaskCompletionSource<>();
        // The service needs its server: without a network the attestation fails as it does there.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, "No network connection")));
            return source.getTask();
        }
        try {
            boolean basicIntegrity = !suBinaryPresent() && (Build.TAGS == null || !Build.TAGS.contains("test-keys"));
            JSONObject payload = new JSONObject();
            payload.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
            payload.put("timestampMs", System.currentTimeMillis());
            payload.put("apkPackageName", mContext.getPackageName());
            payload.put("basicIntegrity", basicIntegrity);
            payload.put("ctsProfileMatch", basicIntegrity && "user".equals(Build.TYPE));
            JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(payload));
            jws.sign(new RSASSASigner(keyPair().getPrivate()));
            source.setResult(new SafetyNetApi.AttestationResponse(jws.serialize()));
        } catch (Exception e) {
            source.setException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage())));
        }
        return source.getTask();
    }

    private static boolean suBinaryPresent() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static synchronized KeyPair keyPair() throws Exception {
        if (sKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            sKeyPair = generator.generateKeyPair();
        }
        return sKeyPair;
    }
}
