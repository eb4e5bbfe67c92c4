/*
 * Pairs a detected box with its raw and cleaned text, the detected language, the phash value and a
 * suggested character limit. Null strings and a null language are replaced by defaults.
 */
package com.velvevex.core;

public final class OcrItem {
    public final int id;
    public final DetectedBox box;
    public final String rawText;
    public final String cleanedText;
    public final SourceLang detectedLang;
    public final long phash;
    public final int suggestedMaxChars;

    public OcrItem(
            int id,
            DetectedBox box,
            String rawText,
            String cleanedText,
            SourceLang detectedLang,
            long phash,
            int suggestedMaxChars
    ) {
        this.id = id;
        // Unlike the strings and the language, box may stay null.
        this.box = box;
        this.rawText = rawText == null ? "" : rawText;
        this.cleanedText = cleanedText == null ? "" : cleanedText;
        this.detectedLang = detectedLang == null ? SourceLang.AUTO : detectedLang;
        this.phash = phash;
        this.suggestedMaxChars = Math.max(0, suggestedMaxChars);
    }

    public String effectiveText() {
        // Falls back to rawText only when cleaning left an empty string; both strings are non-null
        // after construction.
        return cleanedText.isEmpty() ? rawText : cleanedText;
    }

    @Override
    public String toString() {
        return "OcrItem{" +
                "id=" + id +
                ", lang=" + detectedLang +
                ", suggestedMaxChars=" + suggestedMaxChars +
                ", textLen=" + effectiveText().length() +
                '}';
    }
}
