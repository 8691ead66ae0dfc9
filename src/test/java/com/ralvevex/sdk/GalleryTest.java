/*
 * Robolectric tests for the SDK's gallery calls, its gallery status file, its media directories
 * and the two security helpers. Entries go through UploadService.writeGalleryEntry into a JSON
 * file in the app's files directory, keyed by the media file's absolute path. getGallery and
 * deleteGalleryItems are then called through listeners. setUp makes their AsyncTask run inline, so
 * the helpers only drain the main looper to collect each answer. The HMAC, digest and AES-GCM
 * results are checked against values recomputed with the JDK's Mac, MessageDigest and Cipher.
 */
package com.ralvevex.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Environment;


import com.ralvevex.sdk.RalvevexSdk.GalleryUploadStatusType;
import com.ralvevex.sdk.data.GalleryItem;
import com.ralvevex.sdk.security.SecurityHelper;
import com.ralvevex.sdk.security.SecurityHelperV2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static android.os.Looper.getMainLooper;
import static com.ralvevex.sdk.RalvevexSdk.GalleryUploadStatusType.Complete;
import static com.ralvevex.sdk.RalvevexSdk.GalleryUploadStatusType.Failed;
import static com.ralvevex.sdk.RalvevexSdk.GalleryUploadStatusType.Pending;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's public calls and the gallery and security rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The Robolectric application that every test and helper passes as the context, so the writes
     * and reads all hit the same files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // getGallery and deleteGalleryItems run their AsyncTask at once on this thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A stale entry whose file is missing must never appear, and the order follows the numeric
     * timestamp strings.
     */
    @Test
    public void getGalleryFiltersOrdersAndSkipsMissingFiles() throws Exception {
        // Each entry call also creates the media file, so these three entries point at real files
        // and stay listable.
        entry("a.jpg", "100", Complete, "c1");
        entry("b.jpg", "300", Failed, "");
        entry("c.mp4", "200", Complete, "c2");
        // gone.jpg is written straight to the gallery with no file behind it, and it has the
        // largest timestamp. Its absence from every result below shows that missing files are
        // skipped.
        UploadService.writeGalleryEntry(app, new File(app.getFilesDir(), "gone.jpg"), "400", Complete, "c3", "");

        // Timestamps 300, 200 and 100 give b, c, a when newest comes first and a, c, b when oldest
        // comes first.
        assertEquals("b.jpg c.mp4 a.jpg", gallery(null, null, RalvevexSdk.GalleryOrderType.NewestFirst));
        assertEquals("a.jpg c.mp4 b.jpg", gallery(null, null, RalvevexSdk.GalleryOrderType.OldestFirst));
        // With no order given, the two images come out as b (300) before a (100), the same as
        // newest first. The mp4 is dropped by the Image filter.
        assertEquals("b.jpg a.jpg", gallery(RalvevexSdk.GalleryMediaType.Image, null, null));
        // Both a and c are Complete, and so is gone.jpg, but gone.jpg stays out because its file
        // is missing.
        assertEquals("a.jpg c.mp4", gallery(null, Complete, RalvevexSdk.GalleryOrderType.OldestFirst));
    }

    /**
     * Each delete reports how many entries it removed. Afterwards the gallery holds only what
     * matched no filter.
     */
    @Test
    public void deleteGalleryItemsByStatusOrCodeReportsTheCount() throws Exception {
        entry("a.jpg", "100", Complete, "c1");
        entry("b.jpg", "300", Failed, "x");
        entry("c.mp4", "200", Complete, "c2");

        // Only b is Failed, so the count is 1.
        assertEquals(1, delete(Failed, null));
        // The entry was stored with code c2 and the query uses C2, so code matching ignores case.
        assertEquals(1, delete(null, "C2"));
        // No filter and no order, and only a is left after the two deletes.
        assertEquals("a.jpg", gallery(null, null, null));
    }

    /**
     * Both services' static delete methods run against the same gallery file, through one loop.
     */
    @Test
    public void deleteFiltersOfBothServices() throws Exception {
        List<DeleteFilter> services = new ArrayList<>();
        services.add(UploadService::deleteGalleryByFilter);
        services.add(UploadServiceV2::deleteGalleryByFilter);
        for (DeleteFilter service : services) {
            // The entry calls overwrite by path, so each pass starts from a, b and c again
            // whatever the last pass left.
            entry("a.jpg", "1", Failed, "");
            entry("b.jpg", "2", Complete, "K1");
            entry("c.mp4", "3", Complete, "");
            // Filters are or-ed, and an empty code is no code filter: Failed matches a alone
            assertEquals(1, service.delete(app, Failed, ""));
            // No entry is Pending and none has code k2, so nothing matches and the count is 0.
            assertEquals(0, service.delete(app, Pending, "k2"));
            // The stored K1 matches the query k1, so only b goes.
            assertEquals(1, service.delete(app, null, "k1"));
            entry("a.jpg", "1", Failed, "");
            entry("b.jpg", "2", Complete, "K1");
            // No filter at all removes everything
            assertEquals(3, service.delete(app, null, ""));
            assertEquals(0, UploadService.getRalvevexGalleryList(app).size());
        }
    }

    /**
     * One file path can hold only one entry, and the services store null fields as empty strings.
     */
    @Test
    public void galleryFileIsReadModifiedAndWrittenPerPath() throws Exception {
        File photo = media("a.jpg");
        UploadService.writeGalleryEntry(app, photo, "1", Pending, "", "Upload pending");
        UploadServiceV2.writeGalleryEntry(app, media("b.mp4"), "2", null, null, null);
        // The same photo path is written again through the V2 service. It replaces the first
        // entry, so the gallery keeps two keys, not three.
        UploadServiceV2.writeGalleryEntry(app, photo, "3", Complete, "c0de", "Media upload complete");

        JSONObject gallery = new JSONObject(read(galleryFile()));
        assertEquals(2, gallery.length());
        JSONObject a = gallery.getJSONObject(photo.getAbsolutePath());
        assertEquals("3 Complete c0de Media upload complete", a.getString("timestamp") + " "
                + a.getString("status") + " " + a.getString("verifCode") + " " + a.getString("msg"));
        JSONObject b = gallery.getJSONObject(media("b.mp4").getAbsolutePath());
        // b.mp4 was written with a null status, code and message, and each field reads back as an
        // empty string.
        assertEquals("", b.getString("status") + b.getString("verifCode") + b.getString("msg"));

        // A file that is not a JSON object is left as it is, and reads as an empty gallery
        write(galleryFile(), "[broken");
        // The broken file is not rewritten by this call, as the next assertion shows.
        UploadService.writeGalleryEntry(app, photo, "4", Failed, "", "");
        assertEquals("[broken", read(galleryFile()));
        assertTrue(UploadService.getRalvevexGalleryList(app).isEmpty());
    }

    /**
     * The app-private directory is DCIM/Ralvevex under the app's external files directory, and the
     * public one is DCIM/Ralvevex under shared storage. Asking for either one creates it.
     */
    @Test
    public void clearAllPreviousCapturedMediaEmptiesTheAppRalvevexDirectory() throws Exception {
        File appDir = RalvevexSdk.getRalvevexDirectory(app, true);
        File publicDir = RalvevexSdk.getRalvevexDirectory(app, false);
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Ralvevex"), appDir);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Ralvevex"), publicDir);
        assertTrue(appDir.isDirectory() && publicDir.isDirectory());
        write(new File(appDir, "a.jpg"), "a");
        write(new File(appDir, "b.mp4"), "b");
        write(new File(publicDir, "c.jpg"), "c");

        // Only the app-private directory is emptied. c.jpg in the public directory survives.
        RalvevexSdk.clearAllPreviousCapturedMedia(app);
        assertEquals(0, appDir.listFiles().length);
        assertTrue(new File(publicDir, "c.jpg").exists());
    }

    @Test
    public void sdkVersionAndDpToPx() {
        // At xhdpi the density is 2, so 6 dp becomes 12 px.
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertEquals(12f, RalvevexSdk.dpToPx(app, 6f), 0f);
        assertEquals("2.0.8.8", RalvevexSdk.getSdkVersion());
    }

    /**
     * The HMAC input is the nine fields joined in argument order, followed by flag text and the
     * SHA-256 hex of the media bytes. Each helper uses its own fixed key.
     */
    @Test
    public void hmacCoversTheFieldsAndTheMediaBytes() throws Exception {
        File media = media("a.jpg");
        String[] f = {"user", "48.8", "2.29", "20", "UTC", "", "1700", "1700", "2.0.8.8"};
        String joined = String.join("", f);
        String v1 = new SecurityHelper().getHmacHashValue(media, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], true);
        String v2 = new SecurityHelperV2().getHmacHashValue(media, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], true, false);
        // For V1, the text Android and the flag's string form come between the fields and the
        // media digest.
        assertEquals(hmac("YOUR_HMAC_SECRET_KEY", joined + "Androidtrue" + sha256(media)), v1);
        // For V2 the two flags come out as truefalse, and no platform text is added.
        assertEquals(hmac("ABCD1234", joined + "truefalse" + sha256(media)), v2);
        // A null media file makes V2 leave the digest off and keep the rest.
        assertEquals(hmac("ABCD1234", joined + "truefalse"),
                new SecurityHelperV2().getHmacHashValue(null, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], true, false));

        // Rewriting the media bytes changes the digest, and so both hashes.
        write(media, "other bytes");
        assertNotEquals(v1, new SecurityHelper().getHmacHashValue(media, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], true));
        assertNotEquals(v2, new SecurityHelperV2().getHmacHashValue(media, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], true, false));
    }

    /**
     * AES-GCM output from each helper must open with the key that same helper returns. That key is
     * then RSA-wrapped.
     */
    @Test
    public void aesGcmRoundTripsWithTheReturnedKeyAndRsaWrapsIt() throws Exception {
        byte[] plain = "{\"digest\":\"abc\"}".getBytes(StandardCharsets.UTF_8);
        SecurityHelper v1 = new SecurityHelper();
        SecurityHelperV2 v2 = new SecurityHelperV2();
        // No key exists before the first encryption, so it reads back as null.
        assertNull(v1.secretKeyToBytes(SecurityHelper.KeyAlgorithm.AES));
        // Empty plaintext is refused with null.
        assertNull(v2.encryptGcm(new byte[0], SecurityHelperV2.KeyAlgorithm.AES, 128));

        byte[] sealed1 = v1.encryptGcm(plain, SecurityHelper.KeyAlgorithm.AES, 128);
        byte[] key1 = v1.secretKeyToBytes(SecurityHelper.KeyAlgorithm.AES);
        byte[] sealed2 = v2.encryptGcm(plain, SecurityHelperV2.KeyAlgorithm.AES, 128);
        byte[] key2 = v2.secretKeyToBytes(SecurityHelperV2.KeyAlgorithm.AES);
        // A 128-bit request yields a 16-byte key.
        assertEquals(16, key1.length);
        assertArrayEquals(plain, openGcm(key1, sealed1));
        assertArrayEquals(plain, openGcm(key2, sealed2));
        // Two helper instances produce different keys.
        assertFalse(java.util.Arrays.equals(key1, key2));
        // RSA-OAEP under the 2048-bit public key: 256 bytes, different each time
        assertEquals(256, v1.encryptRsa(key1).length);
        assertEquals(256, v2.encryptRsa(key2).length);
        // Wrapping the same key twice gives different bytes, because OAEP padding is randomized.
        assertFalse(java.util.Arrays.equals(v1.encryptRsa(key1), v1.encryptRsa(key1)));
    }

    /**
     * A shape matching the static deleteGalleryByFilter methods, so method references to both
     * services fit one list.
     */
    interface DeleteFilter {
        int delete(Context context, GalleryUploadStatusType status, String code);
    }

    /**
     * Creates the media file in the app-private directory if needed, then records it with an empty
     * message.
     */
    private void entry(String name, String timestamp, GalleryUploadStatusType status, String code) throws IOException {
        UploadService.writeGalleryEntry(app, media(name), timestamp, status, code, "");
    }

    /**
     * The file's content is its own name. It is written only when the file is missing, so bytes a
     * test has replaced are kept.
     */
    private File media(String name) throws IOException {
        File file = new File(RalvevexSdk.getRalvevexDirectory(app, true), name);
        if (!file.exists()) {
            write(file, name);
        }
        return file;
    }

    /**
     * The JSON gallery that the services read and write, opened directly here to inspect or
     * corrupt it.
     */
    private File galleryFile() {
        return new File(app.getFilesDir(), "RalvevexGalleryStatus.txt");
    }

    /** The names getGallery hands its listener, in order. */
    private String gallery(RalvevexSdk.GalleryMediaType type, GalleryUploadStatusType status,
                           RalvevexSdk.GalleryOrderType order) {
        // The listener runs on the main looper after the task, so its list is held here until
        // await drains the looper.
        AtomicReference<ArrayList<GalleryItem>> result = new AtomicReference<>();
        RalvevexSdk.getGallery(app, type, status, order, false, new Listener() {
            @Override
            public void onGetCompleted(ArrayList<GalleryItem> items) {
                result.set(items);
            }
        });
        StringBuilder names = new StringBuilder();
        for (GalleryItem item : await(result)) {
            // getFilename holds a full path, and only the last component is kept. The names are
            // joined with single spaces, for example "b.jpg a.jpg".
            names.append(names.length() > 0 ? " " : "").append(new File(item.getFilename()).getName());
        }
        return names.toString();
    }

    private int delete(GalleryUploadStatusType status, String code) {
        // Holds the count from onDeleteCompleted, which stays null until the looper is drained.
        AtomicReference<Integer> result = new AtomicReference<>();
        RalvevexSdk.deleteGalleryItems(app, status, code, new Listener() {
            @Override
            public void onDeleteCompleted(int count) {
                result.set(count);
            }
        });
        return await(result);
    }

    /**
     * Empty defaults for both callbacks, so each anonymous listener overrides only the one it
     * waits for.
     */
    private abstract static class Listener implements RalvevexSdk.RalvevexGalleryListener {
        @Override
        public void onGetCompleted(ArrayList<GalleryItem> items) {
        }

        @Override
        public void onDeleteCompleted(int count) {
        }
    }

    /** The listener's answer: the task ran at once, its result waits on the main looper. */
    private static <T> T await(AtomicReference<T> result) {
        // Without this idle, the posted result would not have run yet and get would return null.
        shadowOf(getMainLooper()).idle();
        return result.get();
    }

    private static byte[] openGcm(byte[] key, byte[] sealed) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decrypts with a 16-byte IV of zeros and a 128-bit tag. The round trip passes only if the
        // helpers encrypted with those same parameters.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[16]));
        return cipher.doFinal(sealed);
    }

    private static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key string is used as UTF-8 bytes, and the result is lowercase hex, the same form as
        // the helpers' output.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256(File file) throws Exception {
        // Reads the whole file, which is fine for the small media written here.
        return hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints each byte as two lowercase digits, treating it as unsigned. For example,
            // the byte 0xab gives "ab".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        // FileOutputStream replaces any existing content, and try-with-resources closes the stream
        // even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
