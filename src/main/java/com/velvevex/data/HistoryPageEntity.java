/*
 * Mutable record of one translated page in history. It holds work and app identity, language code,
 * an optional thumbnail path, bubble count, token usage, elapsed time and creation time.
 */
package com.velvevex.data;

import com.velvevex.core.SourceLang;

public class HistoryPageEntity {
    public String pageId = "";

    public long workId;
    public String workTitle = "";
    public String packageName = "";
    public String sourceLang = SourceLang.AUTO.code;
    /**
     * Unlike the string fields, it has no default, so it stays null when no thumbnail is set.
     */
    public String thumbnailPath;
    public int bubbleCount;
    public int promptTokens;
    public int completionTokens;
    public long elapsedMs;
    public long createdAt;

    public HistoryPageEntity() {}

    /**
     * Clamps the bubble count, both token counts and elapsed time to zero or more; for example,
     * promptTokens -3 becomes 0. sourceLang must be non-null because its code is read, and
     * createdAt is stored as given.
     */
    public HistoryPageEntity(String pageId, long workId, String workTitle, String packageName,
                             SourceLang sourceLang, String thumbnailPath, int bubbleCount,
                             int promptTokens, int completionTokens, long elapsedMs, long createdAt) {
        this.pageId = pageId;
        this.workId = workId;
        this.workTitle = workTitle;
        this.packageName = packageName;
        this.sourceLang = sourceLang.code;
        this.thumbnailPath = thumbnailPath;
        this.bubbleCount = Math.max(0, bubbleCount);
        this.promptTokens = Math.max(0, promptTokens);
        this.completionTokens = Math.max(0, completionTokens);
        this.elapsedMs = Math.max(0, elapsedMs);
        this.createdAt = createdAt;
    }
}
