/*
 * Checks a JSON release manifest for a newer app build and downloads that build with size and
 * SHA-256 checks. checkOfficial tries each manifest URL in turn through checkManifestUrl and
 * readManifest, and parseOfficialManifest turns the JSON into a Release, or into null when the
 * build is not newer. download builds a list of candidate URLs, and downloadWithCandidates tries
 * each one, writing to a ".part" file and moving it into place only after the length and digest
 * match. Every hop, redirects included, must pass validateUrlPolicy, and default connections also
 * pass resolveAndCheckDns. Cancellation works through the thread interrupt flag, which is checked
 * between hops and between read chunks.
 */
package com.velvevex.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateClient {
    /**
     * Mutable holder filled by parseOfficialManifest. Strings default to empty and the mode to
     * "soft", size is the exact expected byte count, and versionCode stays 0 when the manifest
     * gives none.
     */
    public static final class Release {
        public String version = "";
        public int versionCode;
        public String url = "";
        public String digest = "";
        public String notes = "";
        public String updateMode = "soft";
        public long size;

        /**
         * The comparison ignores case. A "prompt" release returns false from both isForce and
         * isSoft.
         */
        public boolean isForce() {
            return "force".equalsIgnoreCase(updateMode);
        }

        public boolean isSoft() {
            return "soft".equalsIgnoreCase(updateMode);
        }
    }

    /**
     * Takes one of three shapes: ok with a release, cancelled, or error. An ok result may carry a
     * null release, which means the remote build is not newer.
     */
    public static final class UpdateResult {
        public final boolean ok;
        public final boolean cancelled;
        public final String errorCode;
        public final Release release;

        private UpdateResult(boolean ok, boolean cancelled, String errorCode, Release release) {
            this.ok = ok;
            this.cancelled = cancelled;
            // errorCode is never null, so callers can compare it without a null check.
            this.errorCode = errorCode == null ? "" : errorCode;
            this.release = release;
        }

        public static UpdateResult ok(Release release) {
            return new UpdateResult(true, false, "", release);
        }

        /**
         * A null or empty code becomes "UPDATE_CANCELLED", just as error below falls back to
         * "UPDATE_CHECK_FAILED".
         */
        public static UpdateResult cancelled(String errorCode) {
            return new UpdateResult(false, true,
                    errorCode == null || errorCode.isEmpty() ? "UPDATE_CANCELLED" : errorCode, null);
        }

        public static UpdateResult error(String errorCode) {
            return new UpdateResult(false, false,
                    errorCode == null || errorCode.isEmpty() ? "UPDATE_CHECK_FAILED" : errorCode, null);
        }

        public boolean isOk() { return ok; }
    }

    public interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /** Injectable connection factory. */
    public interface ConnectionOpener {
        HttpURLConnection open(String urlString);
    }

    /** Injectable DNS resolver. */
    public interface DnsResolver {
        List<InetAddress> lookup(String host);
    }

    public static final String OFFICIAL_MANIFEST_COS_URL =
            "https://cos.release-host.example/apk/xx-transform/android-release.json";
    public static final String OFFICIAL_MANIFEST_ORIGIN_URL =
            "https://release-host.example/xx-transform/releases/android-release.json";
    public static final String OFFICIAL_MANIFEST_CDN_URL =
            "https://dl.release-host.example/apk/xx-transform/android-release.json";
    /**
     * An alias for the CDN manifest, which is also the first entry in officialManifestUrls.
     */
    public static final String OFFICIAL_MANIFEST_URL = OFFICIAL_MANIFEST_CDN_URL;
    public static final String OFFICIAL_APK_COS_URL =
            "https://cos.release-host.example/apk/xx-transform/xx-transform-latest.apk";
    public static final String OFFICIAL_APK_COS_BIN_URL =
            "https://cos.release-host.example/apk/xx-transform/xx-transform.bin";
    public static final String OFFICIAL_APK_CDN_URL =
            "https://dl.release-host.example/apk/xx-transform/xx-transform-latest.apk";
    public static final String OFFICIAL_APK_STREAM_URL =
            "https://release-host.example/downloads/xx-transform-latest.apk";
    public static final String OFFICIAL_APK_BACKUP_URL =
            "https://release-host.example/xx-transform/releases/xx-transform.apk";
    /**
     * 250 MiB, which is 262,144,000 bytes. The manifest size and the downloaded byte count are
     * both held to this cap.
     */
    public static final long MAX_APK_BYTES = 250L * 1024L * 1024L;
    /**
     * 2 MiB, which is 2,097,152 bytes, the cap on a manifest body.
     */
    private static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;
    private static final int MAX_URL_LENGTH = 8192;
    /**
     * openWithRedirects loops with redirects from 0 to 5, so it makes at most six requests and
     * follows at most five redirects.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Never empty: blank or missing input falls back to officialManifestUrls.
     */
    private final List<String> manifestUrls;
    private final boolean debug;
    /**
     * When null, openWithRedirects uses openDefaultConnection and always runs the DNS check.
     */
    private final ConnectionOpener customOpener;
    private final DnsResolver customDns;

    public UpdateClient() {
        this(Collections.emptyList(), false, null, null);
    }

    public UpdateClient(String manifestUrl) {
        // A null or blank URL gives an empty list, which the main constructor replaces with the
        // official list.
        this(manifestUrl == null || manifestUrl.trim().isEmpty()
                ? Collections.<String>emptyList()
                : Collections.singletonList(manifestUrl.trim()), false, null, null);
    }

    public UpdateClient(List<String> manifestUrls, boolean debug, ConnectionOpener opener) {
        this(manifestUrls, debug, opener, null);
    }

    public UpdateClient(List<String> manifestUrls, boolean debug, ConnectionOpener opener,
                        DnsResolver dns) {
        if (manifestUrls == null || manifestUrls.isEmpty()) {
            this.manifestUrls = officialManifestUrls();
        } else {
            // Null and blank entries are dropped and the rest are trimmed. If nothing is left, the
            // official list is used instead.
            ArrayList<String> copy = new ArrayList<>(manifestUrls.size());
            for (String u : manifestUrls) {
                if (u == null || u.trim().isEmpty()) continue;
                copy.add(u.trim());
            }
            this.manifestUrls = copy.isEmpty()
                    ? officialManifestUrls()
                    : Collections.unmodifiableList(copy);
        }
        this.debug = debug;
        this.customOpener = opener;
        this.customDns = dns;
    }

    public static List<String> officialManifestUrls() {
        // Order is CDN, COS, then origin. checkOfficial tries them in that order.
        return Collections.unmodifiableList(Arrays.asList(
                OFFICIAL_MANIFEST_CDN_URL,
                OFFICIAL_MANIFEST_COS_URL,
                OFFICIAL_MANIFEST_ORIGIN_URL));
    }

    public List<String> manifestUrls() {
        return manifestUrls;
    }

    public static Release parseOfficialManifest(final JSONObject root, final String currentVersion,
                                                final int currentVersionCode)
            throws IOException, JSONException {
        // versionName and size are required, and getString or getLong throw JSONException when
        // either is missing. Returns null when the remote build is not newer than the current one.
        if (root == null) throw new IllegalArgumentException("UPDATE_MANIFEST_NULL");
        String version = root.getString("versionName").trim();
        Version remote = new Version(version);
        int remoteCode = root.optInt("versionCode", 0);
        // Numeric versionCode is authoritative when the manifest provides it.
        if (remoteCode > 0 && currentVersionCode > 0) {
            if (remoteCode <= currentVersionCode) return null;
        } else if (remote.compareTo(new Version(currentVersion)) <= 0) {
            return null;
        }
        Release release = new Release();
        // Adds a leading "v" when it is missing, so "1.2.3" becomes "v1.2.3" and "V1.2.3" stays as
        // it is.
        release.version = version.startsWith("v") || version.startsWith("V")
                ? version : "v" + version;
        release.versionCode = remoteCode;
        String downloadUrl = root.optString("downloadUrl", "").trim();
        // An empty URL, or one equal to the stream URL, is replaced with the CDN APK URL.
        if (downloadUrl.isEmpty()
                || downloadUrl.equals(OFFICIAL_APK_STREAM_URL)) {
            downloadUrl = OFFICIAL_APK_CDN_URL;
        }
        release.url = downloadUrl;
        long size = root.getLong("size");
        // Thrown as an IOException, so checkManifestUrl reports the code "UPDATE_SIZE".
        if (size <= 0 || size > MAX_APK_BYTES) throw new IOException("UPDATE_SIZE");
        release.size = size;
        String sha256 = root.optString("sha256", "").trim();
        // "sha256" takes priority over "digest". If both are blank, release.digest stays empty and
        // the release is still returned, but downloadWithCandidates then refuses it. A malformed
        // value throws "UPDATE_DIGEST_FORMAT" here.
        String digest = sha256.isEmpty() ? root.optString("digest", "").trim() : sha256;
        release.digest = normalizeDigest(digest);
        String mode = root.optString("updateMode", "").trim().toLowerCase(Locale.ROOT);
        // An explicit known mode wins. Otherwise a true forceUpdate flag gives "force".
        if ("force".equals(mode) || "prompt".equals(mode) || "soft".equals(mode)) {
            release.updateMode = mode;
        } else if (root.optBoolean("forceUpdate", false)) {
            release.updateMode = "force";
        } else {
            // A manifest with no updateMode is treated as a soft update;
            // an unrecognised updateMode falls back to prompt.
            release.updateMode = mode.isEmpty() ? "soft" : "prompt";
        }
        // An array is joined as bullet lines with blank entries skipped. For example, ["Fix a",
        // "", "Add b"] becomes "• Fix a\n• Add b".
        JSONArray notes = root.optJSONArray("releaseNotes");
        if (notes != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < notes.length(); i++) {
                String note = notes.optString(i, "").trim();
                if (!note.isEmpty()) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append("• ").append(note);
                }
            }
            release.notes = sb.toString();
        } else if (!root.isNull("releaseNotes")) {
            release.notes = root.optString("releaseNotes", "").trim();
        }
        return release;
    }

    /**
     * Turning off automatic redirects lets openWithRedirects check every hop itself. The 10 s
     * connect and 25 s read timeouts surface as SocketTimeoutException. No request is sent until
     * the caller reads the response code.
     */
    private static HttpURLConnection openDefaultConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(25_000);
        connection.setRequestProperty("User-Agent", "XXMangaTrans/1.0.1");
        connection.setRequestProperty("Accept", "application/json, */*");
        return connection;
    }

    /** Builds APK download URLs: the release URL first, then the official mirrors for official hosts. */
    public static List<String> buildDownloadCandidates(String releaseUrl) {
        // An empty release URL yields only the mirror list. A URL on a host outside the official
        // list yields just that one URL. contains() skips duplicates, so a release URL equal to
        // the CDN URL appears once, in first place, and the list holds at most five entries.
        ArrayList<String> out = new ArrayList<>(4);
        String first = releaseUrl == null ? "" : releaseUrl.trim();
        if (!first.isEmpty()) out.add(first);
        boolean officialHost = first.isEmpty() || isOfficialHostUrl(first);
        if (officialHost) {
            String[] fixed = {
                    OFFICIAL_APK_CDN_URL,
                    OFFICIAL_APK_COS_BIN_URL,
                    OFFICIAL_APK_STREAM_URL,
                    OFFICIAL_APK_BACKUP_URL
            };
            for (String c : fixed) {
                if (!out.contains(c)) out.add(c);
            }
        }
        return Collections.unmodifiableList(out);
    }

    private static boolean isOfficialHostUrl(String urlString) {
        try {
            // Matches the bare domain or any subdomain of the listed suffixes. A malformed URL
            // counts as not official.
            String host = new URL(urlString).getHost().toLowerCase(Locale.ROOT);
            return "release-host.example".equals(host)
                    || host.endsWith(".release-host.example")
                    || host.endsWith(".myqcloud.com");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Each loop pass is one hop. The returned connection is already connected, and the caller must
     * disconnect it.
     */
    private HttpURLConnection openWithRedirects(String urlString, ConnectionOpener opener)
            throws IOException, InterruptedException {
        String current = urlString;
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            // isInterrupted does not clear the flag, so the interrupt stays visible to callers.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("UPDATE_CANCELLED");
            }
            // Checking each hop, not just the first URL, means a redirect is held to the same
            // scheme, host and port rules.
            validateUrlPolicy(current, debug);
            HttpURLConnection connection;
            if (opener != null) {
                // Injected opener: DNS is only checked when a custom resolver is also set.
                // Every redirect target is validated against the URL policy either way.
                if (customDns != null) {
                    resolveAndCheckDns(new URL(current).getHost(), debug, customDns);
                }
                connection = opener.open(current);
            } else {
                resolveAndCheckDns(new URL(current).getHost(), debug, customDns);
                connection = openDefaultConnection(current);
            }
            // This call is what sends the request and connects.
            int code = safeResponseCode(connection);
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                // The redirect response is closed before the next hop is opened, so only one
                // connection is open at a time.
                connection.disconnect();
                if (location == null || location.trim().isEmpty()) {
                    throw new IOException("UPDATE_REDIRECT");
                }
                current = new URL(new URL(current), location.trim()).toString();
                continue;
            }
            if (code == 200 || code == -1) {
                // -1 means no valid HTTP status line; the connection is used as is
                return connection;
            }
            connection.disconnect();
            // For example, a 404 becomes "UPDATE_HTTP_404", which checkManifestUrl passes through
            // as the error code.
            throw new IOException("UPDATE_HTTP_" + code);
        }
        // Reached only after six redirect responses in a row.
        throw new IOException("UPDATE_REDIRECTS");
    }

    private static int safeResponseCode(HttpURLConnection connection) throws IOException {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            // The caller never receives the connection on failure, so it is closed here.
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Reads the whole body into memory. The size check runs before each write, so a body of
     * exactly 2 MiB passes and one more byte fails. The connection is closed in every outcome.
     */
    private byte[] readManifest(String url) throws IOException, InterruptedException {
        HttpURLConnection connection = openWithRedirects(url, customOpener);
        try {
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("UPDATE_CANCELLED");
                    }
                    if (out.size() + read > MAX_MANIFEST_BYTES) throw new IOException("UPDATE_SIZE");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    public UpdateResult checkLatest(String currentVersion, int currentVersionCode) {
        return checkOfficial(currentVersion, currentVersionCode);
    }

    /**
     * Never throws: every exception becomes a cancelled or error result. An ok result with a null
     * release means no newer build.
     */
    public UpdateResult checkManifestUrl(String manifestUrl, String currentVersion,
                                         int currentVersionCode) {
        try {
            byte[] body = readManifest(manifestUrl);
            JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
            return UpdateResult.ok(parseOfficialManifest(root, currentVersion, currentVersionCode));
        } catch (InterruptedException e) {
            // Sets the interrupt status again so callers further up still see the cancellation.
            Thread.currentThread().interrupt();
            return UpdateResult.cancelled("UPDATE_CANCELLED");
        } catch (InterruptedIOException e) {
            // A timeout counts as an error, so checkOfficial moves on to the next URL. Any other
            // interrupted I/O counts as a cancellation and stops the loop.
            return e instanceof SocketTimeoutException
                    ? UpdateResult.error("UPDATE_TIMEOUT")
                    : UpdateResult.cancelled("UPDATE_CANCELLED");
        } catch (JSONException | IllegalArgumentException e) {
            return UpdateResult.error("UPDATE_MANIFEST_INVALID");
        } catch (IOException e) {
            // The exception message becomes the code, for example "UPDATE_SIZE" or
            // "UPDATE_PRIVATE_NETWORK". A failed lookup in resolveAndCheckDns passes its "Unable
            // to resolve host" text through the same way.
            String code = e.getMessage();
            return UpdateResult.error(code == null || code.isEmpty() ? "UPDATE_IO" : code);
        } catch (Exception e) {
            return UpdateResult.error("UPDATE_CHECK_FAILED");
        }
    }

    /**
     * Tries each manifest URL in order. Errors fall through to the next
     * manifest URL; success and cancellation are returned immediately.
     */
    public UpdateResult checkOfficial(String currentVersion, int currentVersionCode) {
        UpdateResult lastError = UpdateResult.error("UPDATE_CHECK_FAILED");
        for (String manifestUrl : manifestUrls) {
            UpdateResult r = checkManifestUrl(manifestUrl, currentVersion, currentVersionCode);
            // For example, if the CDN times out and COS answers, the COS result is returned. If
            // every URL fails, the error from the last URL is returned.
            if (r.ok || r.cancelled) return r;
            lastError = r;
        }
        return lastError;
    }

    public File download(Release release, File directory) {
        return download(release, directory, null);
    }

    public File download(Release release, File directory, ProgressListener listener) {
        // This check runs outside the try, so a null release throws IllegalArgumentException
        // directly.
        if (release == null) throw new IllegalArgumentException("UPDATE_RELEASE_NULL");
        return downloadWithCandidates(release, directory, buildDownloadCandidates(release.url),
                customOpener, listener);
    }

    public File downloadWithCandidates(Release release, File directory,
                                       List<String> candidateUrls,
                                       ConnectionOpener opener) {
        return downloadWithCandidates(release, directory, candidateUrls, opener, null);
    }

    public File downloadWithCandidates(Release release, File directory,
                                       List<String> candidateUrls,
                                       ConnectionOpener opener,
                                       ProgressListener listener) {
        try {
            // Checked exceptions are rethrown unchecked through sneakyThrow, so callers can
            // receive an undeclared IOException or InterruptedException. On success the file is
            // directory/app-update/xx-transform.apk.
            if (release == null || release.size <= 0 || release.size > MAX_APK_BYTES) {
                throw new IOException("UPDATE_SIZE");
            }
            // Besides returning empty, normalizeDigest can throw "UPDATE_DIGEST_FORMAT" for a
            // malformed value.
            if (normalizeDigest(release.digest).isEmpty()) {
                throw new IOException("UPDATE_DIGEST");
            }
            if (directory == null) {
                throw new IOException("UPDATE_STORAGE");
            }
            File updateDir = new File(directory, "app-update");
            if (!updateDir.isDirectory() && !updateDir.mkdirs()) {
                throw new IOException("UPDATE_STORAGE");
            }
            // Fixed names mean each successful download replaces the previous file, and every
            // candidate reuses the same temp path.
            File apk = new File(updateDir, "xx-transform.apk");
            File temp = new File(updateDir, "xx-transform.apk.part");
            Exception lastError = null;
            for (String candidate : candidateUrls) {
                try {
                    downloadSingleCandidate(candidate, release, temp, opener, listener);
                    moveReplacing(temp.toPath(), apk.toPath());
                    return apk;
                } catch (InterruptedException e) {
                    // A cancellation stops the whole download, not just the current candidate.
                    throw e;
                } catch (InterruptedIOException e) {
                    lastError = e;
                    // A socket timeout moves on to the next candidate. Any other interrupted I/O
                    // is treated as a cancellation and rethrown.
                    if (!(e instanceof SocketTimeoutException)) throw e;
                } catch (Exception e) {
                    // Any other failure, such as a digest mismatch or an HTTP error, is recorded,
                    // and the next candidate is tried.
                    lastError = e;
                } finally {
                    // The partial file is discarded after every attempt
                    temp.delete();
                }
            }
            // lastError is null only when candidateUrls is empty, which gives "UPDATE_CONNECT".
            throw lastError == null ? new IOException("UPDATE_CONNECT") : lastError;
        } catch (Throwable t) {
            // The wrapper lets a Throwable leave a method that declares no checked exceptions. The
            // throw keyword is only there so the compiler accepts it.
            throw sneakyThrow(t);
        }
    }

    private void downloadSingleCandidate(String urlString, Release release, File temp,
                                         ConnectionOpener opener,
                                         ProgressListener listener)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        // FileOutputStream truncates the temp file, so every attempt starts from zero bytes.
        HttpURLConnection connection = openWithRedirects(urlString, opener);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(temp)) {
            // Reports 0 of the expected size before the first chunk, so listeners can show an
            // empty bar.
            if (listener != null) listener.onProgress(0, release.size);
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("UPDATE_CANCELLED");
                }
                total += read;
                // Fails as soon as the body grows past the declared size. For example, with size
                // 1000 and two 600-byte chunks, the second chunk brings the total to 1200 and
                // throws before it is written.
                if (total > release.size || total > MAX_APK_BYTES) {
                    throw new IOException("UPDATE_SIZE");
                }
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
                if (listener != null) listener.onProgress(total, release.size);
            }
            out.flush();
            // Ensure bytes are persisted before the hash check and move.
            out.getFD().sync();
        } finally {
            // try-with-resources closes the streams first, and then this finally block drops the
            // connection.
            connection.disconnect();
        }
        // A body shorter than the declared size fails here with "UPDATE_LENGTH".
        if (total != release.size) throw new IOException("UPDATE_LENGTH");
        String expected = normalizeDigest(release.digest);
        if (expected.isEmpty()) throw new IOException("UPDATE_DIGEST");
        // Built in the same "sha256:<hex>" form that normalizeDigest returns, so the two compare
        // directly.
        String actual = "sha256:" + toHex(digest.digest());
        if (!expected.equalsIgnoreCase(actual)) throw new IOException("UPDATE_DIGEST");
    }

    /** Moves atomically where supported, otherwise falls back to a plain replacing move. */
    private static void moveReplacing(Path source, Path target) throws IOException {
        // If the atomic move fails, the plain move runs. If that also fails, the IOException
        // reaches the candidate loop.
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | UnsupportedOperationException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String normalizeDigest(String digest) throws IOException {
        // Returns "" for null or blank input. Otherwise it returns "sha256:" followed by 64
        // lowercase hex digits, or throws. For example, " SHA256: AB…" becomes "sha256:ab…", with
        // spaces after the prefix trimmed.
        if (digest == null || digest.trim().isEmpty()) return "";
        String normalized = digest.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("sha256:")) normalized = normalized.substring(7).trim();
        if (!normalized.matches("[0-9a-f]{64}")) throw new IOException("UPDATE_DIGEST_FORMAT");
        return "sha256:" + normalized;
    }

    private static String normalizeHost(String host) {
        // For example, "[::1]" becomes "::1" and "Example.COM." becomes "example.com". The length
        // check leaves "[]" unchanged.
        String value = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
            value = value.substring(1, value.length() - 1);
        }
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        return value;
    }

    private static boolean isLocalHostName(String host) {
        // These names are refused before any lookup, and an empty host also counts as local.
        return host.isEmpty()
                || "localhost".equals(host)
                || host.endsWith(".localhost")
                || "local".equals(host)
                || host.endsWith(".local")
                || "0.0.0.0".equals(host);
    }

    /**
     * Only these three hosts are exempt, and only when debug is on.
     */
    private static boolean isDebugLoopbackHost(String host) {
        return "127.0.0.1".equals(host) || "localhost".equals(host)
                || "10.0.2.2".equals(host);
    }

    /** Returns true for null, local, private, link-local, multicast and reserved addresses. */
    public static boolean isLocalOrPrivateAddress(InetAddress address) {
        // A null address counts as private, so a resolver that returns null entries is refused.
        if (address == null) return true;
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }
        // Raw byte checks add ranges beyond the InetAddress predicates, such as 100.64/10 and the
        // 224+ block.
        byte[] raw = address.getAddress();
        if (raw.length == 4) return isLocalOrPrivateIpv4(raw, 0);
        if (raw.length == 16) {
            // unique-local fc00::/7
            if ((raw[0] & 0xFE) == 0xFC) return true;
            if (isIpv4MappedIpv6(raw) || isIpv4CompatibleIpv6(raw)) {
                return isLocalOrPrivateIpv4(raw, 12);
            }
        }
        return false;
    }

    private static boolean isIpv4MappedIpv6(byte[] raw) {
        for (int i = 0; i < 10; i++) if (raw[i] != 0) return false;
        return (raw[10] & 0xFF) == 0xFF && (raw[11] & 0xFF) == 0xFF;
    }

    private static boolean isIpv4CompatibleIpv6(byte[] raw) {
        // The all-zero address also matches here, and it is already rejected by isAnyLocalAddress.
        for (int i = 0; i < 12; i++) if (raw[i] != 0) return false;
        return true;
    }

    private static boolean isLocalOrPrivateIpv4(byte[] ip, int offset) {
        // Only the first two octets are needed. For example, 172.20.x.x is private and 172.32.x.x
        // is not. The 100.x rule matches b from 64 to 127, and the last rule matches any first
        // octet of 224 or more.
        int a = ip[offset] & 0xFF;
        int b = ip[offset + 1] & 0xFF;
        if (a == 0 || a == 10 || a == 127) return true;
        if (a == 169 && b == 254) return true;
        if (a == 172 && b >= 16 && b <= 31) return true;
        if (a == 192 && b == 168) return true;
        if (a == 100 && (b & 0xC0) == 0x40) return true; // 100.64/10 CGNAT
        if ((a & 0xF0) == 0xE0 || (a & 0xF0) == 0xF0) return true; // multicast/reserved
        return false;
    }

    private static boolean isPrivateIpLiteral(String host) {
        // Only hosts made of digits and dots, or containing a colon, are parsed as literals. Other
        // host names are not looked up here and are left to resolveAndCheckDns.
        boolean numeric = true;
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            if (!((ch >= '0' && ch <= '9') || ch == '.')) {
                numeric = false;
                break;
            }
        }
        boolean ipv6Literal = host.indexOf(':') >= 0;
        if (!numeric && !ipv6Literal) return false;
        try {
            return isLocalOrPrivateAddress(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
            // A literal that will not parse is not counted as private here.
            return false;
        }
    }

    public static void validateUrlPolicy(String urlString, boolean debug) throws IOException {
        if (urlString == null || urlString.isEmpty() || urlString.length() > MAX_URL_LENGTH) {
            throw new IOException("UPDATE_SECURITY");
        }
        // A URL containing CR or LF is refused before it is parsed.
        if (urlString.indexOf('\r') >= 0 || urlString.indexOf('\n') >= 0) {
            throw new IOException("UPDATE_SECURITY");
        }
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new IOException("UPDATE_SECURITY", e);
        }
        String scheme = url.getProtocol() == null ? ""
                : url.getProtocol().toLowerCase(Locale.ROOT);
        boolean https = "https".equals(scheme);
        boolean cleartext = "http".equals(scheme);
        // Groups as (neither https nor http) OR user info OR fragment. Any one of these refuses
        // the URL.
        if (!https && !cleartext || url.getUserInfo() != null || url.getRef() != null) {
            throw new IOException("UPDATE_SECURITY");
        }
        String authority = url.getAuthority();
        // Any '@' in the authority is refused, even when getUserInfo returned null.
        if (authority == null || authority.indexOf('@') >= 0) {
            throw new IOException("UPDATE_SECURITY");
        }
        String host = normalizeHost(url.getHost());
        if (host.isEmpty()) throw new IOException("UPDATE_SECURITY");
        boolean debugLoopback = debug && isDebugLoopbackHost(host);
        // Named hosts are only checked by name here. Their resolved addresses are checked
        // separately by resolveAndCheckDns.
        if (!debugLoopback && (isLocalHostName(host) || isPrivateIpLiteral(host))) {
            throw new IOException("UPDATE_PRIVATE_NETWORK");
        }
        if (!https && !(cleartext && debugLoopback)) {
            throw new IOException("UPDATE_HTTPS_REQUIRED");
        }
        // The port check is skipped for the debug loopback hosts, so their test servers can use
        // any port.
        int port = url.getPort();
        // Outside debug loopback only the default HTTPS port is accepted.
        if (!debugLoopback && port != -1 && port != 443) {
            throw new IOException("UPDATE_SECURITY");
        }
    }

    public static void resolveAndCheckDns(String host, boolean debug, DnsResolver dns)
            throws IOException {
        // Every resolved address must be public, so a single private address rejects the whole
        // host. getAllByName throws UnknownHostException when the name cannot be resolved.
        String normalized = normalizeHost(host);
        if (normalized.isEmpty()) throw new IOException("UPDATE_SECURITY");
        // In debug, the loopback hosts skip resolution entirely.
        if (debug && isDebugLoopbackHost(normalized)) return;
        if (isLocalHostName(normalized)) throw new IOException("UPDATE_PRIVATE_NETWORK");
        List<InetAddress> addresses;
        if (dns != null) {
            addresses = dns.lookup(normalized);
        } else {
            // Resolve all addresses from the client process and reject
            // loopback/private/link-local/reserved ones.
            InetAddress[] resolved = InetAddress.getAllByName(normalized);
            addresses = Arrays.asList(resolved);
        }
        // An injected resolver that returns null or an empty list is treated as a failed lookup.
        if (addresses == null || addresses.isEmpty()) {
            throw new UnknownHostException("Unable to resolve host: " + host);
        }
        for (InetAddress address : addresses) {
            if (address == null || isLocalOrPrivateAddress(address)) {
                throw new IOException("UPDATE_PRIVATE_NETWORK");
            }
        }
    }

    private static String toHex(byte[] bytes) {
        char[] hex = "0123456789abcdef".toCharArray();
        // Each byte becomes two lowercase hex digits, high half first, so 0x3F gives "3f". A
        // 32-byte SHA-256 result therefore gives 64 characters, matching the pattern in
        // normalizeDigest.
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            chars[i * 2] = hex[value >>> 4];
            chars[i * 2 + 1] = hex[value & 0x0f];
        }
        return new String(chars);
    }

    /** Rethrows any throwable without declaring checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged, and T is
        // inferred as RuntimeException at the call site.
        throw (T) thrown;
    }
}
