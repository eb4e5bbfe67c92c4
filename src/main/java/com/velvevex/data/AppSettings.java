/*
 * Stores the app's user settings and daily usage counters through one Store backend chosen by the
 * constructor: platform SharedPreferences from a Context, or a JSON file under a given directory.
 * The typed primitives text, bool, integer, longVal and decimal and their put counterparts are
 * synchronized on the instance, and every named getter and setter goes through them. The named
 * accessors clamp numeric ranges and swap null input for defaults, and enum-valued settings are
 * kept as their code strings. The stats methods keep page and token counts for a single day,
 * zeroing them whenever the requested day differs from the saved one. estimateCostCny turns token
 * counts into a currency estimate.
 */
package com.velvevex.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvevex.core.BubbleStyleMode;
import com.velvevex.core.ProviderConfig;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TranslateStyle;
import com.velvevex.core.TriggerMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings persistence backed by SharedPreferences or a JSON file.
 */
public final class AppSettings {
    /**
     * These key strings are the stored names in both backends, so renaming one makes values
     * already saved unreachable and the getter falls back to its default.
     */
    public static final String KEY_PROVIDER_BASE_URL = "provider_base_url";
    public static final String KEY_PROVIDER_MODEL = "provider_model";
    public static final String KEY_PROVIDER_NAME = "provider_name";
    public static final String KEY_PROVIDER_TEMPERATURE = "provider_temperature";

    public static final String KEY_SOURCE_LANG = "source_lang";
    public static final String KEY_BUBBLE_STYLE_MODE = "bubble_style_mode";
    public static final String KEY_FONT_ID = "font_id";
    public static final String KEY_FONT_SCALE = "font_scale";
    public static final String KEY_BUBBLE_ALPHA = "bubble_alpha";
    public static final String KEY_THEME_MODE = "theme_mode";

    public static final String KEY_TRIGGER_MODE = "trigger_mode";
    public static final String KEY_AUTO_STABLE_MS = "auto_stable_ms";
    public static final String KEY_WHITELIST_PACKAGES = "whitelist_packages";
    public static final String KEY_IGNORE_SYSTEM_BARS = "ignore_system_bars";
    public static final String KEY_IGNORE_TOP_DP = "ignore_top_dp";
    public static final String KEY_IGNORE_BOTTOM_DP = "ignore_bottom_dp";
    public static final String KEY_FAST_OCR_MODE = "fast_ocr_mode";
    public static final String KEY_PERSISTENT_CACHE_ENABLED = "persistent_cache_enabled";
    public static final String KEY_SMART_VISIBILITY = "smart_visibility";
    public static final String KEY_VERTICAL_RENDER = "vertical_render";

    public static final String KEY_TRANSLATE_STYLE = "translate_style";
    public static final String KEY_TRANSLATE_SFX = "translate_sfx";
    public static final String KEY_MODEL_WIFI_ONLY = "model_wifi_only";
    public static final String KEY_MODEL_MIRROR_URL = "model_mirror_url";

    public static final String KEY_BALL_SIZE_DP = "ball_size_dp";
    public static final String KEY_BALL_IDLE_ALPHA = "ball_idle_alpha";
    public static final String KEY_BALL_EXPRESSION_ANIM = "ball_expression_anim";
    public static final String KEY_BALL_AUTO_EDGE_HIDE = "ball_auto_edge_hide";
    public static final String KEY_BALL_LAST_X = "ball_last_x";
    public static final String KEY_BALL_LAST_Y = "ball_last_y";
    public static final String KEY_BALL_DOCKED_RIGHT = "ball_docked_right";

    /**
     * The stats keys hold one day's counters only; KEY_STATS_DAY names that day, and
     * ensureDayBucket zeroes the other three when it changes.
     */
    public static final String KEY_STATS_DAY = "stats_day";
    public static final String KEY_STATS_PAGES = "stats_pages";
    public static final String KEY_STATS_PROMPT_TOKENS = "stats_prompt_tokens";
    public static final String KEY_STATS_COMPLETION_TOKENS = "stats_completion_tokens";
    public static final String KEY_SAVE_HISTORY = "save_history";
    public static final String KEY_SAVE_HISTORY_THUMBNAIL = "save_history_thumbnail";

    public static final String KEY_ONBOARDING_COMPLETED = "onboarding_completed";

    // DeepSeek pricing (CNY per 1M tokens)
    public static final double DEEPSEEK_INPUT_CNY_PER_MILLION = 1.0D;
    /**
     * The flat input rate and this output rate feed the two-argument estimateCostCny, which the
     * daily stats use.
     */
    public static final double DEEPSEEK_OUTPUT_CNY_PER_MILLION = 8.0D;
    /**
     * The cache-hit and cache-miss input rates are read only by the three-argument
     * estimateCostCny.
     */
    public static final double DEEPSEEK_CACHE_HIT_INPUT_CNY_PER_MILLION = 0.5D;
    public static final double DEEPSEEK_CACHE_MISS_INPUT_CNY_PER_MILLION = 2.0D;

    /**
     * Backend chosen once by the constructor; every typed accessor below reads and writes through
     * it.
     */
    private final Store store;

    /**
     * Keeps all settings in one in-memory JSONObject loaded once at construction. Reads never
     * touch the file, and each put rewrites the whole file from memory, so edits made to the file
     * by anything else after construction are not seen and get overwritten.
     */
    public static final class JsonFileStore implements Store {
        private final File file;
        private final JSONObject data;

        public JsonFileStore(File file) {
            this.file = file;
            this.data = load();
        }

        /**
         * A missing path, or unreadable or non-JSON content, yields an empty object, so every
         * getter then returns its default.
         */
        private JSONObject load() {
            if (!file.isFile()) return new JSONObject();
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }

        /**
         * Parent directories are created first, because writing the sibling .tmp file needs them.
         * The move then replaces the target as a whole rather than rewriting it in place. Any
         * exception is swallowed, so the in-memory value stays changed even if nothing reached
         * disk.
         */
        private void persist() {
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory()) parent.mkdirs();
                File tmp = new File(parent, file.getName() + ".tmp");
                Files.write(tmp.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {}
        }

        /**
         * Getters check has() first, so an absent key returns the caller's default; a present
         * value of an unconvertible type also falls back through the opt* default.
         */
        @Override public boolean getBoolean(String key, boolean defaultValue) { return data.has(key) ? data.optBoolean(key, defaultValue) : defaultValue; }
        @Override public float getFloat(String key, float defaultValue) { return data.has(key) ? (float) data.optDouble(key, defaultValue) : defaultValue; }
        @Override public int getInt(String key, int defaultValue) { return data.has(key) ? data.optInt(key, defaultValue) : defaultValue; }
        @Override public long getLong(String key, long defaultValue) { return data.has(key) ? data.optLong(key, defaultValue) : defaultValue; }
        @Override public String getString(String key, String defaultValue) { return data.has(key) ? data.optString(key, defaultValue) : defaultValue; }
        /**
         * Each setter updates the object and then persists at once, so every call costs one full
         * file write; JSON errors from put are ignored.
         */
        @Override public void putBoolean(String key, boolean value) { try { data.put(key, value); persist(); } catch (Exception ignored) {} }
        @Override public void putFloat(String key, float value) { try { data.put(key, value); persist(); } catch (Exception ignored) {} }
        @Override public void putInt(String key, int value) { try { data.put(key, value); persist(); } catch (Exception ignored) {} }
        @Override public void putLong(String key, long value) { try { data.put(key, value); persist(); } catch (Exception ignored) {} }
        /**
         * A null value removes the key instead of storing JSON null, matching PrefsStore.
         */
        @Override public void putString(String key, String value) { try { if (value == null) data.remove(key); else data.put(key, value); persist(); } catch (Exception ignored) {} }
    }

    /**
     * Thin adapter over SharedPreferences. Each put opens its own editor and calls apply(), which
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public static final class PrefsStore implements Store {
        private final SharedPreferences prefs;

        public PrefsStore(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override public boolean getBoolean(String key, boolean defaultValue) { return prefs.getBoolean(key, defaultValue); }
        @Override public float getFloat(String key, float defaultValue) { return prefs.getFloat(key, defaultValue); }
        @Override public int getInt(String key, int defaultValue) { return prefs.getInt(key, defaultValue); }
        @Override public long getLong(String key, long defaultValue) { return prefs.getLong(key, defaultValue); }
        @Override public String getString(String key, String defaultValue) { return prefs.getString(key, defaultValue); }
        @Override public void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
        @Override public void putFloat(String key, float value) { prefs.edit().putFloat(key, value).apply(); }
        @Override public void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
        @Override public void putLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
        /**
         * Null removes the key, so the next read returns the caller's default.
         */
        @Override public void putString(String key, String value) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) editor.remove(key);
            else editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Opens the private preferences file named PREFS_NAME through the application context.
     */
    public AppSettings(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.store = new PrefsStore(prefs);
    }

    /**
     * Needs only a directory; settings go to JSON_SETTINGS_FILE inside it.
     */
    public AppSettings(File baseDir) {
        this.store = new JsonFileStore(new File(baseDir, JSON_SETTINGS_FILE));
    }

    private static final String PREFS_NAME = "xx_mangatrans_settings";
    private static final String JSON_SETTINGS_FILE = "xx_mangatrans_settings.json";

    /**
     * Reads with an empty default and maps both null and empty to def, so a stored empty string
     * reads back as def. For example, after setBaseUrl(null) removes the key, getBaseUrl returns
     * its built-in default.
     */
    public synchronized String text(String key, String def) { String v = store.getString(key, ""); return v == null || v.isEmpty() ? def : v; }
    /**
     * Null removes the key in both backends.
     */
    public synchronized void putText(String key, String value) { store.putString(key, value); }

    /**
     * All primitive accessors lock this instance, so compound operations that also hold the lock,
     * such as recordTranslationUsage, are never interleaved with single reads or writes.
     */
    public synchronized boolean bool(String key, boolean def) { return store.getBoolean(key, def); }
    public synchronized void putBool(String key, boolean value) { store.putBoolean(key, value); }

    public synchronized int integer(String key, int def) { return store.getInt(key, def); }
    public synchronized void putInt(String key, int value) { store.putInt(key, value); }

    public synchronized long longVal(String key, long def) { return store.getLong(key, def); }
    public synchronized void putLong(String key, long value) { store.putLong(key, value); }

    public synchronized float decimal(String key, float def) { return store.getFloat(key, def); }
    public synchronized void putFloat(String key, float value) { store.putFloat(key, value); }

    /**
     * Enum settings store the enum's code string. A null argument stores the default constant's
     * code, and reading passes either the saved code or the default code to fromCode.
     */
    public SourceLang getSourceLang() { return SourceLang.fromCode(text(KEY_SOURCE_LANG, SourceLang.AUTO.code)); }
    public void setSourceLang(SourceLang lang) { putText(KEY_SOURCE_LANG, (lang == null ? SourceLang.AUTO : lang).code); }

    public BubbleStyleMode getBubbleStyleMode() { return BubbleStyleMode.fromCode(text(KEY_BUBBLE_STYLE_MODE, BubbleStyleMode.COVER.code)); }
    public void setBubbleStyleMode(BubbleStyleMode mode) { putText(KEY_BUBBLE_STYLE_MODE, (mode == null ? BubbleStyleMode.COVER : mode).code); }

    public String getFontId() { return text(KEY_FONT_ID, "system"); }
    /**
     * Null or blank becomes system, and any other id is stored trimmed; for example, ' serif ' is
     * saved as serif.
     */
    public void setFontId(String fontId) { putText(KEY_FONT_ID, fontId == null || fontId.trim().isEmpty() ? "system" : fontId.trim()); }

    /**
     * Clamped on both read and write, so a value saved out of range still reads within 0.8 to 1.3;
     * for example, setFontScale(2.0f) stores 1.3.
     */
    public float getFontScale() { return clampFloat(decimal(KEY_FONT_SCALE, 1.0f), 0.8f, 1.3f); }
    public void setFontScale(float value) { putFloat(KEY_FONT_SCALE, clampFloat(value, 0.8f, 1.3f)); }

    /**
     * Same two-sided clamping, with range 0.5 to 1.0 and default 0.94.
     */
    public float getBubbleAlpha() { return clampFloat(decimal(KEY_BUBBLE_ALPHA, 0.94f), 0.5f, 1.0f); }
    public void setBubbleAlpha(float value) { putFloat(KEY_BUBBLE_ALPHA, clampFloat(value, 0.5f, 1.0f)); }

    public String getThemeMode() { return text(KEY_THEME_MODE, "system"); }
    /**
     * Null becomes system, but other values are stored untrimmed; an empty string reads back as
     * system through text().
     */
    public void setThemeMode(String themeMode) { putText(KEY_THEME_MODE, themeMode == null ? "system" : themeMode); }

    public TriggerMode getTriggerMode() { return TriggerMode.fromCode(text(KEY_TRIGGER_MODE, TriggerMode.HYBRID.code)); }
    public void setTriggerMode(TriggerMode mode) { putText(KEY_TRIGGER_MODE, (mode == null ? TriggerMode.HYBRID : mode).code); }

    /**
     * Clamped to 150..500 on read and write; for example, 1000 is saved as 500 and 100 as 150.
     */
    public int getAutoStableMs() { return clampInt(integer(KEY_AUTO_STABLE_MS, 250), 150, 500); }
    public void setAutoStableMs(int ms) { putInt(KEY_AUTO_STABLE_MS, clampInt(ms, 150, 500)); }

    /**
     * Clamped to 40..56 on both paths, with default 48.
     */
    public int getBallSizeDp() { return clampInt(integer(KEY_BALL_SIZE_DP, 48), 40, 56); }
    public void setBallSizeDp(int dp) { putInt(KEY_BALL_SIZE_DP, clampInt(dp, 40, 56)); }

    public float getBallIdleAlpha() { return clampFloat(decimal(KEY_BALL_IDLE_ALPHA, 0.7f), 0.3f, 1.0f); }
    public void setBallIdleAlpha(float alpha) { putFloat(KEY_BALL_IDLE_ALPHA, clampFloat(alpha, 0.3f, 1.0f)); }

    public boolean isBallExpressionAnim() { return bool(KEY_BALL_EXPRESSION_ANIM, true); }
    public void setBallExpressionAnim(boolean value) { putBool(KEY_BALL_EXPRESSION_ANIM, value); }

    public boolean isBallAutoEdgeHide() { return bool(KEY_BALL_AUTO_EDGE_HIDE, true); }
    public void setBallAutoEdgeHide(boolean value) { putBool(KEY_BALL_AUTO_EDGE_HIDE, value); }

    /**
     * -1 is returned when no position has been saved; the setters store coordinates without range
     * checks.
     */
    public int getBallLastX() { return integer(KEY_BALL_LAST_X, -1); }
    public void setBallLastX(int x) { putInt(KEY_BALL_LAST_X, x); }

    public int getBallLastY() { return integer(KEY_BALL_LAST_Y, -1); }
    public void setBallLastY(int y) { putInt(KEY_BALL_LAST_Y, y); }

    public boolean isBallDockedRight() { return bool(KEY_BALL_DOCKED_RIGHT, true); }
    public void setBallDockedRight(boolean dockedRight) { putBool(KEY_BALL_DOCKED_RIGHT, dockedRight); }

    /**
     * Accepts the JSON array form written by setWhitelistPackages and, if parsing throws, a
     * comma-separated list; for example, 'a, b,,c' becomes [a, b, c]. Entries are trimmed, blanks
     * are dropped, duplicates are merged in first-seen order, and the returned set cannot be
     * modified.
     */
    public synchronized Set<String> getWhitelistPackages() {
        String raw = text(KEY_WHITELIST_PACKAGES, "");
        // Nothing saved returns the shared empty set.
        if (raw.isEmpty()) return Collections.emptySet();
        Set<String> out = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String item = array.optString(i, "").trim();
                if (!item.isEmpty()) out.add(item);
            }
        } catch (Exception ignored) {
            String[] split = raw.split(",");
            for (String item : split) {
                String trimmed = item.trim();
                if (!trimmed.isEmpty()) out.add(trimmed);
            }
        }
        return Collections.unmodifiableSet(out);
    }

    /**
     * Always saves a JSON array, skipping null and blank entries and trimming the rest; a null set
     * saves [], which reads back as an empty set.
     */
    public synchronized void setWhitelistPackages(Set<String> packages) {
        JSONArray array = new JSONArray();
        if (packages != null) {
            for (String pkg : packages) {
                if (pkg == null || pkg.trim().isEmpty()) continue;
                array.put(pkg.trim());
            }
        }
        putText(KEY_WHITELIST_PACKAGES, array.toString());
    }

    public boolean isIgnoreSystemBars() { return bool(KEY_IGNORE_SYSTEM_BARS, true); }
    public void setIgnoreSystemBars(boolean value) { putBool(KEY_IGNORE_SYSTEM_BARS, value); }

    /**
     * Negative margins are raised to 0 on read and write.
     */
    public int getIgnoreTopDp() { return Math.max(0, integer(KEY_IGNORE_TOP_DP, 0)); }
    public void setIgnoreTopDp(int dp) { putInt(KEY_IGNORE_TOP_DP, Math.max(0, dp)); }

    public int getIgnoreBottomDp() { return Math.max(0, integer(KEY_IGNORE_BOTTOM_DP, 0)); }
    public void setIgnoreBottomDp(int dp) { putInt(KEY_IGNORE_BOTTOM_DP, Math.max(0, dp)); }

    public boolean isFastOcrMode() { return bool(KEY_FAST_OCR_MODE, false); }
    public void setFastOcrMode(boolean value) { putBool(KEY_FAST_OCR_MODE, value); }

    public boolean isPersistentCacheEnabled() { return bool(KEY_PERSISTENT_CACHE_ENABLED, true); }
    public void setPersistentCacheEnabled(boolean value) { putBool(KEY_PERSISTENT_CACHE_ENABLED, value); }

    public boolean isSmartVisibilityEnabled() { return bool(KEY_SMART_VISIBILITY, false); }
    public void setSmartVisibilityEnabled(boolean value) { putBool(KEY_SMART_VISIBILITY, value); }

    public boolean isVerticalRenderEnabled() { return bool(KEY_VERTICAL_RENDER, true); }
    public void setVerticalRenderEnabled(boolean value) { putBool(KEY_VERTICAL_RENDER, value); }

    public TranslateStyle getTranslateStyle() { return TranslateStyle.fromCode(text(KEY_TRANSLATE_STYLE, TranslateStyle.NATURAL.code)); }
    public void setTranslateStyle(TranslateStyle style) { putText(KEY_TRANSLATE_STYLE, (style == null ? TranslateStyle.NATURAL : style).code); }

    public boolean isTranslateSfx() { return bool(KEY_TRANSLATE_SFX, true); }
    public void setTranslateSfx(boolean value) { putBool(KEY_TRANSLATE_SFX, value); }

    public boolean isModelWifiOnly() { return bool(KEY_MODEL_WIFI_ONLY, true); }
    public void setModelWifiOnly(boolean value) { putBool(KEY_MODEL_WIFI_ONLY, value); }

    public String getModelMirrorBaseUrl() { return text(KEY_MODEL_MIRROR_URL, ""); }
    /**
     * Trimmed before saving; null is saved as empty, and the getter reports an empty value either
     * way.
     */
    public void setModelMirrorBaseUrl(String value) { putText(KEY_MODEL_MIRROR_URL, value == null ? "" : value.trim()); }

    public String getBaseUrl() { return text(KEY_PROVIDER_BASE_URL, "https://api.deepseek.com"); }
    /**
     * No trimming or validation here; null removes the key, so getBaseUrl falls back to its
     * default.
     */
    public void setBaseUrl(String value) { putText(KEY_PROVIDER_BASE_URL, value); }

    public String getModel() { return text(KEY_PROVIDER_MODEL, "deepseek-chat"); }
    public void setModel(String value) { putText(KEY_PROVIDER_MODEL, value); }

    public String getProviderName() { return text(KEY_PROVIDER_NAME, "DeepSeek"); }
    public void setProviderName(String value) { putText(KEY_PROVIDER_NAME, value); }

    public float getTemperature() { return decimal(KEY_PROVIDER_TEMPERATURE, 1.3f); }
    /**
     * Clamped to 0..2 before saving; for example, 2.5 is saved as 2.0.
     */
    public void setTemperature(float value) { putFloat(KEY_PROVIDER_TEMPERATURE, Math.max(0f, Math.min(2f, value))); }

    /**
     * Combines the stored provider fields with the API key from secureStore; a null secureStore
     * gives an empty key.
     */
    public ProviderConfig getProviderConfig(SecureStore secureStore) {
        String apiKey = secureStore == null ? "" : secureStore.getApiKey();
        return new ProviderConfig(getProviderName(), getBaseUrl(), apiKey, getModel(), getTemperature());
    }

    public boolean isOnboardingCompleted() { return bool(KEY_ONBOARDING_COMPLETED, false); }
    public void setOnboardingCompleted(boolean completed) { putBool(KEY_ONBOARDING_COMPLETED, completed); }

    public boolean isSaveHistory() { return bool(KEY_SAVE_HISTORY, true); }
    /**
     * The Enabled variants are aliases over the same key as isSaveHistory and setSaveHistory.
     */
    public boolean isSaveHistoryEnabled() { return isSaveHistory(); }
    public void setSaveHistory(boolean save) { putBool(KEY_SAVE_HISTORY, save); }
    public void setSaveHistoryEnabled(boolean save) { setSaveHistory(save); }
    public boolean isSaveHistoryThumbnail() { return bool(KEY_SAVE_HISTORY_THUMBNAIL, true); }
    public void setSaveHistoryThumbnail(boolean save) { putBool(KEY_SAVE_HISTORY_THUMBNAIL, save); }

    /**
     * The no-argument forms pass the current local date as an ISO string. The day-argument forms
     * compare days by exact string, so callers that pass a day must use the same format.
     */
    public synchronized int getTodayPages() { return getTodayPages(LocalDate.now().toString()); }
    public synchronized int getTodayPromptTokens() { return getTodayPromptTokens(LocalDate.now().toString()); }
    public synchronized int getTodayCompletionTokens() { return getTodayCompletionTokens(LocalDate.now().toString()); }
    public synchronized double getTodayEstimatedCostCny() { return getTodayEstimatedCostCny(LocalDate.now().toString()); }

    /**
     * Each read first calls ensureDayBucket, so asking for a day other than the saved one zeroes
     * the stored counters and returns 0.
     */
    public synchronized int getTodayPages(String day) { ensureDayBucket(day); return integer(KEY_STATS_PAGES, 0); }
    public synchronized int getTodayPromptTokens(String day) { ensureDayBucket(day); return integer(KEY_STATS_PROMPT_TOKENS, 0); }
    public synchronized int getTodayCompletionTokens(String day) { ensureDayBucket(day); return integer(KEY_STATS_COMPLETION_TOKENS, 0); }
    /**
     * Uses the flat input rate; for example, 500000 prompt and 100000 completion tokens give 0.5 +
     * 0.8 = 1.3 CNY.
     */
    public synchronized double getTodayEstimatedCostCny(String day) {
        ensureDayBucket(day);
        return estimateCostCny(integer(KEY_STATS_PROMPT_TOKENS, 0), integer(KEY_STATS_COMPLETION_TOKENS, 0));
    }

    /**
     * Unlike ensureDayBucket, zeroes the counters even when the saved day is already today.
     */
    public synchronized void resetTodayStats() {
        putText(KEY_STATS_DAY, LocalDate.now().toString());
        putInt(KEY_STATS_PAGES, 0);
        putInt(KEY_STATS_PROMPT_TOKENS, 0);
        putInt(KEY_STATS_COMPLETION_TOKENS, 0);
    }

    public synchronized void recordTranslationUsage(int promptTokens, int completionTokens) {
        recordTranslationUsage(LocalDate.now().toString(), promptTokens, completionTokens);
    }

    /**
     * Each call counts one page and adds both token counts, with negatives taken as 0; for
     * example, (1200, -5) adds one page, 1200 prompt tokens and 0 completion tokens. Holding the
     * lock keeps each read-then-write increment from interleaving with other calls on this
     * instance.
     */
    public synchronized void recordTranslationUsage(String day, int promptTokens, int completionTokens) {
        ensureDayBucket(day == null || day.isEmpty() ? LocalDate.now().toString() : day);
        putInt(KEY_STATS_PAGES, integer(KEY_STATS_PAGES, 0) + 1);
        putInt(KEY_STATS_PROMPT_TOKENS, integer(KEY_STATS_PROMPT_TOKENS, 0) + Math.max(0, promptTokens));
        putInt(KEY_STATS_COMPLETION_TOKENS, integer(KEY_STATS_COMPLETION_TOKENS, 0) + Math.max(0, completionTokens));
    }

    /**
     * Integer counts are divided by a double, so small counts are not truncated to zero; negative
     * counts count as 0.
     */
    public static double estimateCostCny(int promptTokens, int completionTokens) {
        int prompt = Math.max(0, promptTokens);
        int completion = Math.max(0, completionTokens);
        return prompt / 1_000_000D * DEEPSEEK_INPUT_CNY_PER_MILLION + completion / 1_000_000D * DEEPSEEK_OUTPUT_CNY_PER_MILLION;
    }

    /**
     * Picks the cache-hit or cache-miss input rate. For example, 500000 prompt and 100000
     * completion tokens give 0.25 + 0.8 = 1.05 with a hit and 1.0 + 0.8 = 1.8 with a miss.
     */
    public static double estimateCostCny(int promptTokens, int completionTokens, boolean cacheHit) {
        int prompt = Math.max(0, promptTokens);
        int completion = Math.max(0, completionTokens);
        double input = cacheHit ? DEEPSEEK_CACHE_HIT_INPUT_CNY_PER_MILLION : DEEPSEEK_CACHE_MISS_INPUT_CNY_PER_MILLION;
        return prompt / 1_000_000D * input + completion / 1_000_000D * DEEPSEEK_OUTPUT_CNY_PER_MILLION;
    }

    /**
     * Rolls the single stored bucket over to the given day. If that day differs from
     * KEY_STATS_DAY, the day is replaced and pages and both token counts are zeroed; a null or
     * empty day means today.
     */
    private void ensureDayBucket(String day) {
        String currentDay = day == null || day.isEmpty() ? LocalDate.now().toString() : day;
        String saved = text(KEY_STATS_DAY, "");
        if (!currentDay.equals(saved)) {
            putText(KEY_STATS_DAY, currentDay);
            putInt(KEY_STATS_PAGES, 0);
            putInt(KEY_STATS_PROMPT_TOKENS, 0);
            putInt(KEY_STATS_COMPLETION_TOKENS, 0);
        }
    }

    /**
     * Lower bound wins if min exceeds max; for example, 1000 with 150..500 gives 500.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloat(float value, float min, float max) {
        // NaN and both infinities map to min, so even +Infinity yields the lower bound, for
        // example 0.8 for font scale.
        if (Float.isNaN(value) || Float.isInfinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Backend contract: getters return defaultValue when the key is absent, and in both
     * implementations putString with null removes the key.
     */
    public interface Store {
        boolean getBoolean(String key, boolean defaultValue);
        float getFloat(String key, float defaultValue);
        int getInt(String key, int defaultValue);
        long getLong(String key, long defaultValue);
        String getString(String key, String defaultValue);
        void putBoolean(String key, boolean value);
        void putFloat(String key, float value);
        void putInt(String key, int value);
        void putLong(String key, long value);
        void putString(String key, String value);
    }
}
