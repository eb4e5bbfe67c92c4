/*
 * Declares every read and write on the history and cache tables as SQL or insert annotations that
 * MangaDao_Impl carries out. Deleting a history page relies on the cascade to remove its bubbles,
 * and the cache prune and list methods order by lastAccessAt, which touchCache keeps current.
 */
package com.velvevex.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

/**
 * Room DAO for translation history (pages and their bubbles) and the persistent translation cache.
 * MangaDao_Impl is its generated-style implementation; all methods block the calling thread.
 */
@Dao
public interface MangaDao {
    /**
     * REPLACE overwrites a page that has the same pageId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertHistoryPage(@NonNull HistoryPageEntity page);

    /**
     * A bubble whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertHistoryBubbles(@NonNull List<HistoryBubbleEntity> bubbles);

    /**
     * Returns the number of bubbles removed, 0 when the page had none.
     */
    @Query("DELETE FROM history_bubbles WHERE pageId = :pageId")
    int deleteHistoryBubblesByPage(@NonNull String pageId);

    /**
     * An id with no row changes nothing and raises no error.
     */
    @Query("UPDATE history_bubbles SET translatedText = :translatedText WHERE id = :id")
    void updateHistoryBubbleTranslation(long id, @Nullable String translatedText);

    /**
     * Deletes of pages take their bubbles along (history_bubbles.pageId cascades on delete).
     */
    @Query("DELETE FROM history_pages WHERE pageId = :pageId")
    int deleteHistoryPage(@NonNull String pageId);

    /**
     * Every page of the work goes, and with it each of those pages' bubbles through the cascade.
     */
    @Query("DELETE FROM history_pages WHERE workId = :workId")
    int deleteHistoryByWork(long workId);

    @Query("DELETE FROM history_pages")
    int clearHistory();

    /**
     * Example: keep 50 with 80 pages deletes the 30 oldest by createdAt; keep 0 deletes all, and a
     * negative keep means no limit in SQLite, so nothing is deleted.
     */
    @Query("DELETE FROM history_pages WHERE pageId NOT IN (SELECT pageId FROM history_pages ORDER BY createdAt DESC LIMIT :keep)")
    int pruneHistoryKeepingLatest(int keep);

    @Query("DELETE FROM history_pages WHERE pageId = :pageId")
    int deleteHistoryPageById(String pageId);

    /**
     * Same key as phash, lang and model replaces the earlier translation.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertCache(@NonNull CacheEntity entry);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertCacheAll(@NonNull List<CacheEntity> entries);

    /**
     * Bumping lastAccessAt on each hit protects an entry from pruneCacheKeepingLatest; a missing
     * key changes nothing.
     */
    @Query("UPDATE translation_cache SET lastAccessAt = :lastAccessAt WHERE phash = :phash AND lang = :lang AND model = :model")
    void touchCache(long phash, @NonNull String lang, @NonNull String model, long lastAccessAt);

    @Query("DELETE FROM translation_cache WHERE phash = :phash AND lang = :lang AND model = :model")
    int deleteCacheEntry(long phash, @NonNull String lang, @NonNull String model);

    @Query("DELETE FROM translation_cache")
    int clearCache();

    /**
     * rowid stands in for the three-column key in the subquery; example: keep 500 with 600 entries
     * drops the 100 least recently accessed.
     */
    @Query("DELETE FROM translation_cache WHERE rowid NOT IN (SELECT rowid FROM translation_cache ORDER BY lastAccessAt DESC LIMIT :keep)")
    int pruneCacheKeepingLatest(int keep);

    /**
     * Null when no entry matches all three values.
     */
    @Nullable
    @Query("SELECT * FROM translation_cache WHERE phash = :phash AND lang = :lang AND model = :model LIMIT 1")
    CacheEntity findCacheExact(long phash, @NonNull String lang, @NonNull String model);

    /**
     * Stores a page and replaces its bubbles with the given list; the Impl runs this in one
     * transaction.
     */
    @Transaction
    default void saveHistoryPageWithBubbles(@NonNull HistoryPageEntity page, @NonNull List<HistoryBubbleEntity> bubbles) {
        // The page is written first so the new bubbles' pageId refers to a row that exists when
        // they are inserted.
        upsertHistoryPage(page);
        // Clears the old bubbles so the page ends with exactly the given list, not a mix of old
        // and new.
        deleteHistoryBubblesByPage(page.pageId);
        insertHistoryBubbles(bubbles);
    }

    @NonNull
    @Transaction
    @Query("SELECT * FROM history_pages ORDER BY createdAt DESC LIMIT :limit OFFSET :offset")
    List<HistoryPageWithBubbles> listHistoryPagesWithBubbles(int limit, int offset);

    @Nullable
    @Query("SELECT * FROM history_pages WHERE pageId = :pageId LIMIT 1")
    HistoryPageEntity getHistoryPage(@NonNull String pageId);

    @Nullable
    @Transaction
    @Query("SELECT * FROM history_pages WHERE pageId = :pageId LIMIT 1")
    HistoryPageWithBubbles getHistoryPageWithBubbles(@NonNull String pageId);

    @NonNull
    @Query("SELECT * FROM history_pages ORDER BY createdAt DESC LIMIT :limit OFFSET :offset")
    List<HistoryPageEntity> listHistoryPages(int limit, int offset);

    @Query("SELECT COUNT(*) FROM history_pages")
    int countHistoryPages();

    /**
     * id breaks ties between bubbles that share a bubbleIndex, keeping their order stable.
     */
    @NonNull
    @Query("SELECT * FROM history_bubbles WHERE pageId = :pageId ORDER BY bubbleIndex ASC, id ASC")
    List<HistoryBubbleEntity> listHistoryBubbles(@NonNull String pageId);

    @NonNull
    @Query("SELECT * FROM translation_cache ORDER BY lastAccessAt DESC LIMIT :limit")
    List<CacheEntity> listRecentCache(int limit);

    @NonNull
    @Query("SELECT * FROM translation_cache ORDER BY lastAccessAt DESC LIMIT :limit")
    List<CacheEntity> getRecentCacheEntries(int limit);

    @NonNull
    @Query("SELECT * FROM translation_cache WHERE lang = :lang AND model = :model ORDER BY lastAccessAt DESC LIMIT :limit")
    List<CacheEntity> listCacheByLangAndModel(@NonNull String lang, @NonNull String model, int limit);

    @Query("SELECT COUNT(*) FROM translation_cache")
    int countCacheEntries();

    @Query("SELECT COUNT(*) FROM translation_cache")
    int countCache();
}
