package com.velvevex.data;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.Collections;
import java.util.List;

/**
 * A history page together with its bubbles, as MangaDao_Impl loads them in one transaction.
 */
public class HistoryPageWithBubbles {
    @Embedded
    public HistoryPageEntity page;

    @Relation(parentColumn = "pageId", entityColumn = "pageId")
    public List<HistoryBubbleEntity> bubbles;

    public HistoryPageWithBubbles() {}

    /**
     * The bubbles, or an empty list when none were loaded.
     */
    public List<HistoryBubbleEntity> safeBubbles() {
        return bubbles == null ? Collections.emptyList() : bubbles;
    }
}
