/*
 * Holds one translated bubble ready for display: the region's geometry, colors and text mask, the
 * source and translated text, the language, the phash value and whether the text came from cache.
 * fromOcrItem builds one from a recognized item. withTranslatedText copies it with new text and a
 * new cache flag and keeps everything else.
 */
package com.velvevex.core;

public final class TranslatedBubble {
    public final int id;
    public final RectBox rect;
    public final boolean vertical;
    public final int bgColor;
    public final int fgColor;
    public final String sourceText;
    public final String translatedText;
    public final SourceLang sourceLang;
    public final long phash;
    public final boolean fromCache;
    public final byte[] textMask;
    public final int maskWidth;
    public final int maskHeight;

    public TranslatedBubble(
            int id,
            RectBox rect,
            boolean vertical,
            int bgColor,
            int fgColor,
            String sourceText,
            String translatedText,
            SourceLang sourceLang,
            long phash,
            boolean fromCache,
            byte[] textMask,
            int maskWidth,
            int maskHeight
    ) {
        this.id = id;
        // A null rectangle becomes a zero box and null strings become empty, so readers need no
        // null checks on them.
        this.rect = rect == null ? new RectBox(0, 0, 0, 0) : rect;
        this.vertical = vertical;
        this.bgColor = bgColor;
        this.fgColor = fgColor;
        this.sourceText = sourceText == null ? "" : sourceText;
        this.translatedText = translatedText == null ? "" : translatedText;
        this.sourceLang = sourceLang == null ? SourceLang.AUTO : sourceLang;
        this.phash = phash;
        this.fromCache = fromCache;
        // The mask array is shared by reference with whatever produced it, including the source
        // DetectedBox when built from an OcrItem.
        this.textMask = textMask;
        this.maskWidth = Math.max(0, maskWidth);
        this.maskHeight = Math.max(0, maskHeight);
    }

    public static TranslatedBubble fromOcrItem(OcrItem item, String translatedText, boolean fromCache) {
        // A null item, or an item without a box, still yields a bubble with zero id, colors and
        // hash, an empty rectangle and no mask.
        DetectedBox box = item == null ? null : item.box;
        return new TranslatedBubble(
                item == null ? 0 : item.id,
                box == null ? new RectBox(0, 0, 0, 0) : box.rect,
                box != null && box.vertical,
                box == null ? 0 : box.bgColor,
                box == null ? 0 : box.fgColor,
                item == null ? "" : item.effectiveText(),
                translatedText == null ? "" : translatedText,
                item == null ? SourceLang.AUTO : item.detectedLang,
                item == null ? 0L : item.phash,
                fromCache,
                box == null ? null : box.textMask,
                box == null ? 0 : box.maskWidth,
                box == null ? 0 : box.maskHeight
        );
    }

    /**
     * Same rule as DetectedBox: the array must hold at least maskWidth * maskHeight bytes.
     */
    public boolean hasMask() {
        return textMask != null && maskWidth > 0 && maskHeight > 0 && textMask.length >= maskWidth * maskHeight;
    }

    /**
     * The source text and all geometry are kept; a null newText becomes empty through the
     * constructor.
     */
    public TranslatedBubble withTranslatedText(String newText, boolean cacheHit) {
        return new TranslatedBubble(
                id,
                rect,
                vertical,
                bgColor,
                fgColor,
                sourceText,
                newText,
                sourceLang,
                phash,
                cacheHit,
                textMask,
                maskWidth,
                maskHeight
        );
    }

    @Override
    public String toString() {
        return "TranslatedBubble{" +
                "id=" + id +
                ", rect=" + rect +
                ", lang=" + sourceLang +
                ", fromCache=" + fromCache +
                '}';
    }
}
