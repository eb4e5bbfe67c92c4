/*
 * Handles parser output for a batch of OCR items. Each reported line index is looked up in
 * itemsById and turned into a TranslatedBubble using the request's source language. The bubble is
 * stored in bubblesById under that same index and passed to the optional callback. Term pairs
 * reported through onTerm are gathered into the caller-supplied terms list.
 */
package app.translate;

import com.velvevex.core.OcrItem;
import com.velvevex.core.TermPair;
import com.velvevex.core.TranslatedBubble;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.translate2.Callbacks.BubbleCallback;

public final class TranslationCallback implements ResponseParser.ParseListener {
    public final Map itemsById;
    public final ChatTranslationClient.TranslationRequest request;
    public final Map bubblesById;
    public final BubbleCallback accumulator;
    public final List terms;

    public TranslationCallback(Map linkedHashMap, ChatTranslationClient.TranslationRequest translationRequest, Map linkedHashMap2, BubbleCallback bubbleCallback, List arrayList) {
        this.itemsById = linkedHashMap;
        this.request = translationRequest;
        this.bubblesById = linkedHashMap2;
        this.accumulator = bubbleCallback;
        this.terms = arrayList;
    }

    @Override // app.translate.ResponseParser.ParseListener
    public final void onLine(int i, String str) {
        OcrItem ocrItem = (OcrItem) this.itemsById.get(Integer.valueOf(i));
        // Indexes with no matching item are dropped silently. For example, a line numbered 7 when
        // only items 1 to 5 exist produces no bubble and no callback.
        if (ocrItem == null) {
            return;
        }
        TranslatedBubble bubble = ChatTranslationClient.toTranslatedBubble(ocrItem, str, this.request.sourceLang);
        this.bubblesById.put(Integer.valueOf(i), bubble);
        BubbleCallback accumulator = this.accumulator;
        if (accumulator != null) {
            ((BubbleCallback) accumulator).onBubble(bubble);
        }
    }

    /**
     * Terms are added in the order the parser reports them, into the list the caller passed in.
     */
    @Override // app.translate.ResponseParser.ParseListener
    public final void onTerm(TermPair termPair) {
        this.terms.add(termPair);
    }
}
