/*
 * Guesses a comic page's source language from the characters in its recognised text and the share
 * of vertical boxes, and remembers one language per session id. detectSourceLang is a pure static
 * check that can run without a cache. getLang and putLang trim the session id and go through the
 * store, which they cast to LangMapHolder, so any other LangStore makes them throw
 * ClassCastException.
 */
package app.translate2;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.SourceLang;

import java.util.ArrayList;
import java.util.List;

public final class LanguageCache {

    public final LangStore store;

    public LanguageCache(LangMapHolder holder) {
        store = holder;
    }

    /**
     * Rules run in order: Korean, then kana, then mostly-Latin text, then fallbacks, and JA is the
     * default. Example: 8 Latin and 2 Han characters with every box vertical give a Latin share of
     * 0.8, but the vertical ratio of 1.0 blocks EN and Han is present, so the result is JA.
     */
    public static SourceLang detectSourceLang(ArrayList<String> texts, List<DetectedBox> boxes) {
        int hangul = 0;
        int kana = 0;
        int han = 0;
        int latin = 0;
        for (String text : texts) {
            // texts itself must not be null; null entries are skipped.
            if (text == null) continue;
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);
                // Hangul syllables, Jamo and compatibility Jamo all count as hangul.
                if ((c >= '\uAC00' && c <= '\uD7AF') || (c >= '\u1100' && c <= '\u11FF')
                        || (c >= '\u3130' && c <= '\u318F')) {
                    hangul++;
                } else if ((c >= '\u3040' && c <= '\u309F') || (c >= '\u30A0' && c <= '\u30FF')
                        || (c >= '\uFF66' && c <= '\uFF9F')) {
                    kana++;
                } else if ((c >= '\u4E00' && c <= '\u9FFF') || (c >= '\u3400' && c <= '\u4DBF')) {
                    han++;
                } else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                        || (c >= '\u00C0' && c <= '\u00FF') && c != '\u00D7' && c != '\u00F7') {
                    latin++;
                }
            }
        }
        float verticalRatio = 0.0F;
        // boxes must not be null. Null entries are left out of both counts, so the ratio stays 0
        // when every entry is null.
        if (!boxes.isEmpty()) {
            int vertical = 0;
            int total = 0;
            for (DetectedBox box : boxes) {
                if (box != null) {
                    total++;
                    if (box.vertical) vertical++;
                }
            }
            if (total > 0) {
                verticalRatio = (float) vertical / (float) total;
            }
        }
        int total = hangul + kana + han + latin;
        // Two Hangul characters are enough on their own. For example, 1 Hangul among 11 counted
        // characters gives about 0.09, below 0.15, so Korean is not chosen there.
        if (hangul >= 2 || (total > 0 && (float) hangul / (float) total >= 0.15F)) {
            return SourceLang.KO;
        }
        if (kana >= 2 || (total > 0 && (float) kana / (float) total >= 0.10F)) {
            return SourceLang.JA;
        }
        // Pure Latin text is EN even on vertical layouts; mixed text needs a 70% Latin share and a
        // vertical ratio under 0.65.
        if (total > 0 && latin >= 2) {
            if ((float) latin / (float) total >= 0.70F && verticalRatio < 0.65F) return SourceLang.EN;
            if (han == 0 && hangul == 0 && kana == 0) return SourceLang.EN;
        }
        // A single Hangul character only wins when no Han is present. With nothing counted, the
        // result falls through to JA.
        if (han > 0) return SourceLang.JA;
        if (hangul == 1) return SourceLang.KO;
        if (latin == 1 && verticalRatio < 0.50F) return SourceLang.EN;
        return SourceLang.JA;
    }

    public final SourceLang getLang(String sessionId) {
        // Null is returned for a missing store, a null or blank id, or an id with no stored
        // language.
        if (store == null || sessionId == null || sessionId.trim().isEmpty()) return null;
        String key = sessionId.trim();
        LangMapHolder holder = (LangMapHolder) store;
        if (key != null && !key.trim().isEmpty()) {
            return (SourceLang) holder.langMap.get(key.trim());
        }
        return null;
    }

    public final void putLang(SourceLang lang, String sessionId) {
        // AUTO and null languages are never stored, so a lookup stays null rather than returning
        // AUTO.
        if (store == null || sessionId == null || sessionId.trim().isEmpty() || lang == null || lang == SourceLang.AUTO) {
            return;
        }
        String key = sessionId.trim();
        LangMapHolder holder = (LangMapHolder) store;
        if (key != null && !key.trim().isEmpty() && lang != SourceLang.AUTO) {
            holder.langMap.put(key.trim(), lang);
        }
    }

    /** Clamps a screen fraction to [0, 1]; NaN becomes 0. */
    public static float clampUnit(float value) {
        return value > 0f ? Math.min(value, 1f) : 0f;
    }

    /**
     * Has no methods; the cache only works when the store is a LangMapHolder.
     */
    public interface LangStore {
    }
}
