// Stand-in for Google Play services' SafetyNetClient: attests the device it runs on and answers
// with a compact JWS (RS256) as the SafetyNet service would. It signs with a certificate for
// attest.android.com (attestation.p12 beside this class) under a stand-in root, which the tests'
// trust store (stubs/attestation-roots.p12) holds; the password of both is "standin".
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
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;

public class SafetyNetClient {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };
    private static final char[] PASSWORD = "standin".toCharArray();
    private static KeyStore.PrivateKeyEntry sKey;

    private final Context mContext;

    SafetyNetClient(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    /**
     * The apiKey is never read here, whereas the real client sends it to the attestation service
     * with the request.
     */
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
            // Both integrity verdicts come from on-device checks of su paths and build tags; the
            // real service decides them on its servers.
            boolean basicIntegrity = !suBinaryPresent() && (Build.TAGS == null || !Build.TAGS.contains("test-keys"));
            // The real payload also carries the APK digest and the APK signing-certificate
            // digests, which this one leaves out.
            JSONObject payload = new JSONObject();
            payload.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
            payload.put("timestampMs", System.currentTimeMillis());
            payload.put("apkPackageName", mContext.getPackageName());
            payload.put("basicIntegrity", basicIntegrity);
            payload.put("ctsProfileMatch", basicIntegrity && "user".equals(Build.TYPE));
            KeyStore.PrivateKeyEntry key = signingKey();
            List<com.nimbusds.jose.util.Base64> chain = new ArrayList<>();
            for (Certificate certificate : key.getCertificateChain()) {
                chain.add(com.nimbusds.jose.util.Base64.encode(certificate.getEncoded()));
            }
            JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).x509CertChain(chain).build(),
                    new Payload(payload));
            jws.sign(new RSASSASigner(key.getPrivateKey()));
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

    private static synchronized KeyStore.PrivateKeyEntry signingKey() throws Exception {
        if (sKey == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = SafetyNetClient.class.getResourceAsStream("attestation.p12")) {
                store.load(in, PASSWORD);
            }
            sKey = (KeyStore.PrivateKeyEntry) store.getEntry("attest", new KeyStore.PasswordProtection(PASSWORD));
        }
        return sKey;
    }
}
