/*
 * Stand-in for the release hosts of the update check (not the real hosts): a small HTTP server on
 * 127.0.0.1. GET /android-release.json answers the release JSON in the shape UpdateClient parses
 * (versionName, versionCode, downloadUrl, size, sha256, updateMode, releaseNotes) and
 * GET /xx-transform.apk the APK bytes that JSON points at. size and sha256 are computed from the
 * served bytes; a test can make it announce another digest. Started by a test (constructor, start,
 * port, close) or from the command line: main(apk file, versionName, versionCode, [port], [mode]).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReleaseServer implements AutoCloseable {

    public static final String MANIFEST_PATH = "/android-release.json";
    public static final String APK_PATH = "/xx-transform.apk";

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile byte[] apk = new byte[0];
    private volatile String manifest = "{}";

    /** Listens on 127.0.0.1:port; port 0 picks a free one. */
    public ReleaseServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "release-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public ReleaseServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The manifest URL to hand to UpdateClient (plain http to 127.0.0.1 needs its debug flag). */
    public String manifestUrl() {
        return "http://127.0.0.1:" + port() + MANIFEST_PATH;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Publishes a release of these APK bytes, announced with their own size and SHA-256. */
    public ReleaseServer publish(String versionName, int versionCode, String updateMode, byte[] apkBytes) {
        return publish(versionName, versionCode, updateMode, apkBytes, sha256Hex(apkBytes));
    }

    /** Publishes a release whose JSON announces sha256, which may differ from the bytes served. */
    public ReleaseServer publish(String versionName, int versionCode, String updateMode, byte[] apkBytes,
                                 String sha256) {
        JsonObject json = new JsonObject();
        json.addProperty("versionName", versionName);
        json.addProperty("versionCode", versionCode);
        json.addProperty("downloadUrl", "http://127.0.0.1:" + port() + APK_PATH);
        json.addProperty("size", apkBytes.length);
        json.addProperty("sha256", sha256);
        json.addProperty("updateMode", updateMode);
        JsonArray notes = new JsonArray();
        notes.add("Release " + versionName);
        json.add("releaseNotes", notes);
        apk = apkBytes.clone();
        manifest = json.toString();
        return this;
    }

    /** Each request as "GET /path", in arrival order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else if (MANIFEST_PATH.equals(path)) {
            send(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
        } else if (APK_PATH.equals(path)) {
            send(exchange, 200, "application/vnd.android.package-archive", apk);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Command line: apk versionName versionCode [port] [force|prompt|soft]; serves until stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ReleaseServer <apk file> <versionName> <versionCode> [port] [force|prompt|soft]");
            System.exit(2);
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        String mode = args.length > 4 ? args[4] : "prompt";
        ReleaseServer server = new ReleaseServer(port).start()
                .publish(args[1], Integer.parseInt(args[2]), mode, Files.readAllBytes(new File(args[0]).toPath()));
        System.out.println("ReleaseServer: release JSON at " + server.manifestUrl());
        Thread.currentThread().join();
    }
}
