/*
 * Describes the set of model files to download, each as an entry with a primary URL, fallback
 * URLs, expected SHA-256, size and the source languages that need it. A manifest comes either from
 * defaultManifest, which pins four files to fixed repository commits and spreads their URLs across
 * two known hosts, or from fromJson, which fills every missing key with a default. toJson writes
 * the same keys that fromJson reads, so the two round-trip. Lookups go through findById and
 * getRequiredForLang. A manifest is never changed in place: withMirrorBaseUrl builds a new one
 * whose entries are rewritten copies.
 */
package com.velvevex.model;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvevex.core.SourceLang;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ModelManifest {

    /**
     * Used wherever a base URL is null, blank or only slashes, and as the first-choice host for
     * the pinned entries in buildHfEntry.
     */
    public static final String DEFAULT_MIRROR_BASE_URL = "https://huggingface.co";
    public static final String DEFAULT_PRIMARY_HOST = DEFAULT_MIRROR_BASE_URL;
    public static final String DEFAULT_FALLBACK_HOST = "https://hf-mirror.com";

    /**
     * ID_ values are the keys that entriesById, findById and inferFileName match on.
     */
    public static final String ID_CTD_DET = "ctd_det_int8";
    public static final String ID_MANGA_OCR_ENC = "manga_ocr_enc_int8";
    public static final String ID_MANGA_OCR_DEC = "manga_ocr_dec_int8";
    public static final String ID_MANGA_OCR_VOCAB = "manga_ocr_vocab";
    public static final String ID_FONT_LXGW_WENKAI = "font_lxgw_wenkai";
    public static final String FILE_CTD_DET = "detector-v4-s_int8.onnx";
    /**
     * No defaultManifest entry uses the paddle or font ids; inferFileName maps them so that a JSON
     * entry giving only the id still gets these file names.
     */
    public static final String ID_PADDLE_JA_FAST = "paddle_ja_fast";
    public static final String FILE_PADDLE_JA_FAST = "paddle_ja_fast.onnx";
    public static final String FILE_FONT_LXGW_WENKAI = "LXGWWenKai-Medium.ttf";

    /**
     * Each repo and commit pair goes into a resolve URL of the form
     * origin/repo/resolve/commit/remotePath, so a download is tied to that exact commit.
     */
    public static final String DETECTOR_REPO = "ogkalu/comic-text-and-bubble-detector";
    public static final String DETECTOR_COMMIT = "16e8a622f91fabc6b5b65c96d32d1183f8843546";
    public static final String MANGA_OCR_REPO = "kimchireader/manga-ocr-onnx-q8";
    public static final String MANGA_OCR_COMMIT = "8e15f1319f1ed70b9560a39f42340dd19ee49f92";
    public static final String DETECTOR_REMOTE_PATH = FILE_CTD_DET;
    /**
     * Remote paths are locations inside the repository and can differ from the local file name:
     * the encoder lives under onnx/ remotely, but FILE_MANGA_OCR_ENC has no directory.
     */
    public static final String MANGA_OCR_ENC_REMOTE_PATH = "onnx/encoder_model_quantized.onnx";
    public static final String MANGA_OCR_DEC_REMOTE_PATH = "onnx/decoder_model_merged_quantized.onnx";
    public static final String MANGA_OCR_VOCAB_REMOTE_PATH = "vocab.txt";

    public static final String FILE_MANGA_OCR_ENC = "encoder_model_quantized.onnx";
    public static final String FILE_MANGA_OCR_DEC = "decoder_model_merged_quantized.onnx";
    public static final String FILE_MANGA_OCR_VOCAB = "vocab.txt";

    /**
     * Lowercase 64-character hex, the form that ModelEntry normalizes every sha256 to.
     */
    public static final String SHA256_CTD_DET =
            "5fe9e4f576e49d4e7e8b0e029d6d3cdc252abd4694113e1cae120e62c931ea79";
    public static final String SHA256_MANGA_OCR_ENC =
            "b526dccf064fcb0bcfdb425a64c0a3b1a4f45c4b9961eb1dc0f14e143b8c4b2d";
    public static final String SHA256_MANGA_OCR_DEC =
            "31fabafa8ced08010d8c4851880afe1d8c062284606ea8ef3eb779637f022dd9";
    public static final String SHA256_MANGA_OCR_VOCAB =
            "344fbb6b8bf18c57839e924e2c9365434697e0227fac00b88bb4899b78aa594d";

    /**
     * Expected file sizes in bytes, stored into sizeBytes of the matching default entry.
     */
    public static final long SIZE_CTD_DET = 11120765L;
    public static final long SIZE_MANGA_OCR_ENC = 87007436L;
    public static final long SIZE_MANGA_OCR_DEC = 29643116L;
    public static final long SIZE_MANGA_OCR_VOCAB = 24072L;

    public final String schemaVersion;
    public final String mirrorBaseUrl;
    /**
     * Unmodifiable copy of the entries in the order given; toJson, getRequiredForLang and the
     * fileName scan in findById all walk this order.
     */
    public final List<ModelEntry> entries;
    /**
     * Id index. Entries with an empty id are left out of it. When two entries share an id, the
     * later one wins here, but both stay in entries.
     */
    private final Map<String, ModelEntry> entriesById;

    public ModelManifest(String schemaVersion,
                         String mirrorBaseUrl,
                         List<ModelEntry> entries) {
        // A null schema version becomes "2", the same default that fromJson and defaultManifest
        // use.
        this.schemaVersion = schemaVersion == null ? "2" : schemaVersion;
        this.mirrorBaseUrl = normalizeBaseUrl(mirrorBaseUrl);
        // The list is copied so that later changes to the caller's list cannot reach this
        // manifest.
        List<ModelEntry> copiedEntries = entries == null
                ? Collections.<ModelEntry>emptyList()
                : new ArrayList<>(entries);
        this.entries = Collections.unmodifiableList(copiedEntries);

        // put overwrites on a repeated key, which is why the last duplicate id is the one findById
        // returns.
        Map<String, ModelEntry> map = new LinkedHashMap<>();
        for (ModelEntry entry : copiedEntries) {
            if (entry != null && !entry.id.isEmpty()) {
                map.put(entry.id, entry);
            }
        }
        this.entriesById = Collections.unmodifiableMap(map);
    }

    /**
     * Picks the primary URL and its fallbacks from the normalized baseUrl. If it equals the
     * default host (ignoring case), the pinned URL on that host comes first and the fallback host
     * follows. If it equals the fallback host, the order is swapped. If it is any other bare
     * origin, the same resolve path goes on that origin and both known hosts follow. If it has a
     * path, the file name is appended to it. archive is always false.
     */
    private static ModelEntry buildHfEntry(String id,
                                           String name,
                                           String version,
                                           String repo,
                                           String commit,
                                           String remotePath,
                                           String fileName,
                                           String sha256,
                                           long sizeBytes,
                                           String baseUrl,
                                           List<SourceLang> requiredForLangs) {
        String primaryUrl = buildHfResolveUrl(DEFAULT_MIRROR_BASE_URL, repo, commit, remotePath);
        String mirrorUrl = buildHfResolveUrl(DEFAULT_FALLBACK_HOST, repo, commit, remotePath);
        String url;
        List<String> fallbacks = new ArrayList<>();

        // baseUrl must not be null; defaultManifest only passes the output of normalizeBaseUrl,
        // which has no trailing slash, so the equality checks match.
        if (baseUrl.equalsIgnoreCase(DEFAULT_MIRROR_BASE_URL)) {
            url = primaryUrl;
            fallbacks.add(mirrorUrl);
        } else if (baseUrl.equalsIgnoreCase(DEFAULT_FALLBACK_HOST)) {
            url = mirrorUrl;
            fallbacks.add(primaryUrl);
        } else if (isOriginOnlyUrl(baseUrl)) {
            url = buildHfResolveUrl(baseUrl, repo, commit, remotePath);
            fallbacks.add(primaryUrl);
            fallbacks.add(mirrorUrl);
        } else {
            // Unlike the resolve URLs, this form uses the local fileName rather than the remote
            // path, so a base ending in /models gets /models/encoder_model_quantized.onnx with no
            // onnx/ directory.
            url = baseUrl + "/" + fileName;
            fallbacks.add(primaryUrl);
            fallbacks.add(mirrorUrl);
        }

        return new ModelEntry(id, name, version, url, fallbacks,
                fileName, sha256, sizeBytes, false, requiredForLangs);
    }

    /**
     * The origin is normalized (trailing slashes cut, null or blank becomes the default host).
     * repo, commit and remotePath are inserted as they are, with no encoding.
     */
    public static String buildHfResolveUrl(String originBaseUrl,
                                           String repo,
                                           String commit,
                                           String remotePath) {
        return normalizeBaseUrl(originBaseUrl) + "/" + repo + "/resolve/" + commit + "/" + remotePath;
    }

    public static ModelManifest defaultManifest() {
        return defaultManifest(DEFAULT_MIRROR_BASE_URL);
    }

    /**
     * Reads a manifest with lenient defaults. A null or blank string, or a root that is not an
     * object, throws IllegalArgumentException; malformed JSON makes the Gson parser throw.
     */
    public static ModelManifest fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            throw new IllegalArgumentException("Manifest JSON must not be empty");
        }

        JsonElement rootElement = JsonParser.parseString(json);
        if (!rootElement.isJsonObject()) {
            throw new IllegalArgumentException("Manifest JSON root must be an object");
        }
        JsonObject root = rootElement.getAsJsonObject();

        String schemaVersion = getString(root, "schemaVersion", "2");
        String mirrorBaseUrl = getString(root, "mirrorBaseUrl", DEFAULT_MIRROR_BASE_URL);
        List<ModelEntry> entries = new ArrayList<>();
        // If models is missing or not an array, the result has no entries rather than being an
        // error.
        if (root.has("models") && root.get("models").isJsonArray()) {
            JsonArray modelsArray = root.getAsJsonArray("models");
            for (JsonElement modelElement : modelsArray) {
                // Non-object elements and entries without an id are skipped silently, so one bad
                // entry does not reject the whole manifest.
                if (!modelElement.isJsonObject()) {
                    continue;
                }
                JsonObject modelObject = modelElement.getAsJsonObject();
                String id = getString(modelObject, "id", "");
                if (id.isEmpty()) {
                    continue;
                }
                String name = getString(modelObject, "name", id);
                String version = getString(modelObject, "version", "1.0.0");
                // The fileName default comes from inferFileName. The url default is the normalized
                // base plus that file name, computed here because the raw mirrorBaseUrl value may
                // still carry trailing slashes.
                String fileName = getString(modelObject, "fileName", inferFileName(id));
                String url = getString(modelObject, "url",
                        normalizeBaseUrl(mirrorBaseUrl) + "/" + fileName);
                String sha256 = getString(modelObject, "sha256", "");
                // A numeric string such as "123" is parsed by Gson. A negative size is clamped to
                // 0 later by ModelEntry.
                long sizeBytes = getLong(modelObject, "sizeBytes", 0L);
                // With no archive key, a url ending in .zip in any case (for example .ZIP) marks
                // the entry as an archive.
                boolean archive = getBoolean(modelObject, "archive",
                        url.toLowerCase(Locale.ROOT).endsWith(".zip"));

                List<String> fallbackUrls = new ArrayList<>();
                // Only non-blank primitive values are kept, trimmed. ModelEntry then also drops
                // duplicates and any copy of the primary url.
                if (modelObject.has("fallbackUrls") && modelObject.get("fallbackUrls").isJsonArray()) {
                    JsonArray fallbackArray = modelObject.getAsJsonArray("fallbackUrls");
                    for (JsonElement fallbackElement : fallbackArray) {
                        if (fallbackElement.isJsonPrimitive()) {
                            String fallbackUrl = fallbackElement.getAsString();
                            if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
                                fallbackUrls.add(fallbackUrl.trim());
                            }
                        }
                    }
                }

                // Unknown language codes are dropped and repeats are kept once, in first-seen
                // order, so ["JA", "ja", "xx"] gives [JA].
                List<SourceLang> requiredForLangs = new ArrayList<>();
                if (modelObject.has("requiredForLangs") && modelObject.get("requiredForLangs").isJsonArray()) {
                    JsonArray langsArray = modelObject.getAsJsonArray("requiredForLangs");
                    for (JsonElement langElement : langsArray) {
                        if (langElement.isJsonPrimitive()) {
                            SourceLang lang = parseSourceLang(langElement.getAsString());
                            if (lang != null && !requiredForLangs.contains(lang)) {
                                requiredForLangs.add(lang);
                            }
                        }
                    }
                }

                entries.add(new ModelEntry(id, name, version, url, fallbackUrls,
                        fileName, sha256, sizeBytes, archive, requiredForLangs));
            }
        }

        return new ModelManifest(schemaVersion, mirrorBaseUrl, entries);
    }

    /**
     * A missing key or JSON null yields the fallback. A string value goes through
     * Boolean.parseBoolean in Gson, so anything other than "true" (any case) reads as false.
     */
    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        return object.get(key).getAsBoolean();
    }

    private static long getLong(JsonObject object, String key, long fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        return object.get(key).getAsLong();
    }

    /**
     * Only an absent key or JSON null falls back. An explicit empty string is returned as is, so
     * "id": "" causes the entry to be skipped and "url": "" leaves an entry with no primary URL.
     */
    private static String getString(JsonObject object,
                                    String key,
                                    String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        return object.get(key).getAsString();
    }

    /**
     * Known ids map to their constant file names; any other id gets ".onnx" appended, so "foo"
     * becomes "foo.onnx". The ".bin" default in ModelEntry applies only when the JSON gives a
     * blank fileName.
     */
    private static String inferFileName(String id) {
        if (ID_CTD_DET.equals(id)) return FILE_CTD_DET;
        if (ID_MANGA_OCR_ENC.equals(id)) return FILE_MANGA_OCR_ENC;
        if (ID_MANGA_OCR_DEC.equals(id)) return FILE_MANGA_OCR_DEC;
        if (ID_MANGA_OCR_VOCAB.equals(id)) return FILE_MANGA_OCR_VOCAB;
        if (ID_PADDLE_JA_FAST.equals(id)) return FILE_PADDLE_JA_FAST;
        if (ID_FONT_LXGW_WENKAI.equals(id)) return FILE_FONT_LXGW_WENKAI;
        return id + ".onnx";
    }

    /**
     * True only for a parseable URI with a scheme, a host and an empty or "/" path. A value with a
     * path such as /models, or one that URI.create rejects, gives false.
     */
    private static boolean isOriginOnlyUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            URI uri = URI.create(url);
            String path = uri.getPath();
            return uri.getScheme() != null
                    && uri.getHost() != null
                    && (path == null || path.isEmpty() || "/".equals(path));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Requires exactly 64 characters, all hex digits; both cases are accepted.
     */
    public static boolean isValidSha256Hex(String value) {
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            boolean hex = (ch >= '0' && ch <= '9')
                    || (ch >= 'a' && ch <= 'f')
                    || (ch >= 'A' && ch <= 'F');
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inverse of parseSourceLang for writing JSON. AUTO, and any value not listed, is written as
     * "auto".
     */
    private static String langToCode(SourceLang lang) {
        switch (lang) {
            case JA: return "ja";
            case KO: return "ko";
            case EN: return "en";
            case AUTO:
            default: return "auto";
        }
    }

    /**
     * Trims and then strips every trailing slash, so " x/// " becomes "x". A value that is blank
     * or made only of slashes falls back to the default host.
     */
    private static String normalizeBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return DEFAULT_MIRROR_BASE_URL;
        }
        String normalized = baseUrl.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.isEmpty() ? DEFAULT_MIRROR_BASE_URL : normalized;
    }

    /**
     * Trimmed and case-insensitive. Unknown codes return null, which the caller drops.
     */
    private static SourceLang parseSourceLang(String value) {
        if (value == null) {
            return null;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "auto": return SourceLang.AUTO;
            case "ja": return SourceLang.JA;
            case "ko": return SourceLang.KO;
            case "en": return SourceLang.EN;
            default: return null;
        }
    }

    /**
     * Keeps the raw path and query of url and puts newOriginBaseUrl in front, dropping the old
     * scheme, host, port and fragment. A resolve URL therefore keeps its repo/resolve/commit/file
     * path on the new origin. Returns null when url is empty, cannot be parsed or has no path, so
     * the caller falls back to base plus fileName.
     */
    private static String replaceOriginIfPossible(String url, String newOriginBaseUrl) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            URI uri = URI.create(url);
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) {
                return null;
            }
            StringBuilder builder = new StringBuilder(newOriginBaseUrl);
            builder.append(path);
            if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
                builder.append('?').append(uri.getRawQuery());
            }
            return builder.toString();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Input is trimmed, and matching is case-sensitive. An exact id is tried first. The vocab file
     * name then maps straight to the vocab id, even if that entry's fileName differs. Finally the
     * first entry in list order whose fileName matches is returned. Null or no match gives null.
     */
    public ModelEntry findById(String modelIdOrFileName) {
        if (modelIdOrFileName == null) {
            return null;
        }
        String key = modelIdOrFileName.trim();
        ModelEntry byId = entriesById.get(key);
        if (byId != null) {
            return byId;
        }
        if (FILE_MANGA_OCR_VOCAB.equals(key)) {
            return entriesById.get(ID_MANGA_OCR_VOCAB);
        }
        for (ModelEntry entry : entries) {
            if (entry.fileName.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns a new mutable list in manifest order; null gives an empty immutable list. AUTO is
     * matched literally, so only entries that list AUTO are returned for it.
     */
    public List<ModelEntry> getRequiredForLang(SourceLang lang) {
        if (lang == null) {
            return Collections.emptyList();
        }
        List<ModelEntry> result = new ArrayList<>();
        for (ModelEntry entry : entries) {
            if (entry.isRequiredFor(lang)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Pretty-printed. fallbackUrls is left out when empty. requiredForLangs and sha256 are always
     * written, even when empty. Key names match the ones fromJson reads.
     */
    public String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", schemaVersion);
        root.addProperty("mirrorBaseUrl", mirrorBaseUrl);

        JsonArray modelsArray = new JsonArray();
        for (ModelEntry entry : entries) {
            JsonObject modelObject = new JsonObject();
            modelObject.addProperty("id", entry.id);
            modelObject.addProperty("name", entry.name);
            modelObject.addProperty("version", entry.version);
            modelObject.addProperty("url", entry.url);
            if (!entry.fallbackUrls.isEmpty()) {
                JsonArray fallbackArray = new JsonArray();
                for (String fallbackUrl : entry.fallbackUrls) {
                    fallbackArray.add(fallbackUrl);
                }
                modelObject.add("fallbackUrls", fallbackArray);
            }
            modelObject.addProperty("fileName", entry.fileName);
            modelObject.addProperty("sha256", entry.sha256);
            modelObject.addProperty("sizeBytes", entry.sizeBytes);
            modelObject.addProperty("archive", entry.archive);

            JsonArray langsArray = new JsonArray();
            for (SourceLang lang : entry.requiredForLangs) {
                langsArray.add(langToCode(lang));
            }
            modelObject.add("requiredForLangs", langsArray);
            modelsArray.add(modelObject);
        }
        root.add("models", modelsArray);

        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    /**
     * Builds a new manifest that keeps the same schema version. For a bare origin, each entry
     * keeps its URL path on the new host; if that path cannot be reused, the URL becomes base plus
     * fileName. For a base with a path, every URL becomes base plus fileName.
     */
    public ModelManifest withMirrorBaseUrl(String newMirrorBaseUrl) {
        String normalized = normalizeBaseUrl(newMirrorBaseUrl);
        boolean hasOriginOnlyUrl = isOriginOnlyUrl(normalized);
        List<ModelEntry> rewritten = new ArrayList<>(entries.size());
        for (ModelEntry entry : entries) {
            String newUrl;
            if (hasOriginOnlyUrl) {
                newUrl = replaceOriginIfPossible(entry.url, normalized);
                if (newUrl == null) {
                    newUrl = normalized + "/" + entry.fileName;
                }
            } else {
                newUrl = normalized + "/" + entry.fileName;
            }
            // The entry's old primary URL and old fallbacks become the new fallbacks, so previous
            // hosts remain reachable. The ModelEntry constructor drops any of them that equal the
            // new URL.
            rewritten.add(entry.withUrls(newUrl, new ArrayList<>(entry.getCandidateUrls())));
        }
        return new ModelManifest(schemaVersion, normalized, rewritten);
    }

    /**
     * Four pinned entries, all required for JA. The base URL only decides which host each entry
     * tries first and whether a custom base is added ahead of them, as chosen in buildHfEntry.
     */
    public static ModelManifest defaultManifest(String mirrorBaseUrl) {
        String baseUrl = normalizeBaseUrl(mirrorBaseUrl == null || mirrorBaseUrl.trim().isEmpty()
                ? DEFAULT_MIRROR_BASE_URL
                : mirrorBaseUrl);
        List<ModelEntry> entries = Arrays.asList(
                buildHfEntry(
                        ID_CTD_DET,
                        "漫画文字与气泡检测（RT-DETR v4-s INT8）",
                        "4.0.0-16e8a62",
                        DETECTOR_REPO,
                        DETECTOR_COMMIT,
                        DETECTOR_REMOTE_PATH,
                        FILE_CTD_DET,
                        SHA256_CTD_DET,
                        SIZE_CTD_DET,
                        baseUrl,
                        Collections.singletonList(SourceLang.JA)
                ),
                buildHfEntry(
                        ID_MANGA_OCR_ENC,
                        "日语识别编码器（manga-ocr Encoder Q8）",
                        "1.0.0-8e15f13",
                        MANGA_OCR_REPO,
                        MANGA_OCR_COMMIT,
                        MANGA_OCR_ENC_REMOTE_PATH,
                        FILE_MANGA_OCR_ENC,
                        SHA256_MANGA_OCR_ENC,
                        SIZE_MANGA_OCR_ENC,
                        baseUrl,
                        Collections.singletonList(SourceLang.JA)
                ),
                buildHfEntry(
                        ID_MANGA_OCR_DEC,
                        "日语识别解码器（manga-ocr Decoder Q8）",
                        "1.0.0-8e15f13",
                        MANGA_OCR_REPO,
                        MANGA_OCR_COMMIT,
                        MANGA_OCR_DEC_REMOTE_PATH,
                        FILE_MANGA_OCR_DEC,
                        SHA256_MANGA_OCR_DEC,
                        SIZE_MANGA_OCR_DEC,
                        baseUrl,
                        Collections.singletonList(SourceLang.JA)
                ),
                buildHfEntry(
                        ID_MANGA_OCR_VOCAB,
                        "日语识别词表（vocab.txt）",
                        "1.0.0-8e15f13",
                        MANGA_OCR_REPO,
                        MANGA_OCR_COMMIT,
                        MANGA_OCR_VOCAB_REMOTE_PATH,
                        FILE_MANGA_OCR_VOCAB,
                        SHA256_MANGA_OCR_VOCAB,
                        SIZE_MANGA_OCR_VOCAB,
                        baseUrl,
                        Collections.singletonList(SourceLang.JA)
                )
        );
        // Arrays.asList gives a fixed-size list, but the constructor copies it anyway.
        return new ModelManifest("2", baseUrl, entries);
    }

    /**
     * Normalized record for one downloadable file. All fields are final, and both lists are
     * unmodifiable.
     */
    public static final class ModelEntry {

        public final String id;
        public final String name;
        public final String version;
        public final String url;
        /**
         * Never contains the primary url, blank strings or duplicates, because of
         * sanitizeFallbackUrls.
         */
        public final List<String> fallbackUrls;
        public final String fileName;
        public final String sha256;
        public final long sizeBytes;
        public final boolean archive;
        public final List<SourceLang> requiredForLangs;

        /**
         * Same as the full constructor with no fallback URLs.
         */
        public ModelEntry(String id,
                          String name,
                          String version,
                          String url,
                          String fileName,
                          String sha256,
                          long sizeBytes,
                          boolean archive,
                          List<SourceLang> requiredForLangs) {
            this(id, name, version, url, Collections.<String>emptyList(),
                    fileName, sha256, sizeBytes, archive, requiredForLangs);
        }

        public ModelEntry(String id,
                          String name,
                          String version,
                          String url,
                          List<String> fallbackUrls,
                          String fileName,
                          String sha256,
                          long sizeBytes,
                          boolean archive,
                          List<SourceLang> requiredForLangs) {
            // A null id becomes "", and such entries stay in the manifest list but are left out of
            // its id index.
            this.id = id == null ? "" : id.trim();
            this.name = name == null ? "" : name.trim();
            this.version = version == null ? "1.0.0" : version.trim();
            this.url = url == null ? "" : url.trim();
            // this.url is assigned, already trimmed, before this runs, so the primary-URL check
            // compares trimmed values on both sides.
            this.fallbackUrls = sanitizeFallbackUrls(this.url, fallbackUrls);
            // A null or blank fileName becomes id plus ".bin", which is just ".bin" when the id is
            // empty.
            this.fileName = fileName != null && !fileName.trim().isEmpty()
                    ? fileName.trim()
                    : this.id + ".bin";
            // Trimmed and lowercased, so a hash given in uppercase still compares equal to a
            // lowercase digest; an unknown hash is "".
            this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
            // Negative sizes are clamped to 0.
            this.sizeBytes = Math.max(0L, sizeBytes);
            this.archive = archive;

            if (requiredForLangs == null) {
                this.requiredForLangs = Collections.emptyList();
            } else {
                this.requiredForLangs = Collections.unmodifiableList(new ArrayList<>(requiredForLangs));
            }
        }

        /**
         * Trims each candidate, drops nulls, blanks and copies of the primary, and removes
         * duplicates while keeping first-seen order. With primary "p", ["a", " a ", "p", ""]
         * becomes ["a"].
         */
        private static List<String> sanitizeFallbackUrls(String primaryUrl,
                                                         List<String> fallbackUrls) {
            if (fallbackUrls == null || fallbackUrls.isEmpty()) {
                return Collections.emptyList();
            }

            Set<String> deduplicated = new LinkedHashSet<>();
            for (String candidate : fallbackUrls) {
                if (candidate == null) {
                    continue;
                }
                String trimmed = candidate.trim();
                if (trimmed.isEmpty() || trimmed.equals(primaryUrl)) {
                    continue;
                }
                deduplicated.add(trimmed);
            }

            if (deduplicated.isEmpty()) {
                return Collections.emptyList();
            }
            return Collections.unmodifiableList(new ArrayList<>(deduplicated));
        }

        /**
         * Primary URL first, if non-empty, then the fallbacks in order, skipping repeats. An entry
         * with an empty url yields only its fallbacks, or an empty list. Each call builds a new
         * unmodifiable list.
         */
        public List<String> getCandidateUrls() {
            List<String> urls = new ArrayList<>(1 + fallbackUrls.size());
            if (!url.isEmpty()) {
                urls.add(url);
            }
            for (String fallbackUrl : fallbackUrls) {
                if (!fallbackUrl.isEmpty() && !urls.contains(fallbackUrl)) {
                    urls.add(fallbackUrl);
                }
            }
            return Collections.unmodifiableList(urls);
        }

        /**
         * Null gives false; otherwise this is plain membership, with no special meaning for AUTO.
         */
        public boolean isRequiredFor(SourceLang lang) {
            return lang != null && requiredForLangs.contains(lang);
        }

        /**
         * Keeps the current fallbacks, though the constructor re-sanitizes them, so one equal to
         * newUrl is dropped.
         */
        public ModelEntry withUrl(String newUrl) {
            return new ModelEntry(
                    id,
                    name,
                    version,
                    newUrl,
                    fallbackUrls,
                    fileName,
                    sha256,
                    sizeBytes,
                    archive,
                    requiredForLangs
            );
        }

        /**
         * Replaces both the primary URL and the fallback list; the new list goes through the same
         * sanitizing.
         */
        public ModelEntry withUrls(String newUrl, List<String> newFallbackUrls) {
            return new ModelEntry(
                    id,
                    name,
                    version,
                    newUrl,
                    newFallbackUrls,
                    fileName,
                    sha256,
                    sizeBytes,
                    archive,
                    requiredForLangs
            );
        }
    }
}
