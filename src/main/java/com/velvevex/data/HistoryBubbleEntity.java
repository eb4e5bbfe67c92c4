/*
 * Mutable record of one translated bubble within a history page. It is tied to its page by pageId
 * and ordered by bubbleIndex, and holds the box edges, orientation, source and translated text,
 * language code and phash.
 */
package com.velvevex.data;

import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TranslatedBubble;

public class HistoryBubbleEntity {
    public long id;

    public String pageId = "";
    public int bubbleIndex;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public boolean vertical;
    public String sourceText = "";
    public String translatedText = "";
    /**
     * Records built with the no-argument constructor keep the AUTO code.
     */
    public String sourceLang = SourceLang.AUTO.code;
    public long phash;

    public HistoryBubbleEntity() {}

    /**
     * Flattens a TranslatedBubble: the bubble's id becomes bubbleIndex and the four edges are
     * copied from its rect, so both bubble and rect must be non-null.
     */
    public static HistoryBubbleEntity fromBubble(String pageId, TranslatedBubble bubble) {
        RectBox r = bubble.rect;
        return new HistoryBubbleEntity(pageId, bubble.id, r.left, r.top, r.right, r.bottom, bubble.vertical, bubble.sourceText, bubble.translatedText, bubble.sourceLang, bubble.phash);
    }

    /**
     * Stores the language as its code string, so sourceLang must be non-null; every other value is
     * kept exactly as given.
     */
    public HistoryBubbleEntity(String pageId, int bubbleIndex, float left, float top, float right, float bottom, boolean vertical, String sourceText, String translatedText, SourceLang sourceLang, long phash) {
        this.pageId = pageId;
        this.bubbleIndex = bubbleIndex;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.vertical = vertical;
        this.sourceText = sourceText;
        this.translatedText = translatedText;
        this.sourceLang = sourceLang.code;
        this.phash = phash;
    }
}
