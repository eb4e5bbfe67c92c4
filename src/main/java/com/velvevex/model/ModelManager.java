/*
 * Keeps model files in one directory, gets them there by download or import, and answers whether a
 * model id resolves to a non-empty file. A download walks the entry's candidate URLs in order,
 * resumes into an <id>.part file with HTTP Range, checks SHA-256 when the entry has one, then
 * renames or unzips the part into place. Imports copy a stream into a temporary .part while
 * hashing it, then rename or unzip it the same way. The activeCalls and cancelFlags maps, keyed by
 * model id, let another thread cancel a running download; all network and disk work blocks the
 * calling thread.
 */
package com.velvevex.model;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvevex.core.SourceLang;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 模型管理器。
 *  - 本地导入：每个模型都可通过 SAF 手动导入替换。
 *  - 断点续传下载：使用 HTTP Range 接着上次的 .part 文件继续写入。
 *  - SHA-256 校验：清单或调用方提供校验值时，下载完 / 导入后必须校验通过才算可用。
 *  - 多镜像兜底：主地址失败后再顺次尝试备用镜像。
 */
public final class ModelManager {

    /**
     * Shared chunk size for every copy loop: downloads, zip extraction, hashing and the rename
     * fallback.
     */
    private static final int IO_BUFFER_SIZE = 16 * 1024;

    private final File modelsDir;
    private final OkHttpClient httpClient;
    private final DiskSpaceProvider diskSpaceProvider;
    /**
     * Holds the in-flight call per model id so cancelDownload can abort a blocking read;
     * downloadFromSingleUrl replaces it on every new request and downloadEntry removes it in its
     * finally block.
     */
    private final Map<String, Call> activeCalls = new ConcurrentHashMap<>();
    /**
     * Per-id cancellation flag polled between chunks and between mirrors; it is registered when
     * downloadEntry starts and removed when it ends, so a cancel only reaches a download already
     * in progress.
     */
    private final Map<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<>();
    private static final String PART_SUFFIX = ".part";
    private static final String USER_AGENT = "XX-MangaTrans/2.0 (Android)";
    /**
     * Lower and upper bounds for the free-space reserve demanded on top of the bytes still to
     * download; see checkSufficientDiskSpace.
     */
    private static final long MIN_DISK_HEADROOM_BYTES = 64L * 1024L;
    private static final long MAX_DISK_HEADROOM_BYTES = 16L * 1024L * 1024L;
    /**
     * Extraction limits: at most 1024 entries per archive, blank-named ones included, and 1 GiB
     * written across all entries together.
     */
    private static final int MAX_ZIP_ENTRIES = 1024;
    private static final long MAX_EXTRACTED_ZIP_BYTES = 1024L * 1024L * 1024L;

    /**
     * Volatile so a manifest swapped by setManifest on one thread is seen by queries and downloads
     * on other threads.
     */
    private volatile ModelManifest manifest;

    /**
     * Source of free-space figures; a negative value makes checkSufficientDiskSpace skip its
     * check.
     */
    public interface DiskSpaceProvider {
        long getUsableSpaceBytes(File directory);
    }

    /**
     * Callbacks run on the thread that calls downloadEntry. A successful run reports onProgress
     * per chunk, then onVerifying, then onCompleted; an unsuccessful run ends with onFailed or
     * onCancelled.
     */
    public interface DownloadListener {
        /**
         * downloaded is the size of the .part including any resumed prefix; total is -1 when
         * neither the response nor the entry gives a size.
         */
        void onProgress(String modelId, long downloaded, long total);

        default void onVerifying(String modelId) {
        }

        default void onCompleted(String modelId, File file) {
        }

        default void onFailed(String modelId, Exception exception) {
        }

        default void onCancelled(String modelId) {
        }
    }

    /**
     * Stores models in a models folder under the app's private files directory, with the built-in
     * manifest and the default client.
     */
    public ModelManager(@NonNull Context context) {
        this(new File(context.getFilesDir(), "models"),
                ModelManifest.defaultManifest(),
                createDefaultClient(),
                new UsableSpaceProvider(1));
    }

    /**
     * 直接指定模型目录、清单和 OkHttpClient。
     */
    public ModelManager(@NonNull File modelsDir, @NonNull ModelManifest manifest, @NonNull OkHttpClient client) {
        this(modelsDir, manifest, client, new UsableSpaceProvider(0));
    }

    /**
     * A null manifest, client or provider falls back to a default despite the annotations; only a
     * null directory is rejected. The directory is created eagerly, and a failed mkdirs is ignored
     * here.
     */
    public ModelManager(@NonNull File modelsDir, @NonNull ModelManifest manifest, @NonNull OkHttpClient client,
                 @NonNull DiskSpaceProvider diskSpaceProvider) {
        if (modelsDir == null) {
            throw new IllegalArgumentException("modelsDir must not be null");
        }
        this.modelsDir = modelsDir;
        this.manifest = manifest != null ? manifest : ModelManifest.defaultManifest();
        this.httpClient = client != null ? client : createDefaultClient();
        this.diskSpaceProvider = diskSpaceProvider != null ? diskSpaceProvider
                : new UsableSpaceProvider(2);
        ensureModelsDir();
    }

    /**
     * 替换当前清单；传入 null 时保持原清单。
     */
    public void setManifest(@Nullable ModelManifest newManifest) {
        if (newManifest != null) {
            this.manifest = newManifest;
        }
    }

    public ModelManifest getManifest() {
        return manifest;
    }

    public File getModelsDir() {
        return modelsDir;
    }

    // ------------------------------------------------------------------
    // Query
    // ------------------------------------------------------------------

    /**
     * 返回已安装且可用的模型文件；未安装返回 null。路径由 id 解析到 manifest.fileName。
     */
    @Nullable
    public File getModelFile(String modelId) {
        // A zero-length file counts as absent, so an empty or aborted write never passes as
        // installed.
        File target = resolveExpectedFile(modelId);
        if (target == null) {
            return null;
        }
        if (target.isFile() && target.length() > 0) {
            return target;
        }
        return null;
    }

    /**
     * Alias of getModelFile.
     */
    @Nullable
    public File getInstalledFile(String modelId) {
        return getModelFile(modelId);
    }

    public boolean isModelInstalled(String modelId) {
        File file = resolveExpectedFile(modelId);
        return file != null && file.isFile() && file.length() > 0;
    }

    public boolean isInstalled(String modelId) {
        return isModelInstalled(modelId);
    }

    @Nullable
    public File getDetectorModelFile() {
        return getModelFile("ctd_det_int8");
    }

    @Nullable
    public File getPaddleFastModelFile() {
        return getModelFile("paddle_ja_fast");
    }

    @Nullable
    public File getPaddleFastDictFile() {
        // This dictionary name is fixed in code rather than read from the manifest, so it is found
        // only when imported or unzipped under exactly this name.
        File paddleDict = new File(modelsDir, "paddle_ja_fast_dict.txt");
        if (paddleDict.isFile() && paddleDict.length() > 0) {
            return paddleDict;
        }
        // 没有专用字典时回退到 MangaOCR 的词表。
        return getMangaOcrVocabFile();
    }

    @Nullable
    public File getMangaOcrEncoderFile() {
        return getModelFile("manga_ocr_enc_int8");
    }

    @Nullable
    public File getMangaOcrDecoderFile() {
        return getModelFile("manga_ocr_dec_int8");
    }

    @Nullable
    public File getMangaOcrVocabFile() {
        return getModelFile("manga_ocr_vocab");
    }

    @Nullable
    public File getFontFile() {
        return getModelFile("font_lxgw_wenkai");
    }

    /**
     * All three files are needed together; any one missing makes this false.
     */
    public boolean isFullMangaOcrInstalled() {
        return isModelInstalled("manga_ocr_enc_int8")
                && isModelInstalled("manga_ocr_dec_int8")
                && isModelInstalled("manga_ocr_vocab");
    }

    /**
     * 返回用户选定语言所需但尚未安装的模型清单。
     */
    @NonNull
    public List<ModelManifest.ModelEntry> getMissingModels(SourceLang lang) {
        // Requirements come from the current manifest; the early return skips allocating a list
        // when a language needs nothing.
        List<ModelManifest.ModelEntry> required = manifest.getRequiredForLang(lang);
        if (required.isEmpty()) {
            return Collections.emptyList();
        }
        List<ModelManifest.ModelEntry> missing = new ArrayList<>();
        for (ModelManifest.ModelEntry entry : required) {
            if (!isModelInstalled(entry.id)) {
                missing.add(entry);
            }
        }
        return missing;
    }

    public boolean isLanguageReady(SourceLang lang) {
        return isLanguageReady(lang, false);
    }

    /**
     * 检查指定源语言所需模型是否已就绪。
     * lenientNonJapanese=true 时只要求检测模型加任一可用的 OCR 模型。
     */
    public boolean isLanguageReady(SourceLang lang, boolean lenientNonJapanese) {
        // These values, and a null language, need no downloaded models and are always reported
        // ready.
        if (lang == null || lang == SourceLang.AUTO || lang == SourceLang.KO || lang == SourceLang.EN) {
            return true;
        }
        // Lenient mode accepts the detector plus either the fast OCR model or the complete
        // three-file set, without consulting the manifest.
        if (lenientNonJapanese) {
            return isModelInstalled("ctd_det_int8")
                    && (isModelInstalled("paddle_ja_fast") || isFullMangaOcrInstalled());
        }
        // Every other language value is judged by the JA requirement list in the manifest, not by
        // its own.
        return getMissingModels(SourceLang.JA).isEmpty();
    }

    // ------------------------------------------------------------------
    // Download
    // ------------------------------------------------------------------

    /**
     * 按 id 下载模型；使用主地址 + 备用镜像自动重试。
     */
    @NonNull
    public File downloadModel(@NonNull String modelId, @Nullable DownloadListener listener) {
        // Unknown ids are rejected before any flag or file is touched.
        ModelManifest.ModelEntry entry = manifest.findById(modelId);
        if (entry == null) {
            throw new IllegalArgumentException("未知的模型标识：" + modelId);
        }
        return downloadEntry(entry, listener);
    }

    /**
     * 按清单条目下载模型文件。
     */
    @NonNull
    public File downloadEntry(@NonNull ModelManifest.ModelEntry entry, @Nullable DownloadListener listener) {
        // Blocks until done and, through sneakyThrow, can throw a checked IOException although
        // none is declared; callers that want to handle it must catch Exception.
        if (entry == null || entry.getCandidateUrls().isEmpty()) {
            throw new IllegalArgumentException("模型条目或下载地址不能为空");
        }
        ensureModelsDir();
        // A fresh flag per call replaces any earlier one for the same id; cancelDownload sets it
        // from another thread.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        cancelFlags.put(entry.id, cancelled);
        File partFile = getPartFile(entry.id);
        File destination = new File(modelsDir, entry.fileName);
        try {
            // Runs before the reuse check so a device short of space fails at once with a readable
            // size message.
            checkSufficientDiskSpace(entry, partFile);

            // A leftover .part that already has the manifest size and hash is committed without
            // any network access.
            if (isCompleteVerifiedPart(entry, partFile)) {
                if (listener != null) {
                    listener.onVerifying(entry.id);
                }
                File finalFile = commitDownloadedFile(entry, partFile, destination);
                if (listener != null) {
                    listener.onCompleted(entry.id, finalFile);
                }
                return finalFile;
            }

            // allNotFound stays true only while every failure is an HTTP 404 and selects the
            // not-found message; verificationFailed lets the final error be the hash mismatch
            // itself.
            boolean allNotFound = true;
            boolean verificationFailed = false;
            int attemptCount = 0;
            Exception lastError = null;
            List<String> candidates = entry.getCandidateUrls();
            for (int i = 0; i < candidates.size(); i++) {
                if (cancelled.get()) {
                    throw new CancellationException("下载已取消：" + entry.id);
                }
                String url = candidates.get(i);
                attemptCount++;
                // Decides whether a hash mismatch moves on to the next URL or becomes final, and
                // ends the loop after the last URL.
                boolean hasMoreCandidates = i < candidates.size() - 1;
                try {
                    // The same .part is shared by every mirror, so bytes fetched from one mirror
                    // may be continued by the next.
                    downloadFromSingleUrl(entry, url, partFile, cancelled, listener);
                    if (cancelled.get()) {
                        throw new CancellationException("下载已取消：" + entry.id);
                    }
                    // onVerifying fires even when the entry has no hash and no check follows.
                    if (listener != null) {
                        listener.onVerifying(entry.id);
                    }
                    // A mismatching part is deleted so the next mirror starts from zero instead of
                    // appending to bad bytes; with mirrors left the loop moves on, otherwise the
                    // mismatch becomes the final error.
                    if (!entry.sha256.isEmpty() && !verifySha256(partFile, entry.sha256)) {
                        deleteQuietly(partFile);
                        ModelVerificationException verificationError = new ModelVerificationException(
                                "文件校验失败（SHA-256 不匹配）：" + entry.fileName);
                        lastError = verificationError;
                        allNotFound = false;
                        verificationFailed = true;
                        if (hasMoreCandidates) {
                            continue;
                        }
                        throw verificationError;
                    }
                    File finalFile = commitDownloadedFile(entry, partFile, destination);
                    if (listener != null) {
                        listener.onCompleted(entry.id, finalFile);
                    }
                    return finalFile;
                } catch (ModelVerificationException mismatch) {
                    // Rethrown so the IOException catch below does not treat a hash mismatch as a
                    // network error; it then reaches the outer catch and onFailed.
                    throw mismatch;
                } catch (IOException | SecurityException ex) {
                    lastError = ex;
                }
                // Cancelling aborts the call, which surfaces as an IOException above; the flag
                // turns it into a cancellation instead of a mirror retry.
                if (cancelled.get()) {
                    throw new CancellationException("下载已取消：" + entry.id);
                }
                // Any failure other than HTTP 404 clears allNotFound; for example mirrors
                // answering 404 then 404 give the not-found message, while 404 then a timeout do
                // not.
                if (!(lastError instanceof HttpStatusException) || ((HttpStatusException) lastError).code != 404) {
                    allNotFound = false;
                }
                if (!hasMoreCandidates) {
                    break;
                }
            }
            // Thrown inside the try, so it lands in the IOException catch below and is reported
            // once through onFailed.
            throw buildReadableDownloadError(entry, attemptCount, verificationFailed, allNotFound, lastError);
        } catch (CancellationException cancellation) {
            notifyCancelled(listener, entry.id);
            throw cancellation;
        } catch (IOException | SecurityException ex) {
            // An IOException that follows a cancel request is reported as a cancellation, not as a
            // failure.
            if (cancelled.get()) {
                notifyCancelled(listener, entry.id);
                throw new CancellationException("下载已取消：" + entry.id);
            }
            if (listener != null) {
                listener.onFailed(entry.id, ex);
            }
            // Rethrows the checked exception unchanged although the method declares none.
            throw sneakyThrow(ex);
        } finally {
            activeCalls.remove(entry.id);
            cancelFlags.remove(entry.id);
        }
    }

    /**
     * 取消指定模型的下载。.part 文件保留以便后续断点续传。
     */
    public void cancelDownload(@Nullable String modelId) {
        // Sets the flag first so the loops stop at their next check, then aborts the current call
        // to unblock a read in progress.
        if (modelId == null) {
            return;
        }
        AtomicBoolean flag = cancelFlags.get(modelId);
        if (flag != null) {
            flag.set(true);
        }
        Call call = activeCalls.remove(modelId);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Flags stay in the map for the running loops to see; each downloadEntry removes its own in
     * its finally block.
     */
    public void cancelAll() {
        for (AtomicBoolean flag : cancelFlags.values()) {
            flag.set(true);
        }
        for (Call call : activeCalls.values()) {
            call.cancel();
        }
        activeCalls.clear();
    }

    // ------------------------------------------------------------------
    // Import from package / SAF
    // ------------------------------------------------------------------

    /**
     * 将离线整合包 zip 导入 modelsDir，尊重每条 ZipEntry 的相对路径。
     *
     * @return 成功写入的文件集合
     */
    public List<File> importBundleZip(@NonNull InputStream zipStream) throws IOException {
        // The caller's stream is closed when extraction ends, because closing the ZipInputStream
        // closes the stream it wraps. Only regular files written are returned, not directories.
        if (zipStream == null) {
            throw new IllegalArgumentException("zipStream must not be null");
        }
        ensureModelsDir();
        return extractZipSafely(zipStream, modelsDir);
    }

    /**
     * 从 Uri 导入模型；清单中标记为压缩包的条目会被解压。
     */
    @NonNull
    public File importFromUri(@NonNull Context context, @NonNull String modelId, @NonNull Uri sourceUri)
            throws IOException {
        // Ids absent from the manifest are never extracted and carry no expected hash.
        ModelManifest.ModelEntry entry = manifest.findById(modelId);
        return importModelUri(context, modelId, sourceUri, null, entry != null && entry.archive);
    }

    /**
     * 从 SAF Uri 将模型文件或离线包导入 modelsDir。
     */
    @NonNull
    public File importModelUri(@NonNull Context context,
                               @NonNull String modelId,
                               @NonNull Uri sourceUri,
                               @Nullable String expectedSha256,
                               boolean zipExtract) throws IOException {
        if (context == null || sourceUri == null) {
            throw new IllegalArgumentException("context and uri must not be null");
        }
        // The resolver stream is closed by try-with-resources whether the import succeeds or
        // fails.
        try (InputStream input = context.getContentResolver().openInputStream(sourceUri)) {
            if (input == null) {
                throw new IOException("无法打开所选文件：" + sourceUri);
            }
            return importModelStream(modelId, input, expectedSha256, zipExtract);
        }
    }

    @NonNull
    public File importModelStream(@NonNull String modelId,
                                  @NonNull InputStream inputStream,
                                  @Nullable String expectedSha256,
                                  boolean zipExtract) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream must not be null");
        }
        // Manifest entries supply name, hash and archive flag; otherwise only the two ids known to
        // resolveOptionalFileName are accepted.
        ModelManifest.ModelEntry entry = manifest.findById(modelId);
        String targetFileName;
        String candidateSha256;
        boolean forceExtract;
        String safeName;
        if (entry != null) {
            targetFileName = entry.fileName;
            candidateSha256 = entry.sha256;
            forceExtract = entry.archive;
            safeName = entry.id;
        } else {
            targetFileName = resolveOptionalFileName(modelId);
            if (targetFileName == null) {
                throw new IllegalArgumentException("未知的模型标识：" + modelId);
            }
            candidateSha256 = "";
            forceExtract = false;
            safeName = modelId.trim();
        }
        ensureModelsDir();
        // createTempFile gives each import a unique name inside modelsDir, so parallel imports of
        // one id cannot collide and the later rename stays in the same directory.
        File partFile = File.createTempFile("import_" + safeName + '_', PART_SUFFIX, modelsDir);
        try {
            // Hashing while copying reads the input only once, which matters for a stream that
            // cannot be reopened.
            String actualSha256 = copyAndHash(inputStream, partFile);
            // A caller hash, trimmed and lowercased, overrides the manifest's; an empty result
            // means no check, and the comparison ignores case.
            String expected = expectedSha256 != null && !expectedSha256.trim().isEmpty()
                    ? expectedSha256.trim().toLowerCase(Locale.ROOT)
                    : candidateSha256;
            if (!expected.isEmpty() && !expected.equalsIgnoreCase(actualSha256)) {
                throw new ModelVerificationException("文件校验失败（SHA-256 不匹配）：" + targetFileName);
            }
            // The archive flag forces extraction even when the caller passed false; the result is
            // the named target if the archive produced it, otherwise the models directory itself.
            if (zipExtract || forceExtract) {
                extractZipSafely(partFile, modelsDir);
                deleteQuietly(partFile);
                return !new File(modelsDir, targetFileName).exists() ? modelsDir : new File(modelsDir, targetFileName);
            }
            File destination = new File(modelsDir, targetFileName);
            // Any existing file of that name is replaced.
            replaceFileAtomically(partFile, destination);
            return destination;
        } catch (IOException | SecurityException ex) {
            deleteQuietly(partFile);
            throw ex;
        }
    }

    // ------------------------------------------------------------------
    // Queries / maintenance
    // ------------------------------------------------------------------

    public long getInstalledSizeBytes(@NonNull String modelId) {
        // Zero when the model is missing or empty.
        File file = getModelFile(modelId);
        return file != null ? file.length() : 0L;
    }

    public long getTotalStorageBytes() {
        // Sums every file under the directory, including .part leftovers and files outside the
        // manifest.
        return computeDirectorySize(modelsDir);
    }

    public long getTotalInstalledBytes() {
        return getTotalStorageBytes();
    }

    public boolean deleteModel(@NonNull String modelId) {
        // Cancels first so a running download stops writing into the .part that is about to be
        // deleted.
        cancelDownload(modelId);
        boolean removed = false;
        File modelFile = resolveExpectedFile(modelId);
        if (modelFile != null && modelFile.exists()) {
            // A directory at the expected path is removed with its contents; the method returns
            // true when either the model or its .part was deleted.
            removed |= deleteRecursively(modelFile);
        }
        File partFile = getPartFile(modelId);
        if (partFile.exists()) {
            removed |= partFile.delete();
        }
        return removed;
    }

    public void clearAllModels() {
        // Removes everything in the directory, not just manifest files, after asking all downloads
        // to stop.
        cancelAll();
        File[] children = modelsDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    // ------------------------------------------------------------------
    // SHA-256 / zip helpers
    // ------------------------------------------------------------------

    public static List<File> extractZipSafely(@NonNull File zipFile, @NonNull File destDir) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(zipFile), IO_BUFFER_SIZE)) {
            return extractZipSafely(in, destDir);
        }
    }

    /**
     * 将 zip 输入流安全地解压到 destDir，避免 Zip Slip 路径穿越攻击。
     */
    public static List<File> extractZipSafely(@NonNull InputStream zipStream,
                                              @NonNull File destDir) throws IOException {
        // The destination is created first, and a failure there is reported before the archive is
        // read.
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("无法创建模型目录：" + destDir);
        }
        List<File> written = new ArrayList<>();
        // The trailing separator makes the prefix test exact: with /a/models/ a target
        // /a/models2/x is rejected, which a bare /a/models prefix would let through.
        String dirCanonical = destDir.getCanonicalPath();
        if (!dirCanonical.endsWith(File.separator)) {
            dirCanonical = dirCanonical + File.separator;
        }
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        try (ZipInputStream zis = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            long extractedBytes = 0L;
            int entryCount = 0;
            while ((entry = zis.getNextEntry()) != null) {
                // Counted before the blank-name skip, so empty entries also use up the limit.
                entryCount++;
                if (entryCount > MAX_ZIP_ENTRIES) {
                    throw new SecurityException("ZIP archive exceeds maximum entry count");
                }
                String name = entry.getName();
                if (name == null || name.trim().isEmpty()) {
                    zis.closeEntry();
                    continue;
                }
                // Absolute names and drive-letter forms such as C:x are refused before any path is
                // resolved.
                if (name.startsWith("/") || name.startsWith("\\") || (name.length() >= 2 && name.charAt(1) == ':')) {
                    throw new SecurityException("Zip Slip absolute path rejected: " + name);
                }
                // Canonical paths resolve .. segments and symbolic links, so an entry such as
                // x/../../y lands outside destDir and is refused; the destination itself, as from
                // ./, is allowed.
                File target = new File(destDir, name);
                String targetCanonical = target.getCanonicalPath();
                if (!targetCanonical.equals(destDir.getCanonicalPath())
                        && !targetCanonical.startsWith(dirCanonical)) {
                    throw new SecurityException("Zip Slip path traversal rejected: " + name);
                }
                if (entry.isDirectory()) {
                    if (!target.exists() && !target.mkdirs()) {
                        throw new IOException("Failed to create directory: " + target);
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("Failed to create parent directory: " + parent);
                    }
                    // An existing file at the same path is truncated and overwritten.
                    try (FileOutputStream fos = new FileOutputStream(target)) {
                        int read;
                        while ((read = zis.read(buffer)) != -1) {
                            // The total spans all entries, so the cap bounds the whole archive
                            // rather than each file; files already written stay on disk if a later
                            // limit or path check throws.
                            extractedBytes += read;
                            if (extractedBytes > MAX_EXTRACTED_ZIP_BYTES) {
                                throw new SecurityException("ZIP archive exceeds safe size limit");
                            }
                            fos.write(buffer, 0, read);
                        }
                        fos.flush();
                    }
                    written.add(target);
                }
                zis.closeEntry();
            }
        }
        return written;
    }

    /**
     * Reads to end of stream without closing it; the caller owns the stream.
     */
    public static String computeSha256(@NonNull InputStream inputStream) throws IOException {
        MessageDigest digest = newSha256Digest();
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return bytesToHex(digest.digest());
    }

    public static String computeSha256(@NonNull File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), IO_BUFFER_SIZE)) {
            return computeSha256(in);
        }
    }

    /**
     * Returns false instead of throwing for a missing file or a blank expected hash, so an absent
     * hash never verifies.
     */
    public static boolean verifySha256(@NonNull File file, @Nullable String expected) throws IOException {
        if (file == null || !file.isFile() || expected == null || expected.trim().isEmpty()) {
            return false;
        }
        String actual = computeSha256(file);
        // Ignores case and surrounding spaces in the expected value.
        return actual.equalsIgnoreCase(expected.trim());
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private static final int CONNECT_TIMEOUT_SECONDS = 15;
    private static final int READ_TIMEOUT_SECONDS = 45;
    private static final int WRITE_TIMEOUT_SECONDS = 15;
    private static final String SAFE_FONT_FILE_NAME = "LXGWWenKai-Medium.ttf";

    /**
     * A failed mkdirs is ignored here; the later file write reports the error.
     */
    private void ensureModelsDir() {
        if (!modelsDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            modelsDir.mkdirs();
        }
    }

    @NonNull
    private File getPartFile(@NonNull String modelId) {
        // One fixed .part name per id is what lets a later call resume the same download.
        return new File(modelsDir, modelId + PART_SUFFIX);
    }

    @NonNull
    public static OkHttpClient createDefaultClient() {
        // A read idle for 45 seconds throws SocketTimeoutException, which describeCause reports as
        // a timeout; redirects are followed, including between http and https.
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    private void downloadFromSingleUrl(@NonNull ModelManifest.ModelEntry entry,
                                       @NonNull String url,
                                       @NonNull File partFile,
                                       @NonNull AtomicBoolean cancelled,
                                       @Nullable DownloadListener listener) throws IOException {
        // attempt counts restarts after a 416 or a mismatched Content-Range; only the first such
        // response causes a fresh retry.
        int attempt = 0;
        while (true) {
            if (cancelled.get()) {
                throw new CancellationException("下载已取消：" + entry.id);
            }
            // The resume point is whatever is already on disk; a part larger than the known size
            // cannot be a prefix and is discarded.
            long resumeOffset = partFile.isFile() ? partFile.length() : 0L;
            if (entry.sizeBytes > 0 && resumeOffset > entry.sizeBytes) {
                deleteQuietly(partFile);
                resumeOffset = 0L;
            }
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT);
            // Asks for the rest of the file, e.g. bytes=1048576- once 1 MiB is on disk.
            if (resumeOffset > 0) {
                requestBuilder.header("Range", "bytes=" + resumeOffset + "-");
            }
            Call call = httpClient.newCall(requestBuilder.build());
            // Published before execute so cancelDownload can abort the blocking call.
            activeCalls.put(entry.id, call);
            try (Response response = call.execute()) {
                int code = response.code();
                // 首次遇到 416 时丢弃本地 .part 并从头重新请求
                if (code == 416 && resumeOffset > 0 && attempt == 0) {
                    deleteQuietly(partFile);
                    attempt++;
                    continue;
                }
                // Other error statuses, a second 416 included, become HttpStatusException so the
                // caller can tell a 404 from other failures.
                if (!response.isSuccessful()) {
                    throw new HttpStatusException(code, "HTTP " + code);
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("下载响应为空");
                }
                boolean append = false;
                // A 206 is appended only when its Content-Range starts at the requested offset or
                // is absent; the first mismatch deletes the part and retries without Range, a
                // later one deletes it and writes this body from offset zero.
                if (code == 206 && resumeOffset > 0) {
                    append = isValidContentRangeForOffset(response.header("Content-Range"), resumeOffset);
                    if (!append) {
                        if (attempt++ == 0) {
                            deleteQuietly(partFile);
                            continue;
                        }
                        deleteQuietly(partFile);
                    }
                }
                // A 200 answer to a ranged request carries the whole file, so the part is
                // overwritten rather than appended.
                if (!append) {
                    resumeOffset = 0L;
                }
                long bodyLength = body.contentLength();
                long total = resolveTotalBytes(response, resumeOffset, bodyLength, entry.sizeBytes);
                long written = 0L;
                try (InputStream input = body.byteStream();
                     FileOutputStream output = new FileOutputStream(partFile, append)) {
                    byte[] buffer = new byte[IO_BUFFER_SIZE];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked per chunk so cancellation takes effect within one 16 KiB write
                        // even if the call itself was not aborted.
                        if (cancelled.get()) {
                            throw new CancellationException("下载已取消：" + entry.id);
                        }
                        output.write(buffer, 0, read);
                        written += read;
                        // resumeOffset now tracks the absolute size of the part, which is the
                        // figure onProgress reports.
                        resumeOffset += read;
                        if (listener != null) {
                            listener.onProgress(entry.id, resumeOffset, total);
                        }
                    }
                    output.flush();
                }
                // A body shorter than its announced length is an error and the bytes received stay
                // in the part for the next attempt; with no announced length, end of stream counts
                // as complete.
                if (bodyLength > 0 && written < bodyLength) {
                    throw new IOException("下载传输中断（已接收 " + resumeOffset + "/" + total + " 字节）");
                }
                return;
            }
        }
    }

    private static boolean isCompleteVerifiedPart(@NonNull ModelManifest.ModelEntry entry,
                                                  @NonNull File partFile) throws IOException {
        // Reuse needs both a manifest size and a hash; otherwise the part is left alone for
        // resuming.
        if (!partFile.isFile() || entry.sizeBytes <= 0 || entry.sha256.isEmpty()) {
            return false;
        }
        long length = partFile.length();
        if (length == entry.sizeBytes && verifySha256(partFile, entry.sha256)) {
            return true;
        }
        // A part at full size with the wrong hash, or one larger than expected, cannot be resumed
        // and is deleted; a shorter one is kept.
        if (length == entry.sizeBytes || length > entry.sizeBytes) {
            deleteQuietly(partFile);
        }
        return false;
    }

    private void checkSufficientDiskSpace(@NonNull ModelManifest.ModelEntry entry,
                                          @NonNull File partFile) throws IOException {
        if (entry.sizeBytes <= 0) {
            return;
        }
        // Example: size 100 MiB with 40 MiB already in the part leaves 60 MiB; the reserve is 10%
        // clamped to 64 KiB..16 MiB, here 10 MiB, so 70 MiB must be free. For 500 MiB the reserve
        // caps at 16 MiB.
        long existing = partFile.isFile() ? Math.min(partFile.length(), entry.sizeBytes) : 0L;
        long remaining = Math.max(0L, entry.sizeBytes - existing);
        long reserve = Math.min(MAX_DISK_HEADROOM_BYTES, Math.max(MIN_DISK_HEADROOM_BYTES, entry.sizeBytes / 10L));
        long required = remaining + reserve;
        long usable = diskSpaceProvider.getUsableSpaceBytes(modelsDir);
        // A negative figure means unknown and skips the check.
        if (usable >= 0L && usable < required) {
            throw new IOException("存储空间不足：需要约 "
                    + formatBytesReadable(required) + "，当前可用 " + formatBytesReadable(usable));
        }
    }

    @NonNull
    private File commitDownloadedFile(@NonNull ModelManifest.ModelEntry entry,
                                      @NonNull File partFile,
                                      @NonNull File destination) throws IOException {
        // Archives are unpacked into modelsDir and the zip is deleted; the return is the named
        // file if the archive contained it, else the directory.
        if (entry.archive) {
            extractZipSafely(partFile, modelsDir);
            deleteQuietly(partFile);
            return !destination.exists() ? modelsDir : destination;
        }
        replaceFileAtomically(partFile, destination);
        return destination;
    }

    @NonNull
    private static IOException buildReadableDownloadError(@NonNull ModelManifest.ModelEntry entry,
                                                          int attemptCount,
                                                          boolean verificationFailed,
                                                          boolean allNotFound,
                                                          @Nullable Exception lastError) {
        // Priority: a hash mismatch, then all-404, then a generic message that mentions mirrors
        // when more than one URL was tried.
        if (verificationFailed && lastError instanceof ModelVerificationException) {
            return (ModelVerificationException) lastError;
        }
        if (allNotFound && attemptCount > 0) {
            return new IOException("HTTP 404：模型文件不存在（" + entry.fileName + "）", lastError);
        }
        String cause = describeCause(lastError);
        if (attemptCount > 1) {
            return new IOException("无法连接下载源（已尝试主站与镜像：" + cause + "）", lastError);
        }
        if (lastError instanceof HttpStatusException) {
            return new IOException(cause + "（" + entry.fileName + "）", lastError);
        }
        return new IOException("下载失败（" + cause + "）", lastError);
    }

    @NonNull
    private static String describeCause(@Nullable Exception exception) {
        // Maps common network exceptions to short messages, otherwise uses the trimmed message,
        // otherwise the class name.
        if (exception == null) {
            return "未知网络错误";
        }
        if (exception instanceof HttpStatusException) {
            return "HTTP " + ((HttpStatusException) exception).code;
        }
        if (exception instanceof SocketTimeoutException) {
            return "连接或读取超时";
        }
        if (exception instanceof UnknownHostException) {
            return "域名解析失败";
        }
        String message = exception.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return message.trim();
        }
        return exception.getClass().getSimpleName();
    }

    private static boolean isValidContentRangeForOffset(@Nullable String header, long expectedStart) {
        if (header == null || header.trim().isEmpty()) {
            return true;
        }
        String lower = header.trim().toLowerCase(Locale.ROOT);
        if (!lower.startsWith("bytes ")) {
            return false;
        }
        // Searches past the six-character bytes prefix; a dash at index 6 means the start value is
        // empty.
        int dash = lower.indexOf('-', 6);
        if (dash <= 6) {
            return false;
        }
        try {
            return Long.parseLong(lower.substring(6, dash).trim()) == expectedStart;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Carries the status code so downloadEntry can recognise 404 and describeCause can name the
     * code.
     */
    public static final class HttpStatusException extends IOException {
        final int code;

        public HttpStatusException(int code, @NonNull String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * SHA-256 校验失败（区别于网络 IOException）：重试其它镜像仍可能命中正确文件，
     * 不应被计为「镜像不存在」。
     */
    public static final class ModelVerificationException extends IOException {
        public ModelVerificationException(@NonNull String message) {
            super(message);
        }
    }

    /**
     * Prefers the full length after the slash of Content-Range, e.g. bytes 1000-1999/5000 gives
     * 5000; an unknown * or a bad number falls back to offset plus body length, e.g. 1000 + 4000,
     * then to the manifest size, then to -1.
     */
    private static long resolveTotalBytes(@NonNull Response response,
                                          long existingBytes,
                                          long contentLength,
                                          long expectedTotal) {
        String contentRange = response.header("Content-Range");
        if (contentRange != null) {
            int slash = contentRange.lastIndexOf('/');
            if (slash > 0 && slash < contentRange.length() - 1) {
                String totalPart = contentRange.substring(slash + 1).trim();
                if (!"*".equals(totalPart)) {
                    try {
                        long parsed = Long.parseLong(totalPart);
                        if (parsed > 0) {
                            return parsed;
                        }
                    } catch (NumberFormatException ignored) {
                        // fall through
                    }
                }
            }
        }
        if (contentLength > 0) {
            return existingBytes + contentLength;
        }
        return expectedTotal > 0 ? expectedTotal : -1L;
    }

    @Nullable
    private File resolveExpectedFile(@Nullable String modelIdOrFile) {
        // Resolution order: manifest id, then the two fixed ids known to resolveOptionalFileName,
        // then the string itself as a file name inside modelsDir.
        if (modelIdOrFile == null || modelIdOrFile.trim().isEmpty()) {
            return null;
        }
        ModelManifest.ModelEntry entry = manifest.findById(modelIdOrFile.trim());
        if (entry != null) {
            return new File(modelsDir, entry.fileName);
        }
        String resolved = resolveOptionalFileName(modelIdOrFile.trim());
        if (resolved != null) {
            return new File(modelsDir, resolved);
        }
        return new File(modelsDir, modelIdOrFile.trim());
    }

    @Nullable
    private static String resolveOptionalFileName(@Nullable String modelId) {
        if (modelId == null) {
            return null;
        }
        String trimmed = modelId.trim();
        // These two ids resolve to fixed names even when the manifest lacks them.
        if ("paddle_ja_fast".equals(trimmed)) {
            return "paddle_ja_fast.onnx";
        }
        if ("font_lxgw_wenkai".equals(trimmed)) {
            return SAFE_FONT_FILE_NAME;
        }
        return null;
    }

    @NonNull
    private static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            // Java platforms are required to provide SHA-256, so this branch only signals a broken
            // runtime.
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    @NonNull
    private static String copyAndHash(@NonNull InputStream input, @NonNull File destination) throws IOException {
        MessageDigest digest = newSha256Digest();
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        try (FileOutputStream output = new FileOutputStream(destination)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        return bytesToHex(digest.digest());
    }

    @NonNull
    private static String bytesToHex(@NonNull byte[] bytes) {
        // Lower-case hex, two characters per byte; e.g. byte -85 masks to 171, giving a from the
        // high nibble 10 and b from the low nibble 11.
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            result[i * 2] = alphabet[value >>> 4];
            result[i * 2 + 1] = alphabet[value & 0x0F];
        }
        return new String(result);
    }

    private static void replaceFileAtomically(@NonNull File source, @NonNull File destination) throws IOException {
        // The existing destination is removed first so the rename is not blocked by a file already
        // there.
        if (destination.exists() && !destination.delete()) {
            throw new IOException("无法替换已有模型文件：" + destination.getName());
        }
        // When renameTo fails, as it can across filesystems, the bytes are copied and the source
        // deleted afterwards.
        if (!source.renameTo(destination)) {
            try (InputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[IO_BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            deleteQuietly(source);
        }
    }

    private static void deleteQuietly(@Nullable File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Children go first because a non-empty directory cannot be deleted; the result reflects only
     * the top-level delete.
     */
    private static boolean deleteRecursively(@Nullable File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    private static long computeDirectorySize(@Nullable File fileOrDir) {
        if (fileOrDir == null || !fileOrDir.exists()) {
            return 0L;
        }
        if (fileOrDir.isFile()) {
            return fileOrDir.length();
        }
        long total = 0L;
        File[] children = fileOrDir.listFiles();
        // An unreadable directory counts as zero.
        if (children == null) {
            return 0L;
        }
        for (File child : children) {
            total += computeDirectorySize(child);
        }
        return total;
    }

    @NonNull
    private static String formatBytesReadable(long bytes) {
        // Binary units: 1536 gives 1.5 KB and 73400320 gives 70.0 MB.
        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        if (bytes >= 1024L) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return bytes + " B";
    }

    private static void notifyCancelled(@Nullable DownloadListener listener, @NonNull String modelId) {
        if (listener != null) {
            listener.onCancelled(modelId);
        }
    }

    /**
     * 在未声明受检异常的方法中原样抛出受检异常。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception is thrown unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
