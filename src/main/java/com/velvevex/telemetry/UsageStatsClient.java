/*
 * Sends an anonymous usage report at most once per calendar day in Asia/Shanghai time. Opt-in
 * flags, the last reported day and a random install id are kept in a JSON file with a backup copy.
 * initialize or initializeSync lazily creates a process-wide default client and loads its state,
 * and the static accessors delegate to that client. Enable changes and reports go through a
 * private FIFO queue that runs one task at a time on the IO executor. A failed report blocks
 * further attempts for a cooldown measured on a monotonic clock.
 */
package com.velvevex.telemetry;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import app.concurrent.AppExecutors;

import org.json.JSONException;
import org.json.JSONObject;

/** Daily anonymous usage reporting to the telemetry collector. */
public final class UsageStatsClient {

    /**
     * Sent as the "app" field of every payload.
     */
    public static final String APP_ID = "xx-transform";
    public static final String DEFAULT_ENDPOINT = "https://collector.example/telemetry/collect";
    /**
     * 15 × 60 × 1000 = 900,000 ms, compared against the monotonic clock.
     */
    static final long RETRY_COOLDOWN_MS = 15L * 60L * 1000L;
    /**
     * Used for both the connect timeout and the read timeout.
     */
    static final int TIMEOUT_MS = 3000;
    /**
     * A larger encoded body is dropped rather than sent.
     */
    static final int MAX_PAYLOAD_BYTES = 2048;
    /**
     * Requires version nibble 4 and a variant nibble of 8, 9, a or b; case-insensitive, so stored
     * uppercase ids pass and are lowercased where they are used.
     */
    private static final Pattern UUID_V4 = Pattern.compile(
            "^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Exactly three numeric parts, with no prefix or suffix.
     */
    private static final Pattern SEMVER = Pattern.compile("^\\d+\\.\\d+\\.\\d+$");

    /**
     * Volatile so the static accessors can read it without a lock; it is written only inside the
     * class-synchronized ensureDefault.
     */
    private static volatile UsageStatsClient defaultClient;

    private final File file;
    /**
     * Holds the previous contents of file; it is read when file is missing, empty or unparseable.
     */
    private final File backup;
    private final String endpoint;
    private final boolean allowNetwork;
    private final String appVersion;
    private final int versionCode;
    private final String osVersion;
    private final String deviceModel;
    /**
     * Decides the calendar day to report under.
     */
    private final LongSupplier wallClockMs;
    /**
     * Drives the retry cooldown, so changes to the wall clock cannot shorten it.
     */
    private final LongSupplier monoClockMs;
    private final Executor io;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    /**
     * Guarded by the queue monitor; true while a queued task is scheduled or running.
     */
    private boolean activeTask;
    private boolean reportQueued;
    /**
     * Guarded by this; zero means no cooldown is active.
     */
    private long retryAfterMs;
    private volatile boolean loaded;
    /**
     * Until loadSync runs, the flags report enabled and decided and lastReportedDay is empty.
     */
    private volatile boolean enabled = true;
    private volatile boolean decided = true;
    private volatile String lastReportedDay = "";
    /**
     * In-memory copy of the file; it is changed under this and written out by persistLocked.
     */
    private JSONObject state = new JSONObject();

    public UsageStatsClient(final File storageDir, final String configuredEndpoint,
                      final boolean allowNetwork, final String appVersionName,
                      final int versionCode, final String androidRelease,
                      final String deviceModel, final LongSupplier wallClockMs,
                      final LongSupplier monoClockMs, final Executor io) {
        this.file = new File(storageDir, "usage-stats.json");
        this.backup = new File(storageDir, "usage-stats.bak");
        // A null endpoint becomes empty, which isEndpointAllowed rejects, so no request is made.
        this.endpoint = configuredEndpoint == null ? "" : configuredEndpoint.trim();
        this.allowNetwork = allowNetwork;
        this.appVersion = sanitizeVersion(appVersionName);
        // Clamped into 1..2,100,000,000; for example 0 becomes 1.
        this.versionCode = Math.max(1, Math.min(2_100_000_000, versionCode));
        this.osVersion = sanitizeField(androidRelease, 32, "unknown");
        this.deviceModel = sanitizeField(deviceModel, 120, "Android");
        this.wallClockMs = wallClockMs;
        this.monoClockMs = monoClockMs;
        this.io = io;
    }

    public static boolean isValidUuidV4(final String value) {
        return value != null && UUID_V4.matcher(value).matches();
    }

    public static String sanitizeVersion(final String version) {
        if (version == null) return "1.0.0";
        // Removes pre-release data at '-' and build metadata at '+'; "2.3.4-beta+7" becomes
        // "2.3.4", while "2.3" fails SEMVER and yields "1.0.0".
        int end = version.trim().indexOf('-');
        final String base = end < 0 ? version.trim() : version.trim().substring(0, end);
        end = base.indexOf('+');
        final String core = (end < 0 ? base : base.substring(0, end)).trim();
        if (core.length() > 32 || !SEMVER.matcher(core).matches()) return "1.0.0";
        return core;
    }

    public static String sanitizeField(final String value, final int maxLength,
                                        final String fallback) {
        if (value == null) return fallback;
        final StringBuilder clean = new StringBuilder(value.length());
        // Starting as true drops leading spaces and control characters; later runs collapse to one
        // space, so "  Pixel\t\n 8 " becomes "Pixel 8".
        boolean previousSpace = true;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c <= 0x20 || c == 0x7f || Character.isWhitespace(c)) {
                if (!previousSpace) {
                    clean.append(' ');
                    previousSpace = true;
                }
                continue;
            }
            clean.append(c);
            previousSpace = false;
        }
        String out = clean.toString().trim();
        if (out.isEmpty()) return fallback;
        if (out.length() > maxLength) {
            int end = maxLength;
            // Cutting one character earlier avoids leaving an unpaired high surrogate at the end.
            if (Character.isHighSurrogate(out.charAt(end - 1))) end--;
            out = out.substring(0, Math.max(0, end)).trim();
            if (out.isEmpty()) return fallback;
        }
        return out;
    }

    public static String combineModel(final String manufacturer, final String model) {
        // ("Google", "Pixel 8") gives "Google Pixel 8"; if both parts are blank the result is
        // empty.
        final String m = manufacturer == null ? "" : manufacturer.trim();
        final String d = model == null ? "" : model.trim();
        if (m.isEmpty()) return d;
        if (d.isEmpty()) return m;
        return m + ' ' + d;
    }

    public static String beijingDay(final long wallClockMs) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return fmt.format(new Date(wallClockMs));
    }

    public static boolean isEndpointAllowed(final String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            final URI uri = URI.create(value);
            if (uri.getUserInfo() != null) return false;
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            if (scheme == null || host == null || host.isEmpty()) return false;
            if ("https".equalsIgnoreCase(scheme)) return true;
            return "http".equalsIgnoreCase(scheme)
                    && ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host));
        } catch (final Exception ignored) {
            return false;
        }
    }

    public static void initialize(final Context context) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        if (appContext == null) return;
        // Load on the background executor so the caller is not blocked by file work.
        AppExecutors.io.execute(() ->
                initializeSync(appContext.getNoBackupFilesDir()));
    }

    /**
     * Runs on the caller's thread; the first storageDir ever passed fixes where the default client
     * stores its state.
     */
    public static void initializeSync(final File storageDir) {
        if (storageDir == null) return;
        ensureDefault(storageDir).loadSync();
    }

    /**
     * Class-level synchronization ensures concurrent initializers create only one client.
     */
    private static synchronized UsageStatsClient ensureDefault(final File storageDir) {
        if (defaultClient == null) {
            defaultClient = new UsageStatsClient(
                    storageDir,
                    DEFAULT_ENDPOINT,
                    true,
                    "1.0.1",
                    10002,
                    Build.VERSION.RELEASE,
                    combineModel(Build.MANUFACTURER, Build.MODEL),
                    () -> System.currentTimeMillis(),
                    UsageStatsClient::uptimeMillis,
                    AppExecutors.io);
        }
        return defaultClient;
    }

    public static boolean loaded() {
        final UsageStatsClient client = defaultClient;
        return client != null && client.isLoaded();
    }

    public static boolean enabled() {
        final UsageStatsClient client = defaultClient;
        // Returns true while no client exists; decided() does the same.
        return client == null || client.isEnabled();
    }

    public static boolean decided() {
        final UsageStatsClient client = defaultClient;
        return client == null || client.isDecided();
    }

    public static void reportIfNeeded() {
        final UsageStatsClient client = defaultClient;
        if (client != null) client.reportNowIfNeeded();
    }

    public static void setEnabled(final boolean enabled) {
        final UsageStatsClient client = defaultClient;
        if (client != null) client.updateEnabled(enabled);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDecided() {
        return decided;
    }

    /**
     * The flags change at once for readers, while persisting and any follow-up report run later on
     * the queue.
     */
    public void updateEnabled(final boolean newEnabled) {
        this.enabled = newEnabled;
        this.decided = true;
        enqueue(() -> applyEnabledNow(newEnabled));
    }

    public void reportNowIfNeeded() {
        // Cheap lock-free checks come first; under the lock, a report already queued, an active
        // cooldown or a day already reported stops the call.
        if (!loaded || !enabled || !decided || !allowNetwork) return;
        synchronized (this) {
            if (reportQueued || monoClockMs.getAsLong() < retryAfterMs) return;
            if (beijingDay(wallClockMs.getAsLong()).equals(lastReportedDay)) return;
            // Prevents repeated calls from queuing more than one report; runReport clears it.
            reportQueued = true;
        }
        enqueue(this::runReport);
    }

    /**
     * installId must be non-null; it is lowercased to match generated ids.
     */
    public JSONObject buildPayload(final String installId) throws JSONException {
        return new JSONObject()
                .put("app", APP_ID)
                .put("installId", installId.toLowerCase(Locale.ROOT))
                .put("appVersion", appVersion)
                .put("versionCode", versionCode)
                .put("osVersion", osVersion)
                .put("deviceModel", deviceModel);
    }

    // ── Internals ──

    public synchronized void loadSync() {
        // Idempotent; tries file, then backup, then falls back to empty state; missing keys
        // default to enabled, decided and no last day.
        if (loaded) return;
        if (!tryLoad(file) && !tryLoad(backup)) state = new JSONObject();
        enabled = state.optBoolean("enabled", true);
        decided = state.optBoolean("decided", true);
        lastReportedDay = state.optString("lastDay", "");
        loaded = true;
    }

    private boolean tryLoad(final File source) {
        if (!source.isFile() || source.length() == 0L) return false;
        try {
            final String text = new String(Files.readAllBytes(source.toPath()),
                    StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return false;
            // state is replaced only when parsing succeeds.
            state = new JSONObject(text);
            return true;
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * Each task is wrapped so that finishing it starts the next one; only when nothing is active
     * does this call hand the head of the queue to the executor.
     */
    private void enqueue(final Runnable task) {
        synchronized (queue) {
            queue.offer(() -> runAndScheduleNext(task));
            if (activeTask) return;
            activeTask = true;
            io.execute(queue.poll());
        }
    }

    private void runAndScheduleNext(final Runnable task) {
        try {
            task.run();
        } finally {
            scheduleNext();
        }
    }

    /** The queued enable step (see updateEnabled), as the dispatch class calls it. */
    public static void applyEnabled(final UsageStatsClient client, final boolean newEnabled) {
        client.applyEnabledNow(newEnabled);
    }

    /** One queued task followed by the next one (see enqueue), as the dispatch class calls it. */
    public static void runQueuedTask(final UsageStatsClient client, final Runnable task) {
        client.runAndScheduleNext(task);
    }

    private void scheduleNext() {
        synchronized (queue) {
            final Runnable next = queue.poll();
            if (next == null) {
                // Cleared when the queue is empty, so the next enqueue starts the chain again.
                activeTask = false;
                return;
            }
            io.execute(next);
        }
    }

    private void runReport() {
        try {
            performReport();
        } finally {
            // Cleared even on failure so later reportNowIfNeeded calls can queue again.
            synchronized (this) {
                reportQueued = false;
            }
        }
    }

    private void applyEnabledNow(final boolean newEnabled) {
        // Loading first stops persistLocked from overwriting saved data with an empty state.
        loadSync();
        synchronized (this) {
            enabled = newEnabled;
            decided = true;
            // Resetting the cooldown lets a fresh enable report right away.
            retryAfterMs = 0L;
            try { state.put("enabled", newEnabled).put("decided", true); persistLocked(); }
            catch (Exception ignored) {}
        }
        if (newEnabled) performReport();
    }

    private void performReport() {
        if (!loaded || !enabled || !decided || !allowNetwork) return;
        // The day is taken once, so a report that crosses midnight records the day it began.
        final String day = beijingDay(wallClockMs.getAsLong());
        final String installId;
        synchronized (this) {
            if (!enabled || monoClockMs.getAsLong() < retryAfterMs) return;
            // The persisted lastDay decides whether today is done, and lastReportedDay is brought
            // in line with it.
            if (day.equals(state.optString("lastDay", ""))) {
                lastReportedDay = day;
                return;
            }
            final String stored = state.optString("installId", "");
            if (isValidUuidV4(stored)) {
                installId = stored.toLowerCase(Locale.ROOT);
            } else {
                installId = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
                // Persisting the new id keeps it the same across later reports.
                try { state.put("installId", installId); persistLocked(); }
                catch (final Exception ignored) {}
            }
        }
        // Returns before any cooldown is set.
        if (!isEndpointAllowed(endpoint)) return;
        boolean reported = false;
        HttpURLConnection conn = null;
        try {
            final byte[] body = buildPayload(installId).toString().getBytes(StandardCharsets.UTF_8);
            // enabled is checked again here and before writing, since updateEnabled can flip it at
            // any time.
            if (body.length == 0 || body.length > MAX_PAYLOAD_BYTES || !enabled) return;
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            // Redirects are not followed, so only the validated endpoint receives the body.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            if (!enabled) return;
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            final int code = conn.getResponseCode();
            // Reads the error stream for status 400 and above, the normal stream otherwise.
            drainQuietly(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Only 200 counts as success; any other status, such as 204, starts the cooldown.
            reported = code == 200;
        } catch (final Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        synchronized (this) {
            if (reported) {
                try {
                    state.put("lastDay", day);
                    lastReportedDay = day;
                    retryAfterMs = 0L;
                    persistLocked();
                } catch (final Exception ignored) {}
            } else {
                // For example, a monotonic time of 1,000,000 ms blocks retries until 1,900,000 ms.
                retryAfterMs = monoClockMs.getAsLong() + RETRY_COOLDOWN_MS;
            }
        }
    }

    /**
     * Callers hold this. The new state is written and synced to a temp file, the current file is
     * copied to backup through its own temp file, and then the temp file replaces file, so a
     * complete earlier copy remains if a write is interrupted.
     */
    private void persistLocked() throws IOException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        final File tmp = new File(parent, "usage-stats.tmp");
        final byte[] bytes = state.toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            out.flush();
            out.getFD().sync();
        }
        if (file.isFile() && file.length() > 0L) {
            final File bkTmp = new File(parent, "usage-stats.bak.tmp");
            final byte[] old = Files.readAllBytes(file.toPath());
            try (FileOutputStream out = new FileOutputStream(bkTmp)) {
                out.write(old);
                out.flush();
                out.getFD().sync();
            }
            moveReplacing(bkTmp.toPath(), backup.toPath());
        }
        moveReplacing(tmp.toPath(), file.toPath());
    }

    private static void moveReplacing(final Path from, final Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException | UnsupportedOperationException ignored) {
            // Used when the file system cannot move atomically; the replace still happens, just
            // not atomically.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void drainQuietly(final InputStream input) {
        if (input == null) return;
        // The stream is read to the end and closed; any error is ignored.
        try (InputStream in = input) {
            final byte[] buffer = new byte[256];
            while (in.read(buffer) != -1) {}
        } catch (final Exception ignored) {
        }
    }

    /**
     * nanoTime is monotonic and unrelated to the wall clock; dividing by 1,000,000 gives
     * milliseconds.
     */
    private static long uptimeMillis() { return System.nanoTime() / 1_000_000L; }
}
