/*
 * Handles parser output for one OCR item. Each line reported to onLine becomes a TranslatedBubble
 * for that item, built with the request's source language. The bubble is stored in the shared map
 * under the item's id and then passed to the optional callback.
 */
package app.translate;

import com.velvevex.core.OcrItem;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TranslatedBubble;

import java.util.LinkedHashMap;
import java.util.Map;

import app.translate2.Callbacks.BubbleCallback;

public final class SingleBubbleCallback implements ResponseParser.ParseListener {
    public final OcrItem item;
    public final ChatTranslationClient.TranslationRequest request;
    public final Map bubblesById;
    public final BubbleCallback accumulator;

    public SingleBubbleCallback(OcrItem ocrItem, ChatTranslationClient.TranslationRequest translationRequest, Map linkedHashMap, BubbleCallback bubbleCallback) {
        this.item = ocrItem;
        this.request = translationRequest;
        this.bubblesById = linkedHashMap;
        this.accumulator = bubbleCallback;
    }

    /**
     * The line index i is ignored. Every line is stored under the same item id, so after several
     * lines only the last bubble remains in the map, while the callback still receives each one.
     */
    @Override // app.translate.ResponseParser.ParseListener
    public final void onLine(int i, String str) {
        SourceLang sourceLang = this.request.sourceLang;
        OcrItem ocrItem = this.item;
        TranslatedBubble bubble = ChatTranslationClient.toTranslatedBubble(ocrItem, str, sourceLang);
        Map map = this.bubblesById;
        Integer num = ocrItem.id;
        map.put(num, bubble);
        BubbleCallback accumulator = this.accumulator;
        // The callback is optional and is notified only after the map is updated, so a listener
        // reading bubblesById already sees this bubble.
        if (accumulator != null) {
            ((BubbleCallback) accumulator).onBubble(bubble);
        }
    }
}
