// Stand-in for the SDK's backend (configure, capture, capture-media, upload, upload-media), bound to
// 127.0.0.1 only. It can't decrypt the bodies (the RSA private key isn't ours), so it checks their
// multipart structure, issues and checks tokens, and answers with codes hashed from the request.
// Start: java -cp target/classes com.ralvevex.backend.BackendServer [port], then run the app with
// -Dralvevex.server=http://127.0.0.1:<port>.
package com.ralvevex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    // Configuration answers, from system properties when set
    public volatile int accuracyThreshold = Integer.getInteger("backend.accuracy_threshold", 300);
    public volatile boolean allowRooted = Boolean.getBoolean("backend.allow_rooted_device_capture");
    public volatile boolean disableVideo = Boolean.getBoolean("backend.disable_video_selection");
    public volatile boolean disableSaveToRoll = Boolean.getBoolean("backend.disable_save_to_camera_roll");
    // Set, every capture is answered token-expired, even one with a token just issued
    public volatile boolean expireTokens;

    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom mRandom = new SecureRandom();
    private final HttpServer mServer;

    private BackendServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.mServer.start();
        return server;
    }

    /** The base URL to put in ralvevex.server. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Whether this server gave out the token. */
    public boolean issued(String token) {
        return token != null && mTokens.contains(token);
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.url() + " (run the app with -Dralvevex.server="
                + server.url() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<byte[]> parts = readParts(exchange);
        boolean withMedia = path.endsWith("-media");
        if (!path.matches("/framework/v3/(configure|capture|capture-media)|/framework/v2/(upload|upload-media)")) {
            send(exchange, 404, "{}");
        } else if (parts == null || parts.size() != (withMedia ? 3 : 2)) {
            send(exchange, 400, "{}");
        } else if (path.endsWith("/configure")) {
            String token = newToken();
            mTokens.add(token);
            send(exchange, 200, "{\"response_code\":200,\"jwt_token\":\"" + token
                    + "\",\"accuracy_threshold\":" + accuracyThreshold
                    + ",\"allow_rooted_device_capture\":" + allowRooted
                    + ",\"disable_video_selection\":" + disableVideo
                    + ",\"disable_save_to_camera_roll\":" + disableSaveToRoll + "}");
        } else if (path.startsWith("/framework/v3/") && (expireTokens || !issued(exchange.getRequestHeaders().getFirst("authorization")))) {
            send(exchange, 200, "{\"response_code\":403}");
        } else {
            send(exchange, 200, "{\"response_code\":200,\"verification_code\":\"" + code(parts) + "\"}");
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // The first 16 hex digits of the SHA-256 over every part's bytes
    private static String code(List<byte[]> parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The non-empty contents of a multipart body as okhttp writes it (parts of
     * application/octet-stream, after an image/jpeg or video/mp4 part when there are three), or
     * null when the body is not such a body.
     */
    private static List<byte[]> readParts(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || b < 0) {
            return null;
        }
        byte[] body = out.toByteArray();
        byte[] delimiter = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        boolean firstIsMedia = false;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length
                && body[at + delimiter.length] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, delimiter, at + delimiter.length);
            if (headersEnd < 0 || next < 0 || next - 2 <= headersEnd + 4) {
                return null;
            }
            String headers = new String(body, at, headersEnd - at, StandardCharsets.ISO_8859_1).toLowerCase();
            boolean media = headers.contains("content-type: image/") || headers.contains("content-type: video/");
            if (media ? !parts.isEmpty() : !headers.contains("content-type: application/octet-stream")) {
                return null;
            }
            firstIsMedia |= media;
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.add(content);
            at = next;
        }
        return (parts.size() == 3) == firstIsMedia ? parts : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
