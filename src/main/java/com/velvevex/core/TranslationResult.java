/*
 * Collects one page's translated bubbles and suggested glossary terms, with token counts and
 * elapsed time.
 */
package com.velvevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TranslationResult {
    public final String pageId;
    public final List<TranslatedBubble> bubbles;
    public final List<TermPair> suggestedTerms;
    public final int promptTokens;
    public final int completionTokens;
    public final long elapsedMs;

    public TranslationResult(
            String pageId,
            List<TranslatedBubble> bubbles,
            List<TermPair> suggestedTerms,
            int promptTokens,
            int completionTokens,
            long elapsedMs
    ) {
        this.pageId = pageId == null ? "" : pageId;
        // Each list is copied into an unmodifiable wrapper, so later changes to the caller's list
        // do not show here and callers cannot modify these lists; null becomes an empty list.
        this.bubbles = bubbles == null
                ? Collections.<TranslatedBubble>emptyList()
                : Collections.unmodifiableList(new ArrayList<TranslatedBubble>(bubbles));
        this.suggestedTerms = suggestedTerms == null
                ? Collections.<TermPair>emptyList()
                : Collections.unmodifiableList(new ArrayList<TermPair>(suggestedTerms));
        // Negative counts and durations are clamped to zero.
        this.promptTokens = Math.max(0, promptTokens);
        this.completionTokens = Math.max(0, completionTokens);
        this.elapsedMs = Math.max(0L, elapsedMs);
    }

    public int totalTokens() {
        // Plain int addition: 300 prompt tokens plus 120 completion tokens gives 420.
        return promptTokens + completionTokens;
    }

    @Override
    public String toString() {
        return "TranslationResult{" +
                "pageId='" + pageId + '\'' +
                ", bubbles=" + bubbles.size() +
                ", suggestedTerms=" + suggestedTerms.size() +
                ", tokens=" + totalTokens() +
                ", elapsedMs=" + elapsedMs +
                '}';
    }
}
