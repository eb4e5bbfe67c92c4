/*
 * Stores and reads translation history and a translation cache in three SQLite tables through
 * Room: pages in history_pages, their bubbles in history_bubbles linked by pageId, and cached
 * translations in translation_cache, matched on phash, lang and model. Writes go through insertion
 * adapters or shared prepared statements that the constructor builds once; each write binds its
 * arguments, runs inside a transaction on the one RoomDatabase, and hands its statement back in a
 * finally block. Reads bind arguments to pooled queries and copy cursor rows column by column into
 * entity objects. The page-with-bubbles reads run a page query and a batched bubble query in one
 * transaction and join the two in memory by pageId.
 */
package com.velvevex.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import androidx.collection.ArrayMap;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Implements MangaDao by running fixed SQL against the database handed to the constructor. The
 * unchecked warning being suppressed comes from the generic cast inside rethrow.
 */
@SuppressWarnings("unchecked")
public final class MangaDao_Impl implements MangaDao {
  /**
   * The single database that every adapter, statement and query here goes through. Its begin and
   * end transaction calls nest, so a method running inside saveHistoryPageWithBubbles joins the
   * outer transaction instead of committing on its own.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole HistoryPageEntity as one row with INSERT OR REPLACE, so saving a page whose key
   * already exists overwrites the stored row instead of failing.
   */
  private final EntityInsertionAdapter<HistoryPageEntity> __insertionAdapterOfHistoryPageEntity;

  /**
   * Writes HistoryBubbleEntity rows, and turns an id of 0 into NULL on the way in.
   */
  private final EntityInsertionAdapter<HistoryBubbleEntity> __insertionAdapterOfHistoryBubbleEntity;

  /**
   * Upserts CacheEntity rows into translation_cache, replacing a row that clashes on a unique key.
   */
  private final EntityInsertionAdapter<CacheEntity> __insertionAdapterOfCacheEntity;

  /**
   * Each SharedSQLiteStatement below holds one compiled statement that is reused while it is free;
   * acquire and release must be paired, or the next caller gets a freshly compiled copy instead.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteHistoryBubblesByPage;

  private final SharedSQLiteStatement __preparedStmtOfUpdateHistoryBubbleTranslation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHistoryPage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHistoryByWork;

  private final SharedSQLiteStatement __preparedStmtOfClearHistory;

  /**
   * Keeps the newest pages by createdAt and deletes the rest; the number kept is bound at call
   * time.
   */
  private final SharedSQLiteStatement __preparedStmtOfPruneHistoryKeepingLatest;

  private final SharedSQLiteStatement __preparedStmtOfTouchCache;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCacheEntry;

  /**
   * Evicts translation_cache rows by rowid, so it works whatever the table's declared key columns
   * are.
   */
  private final SharedSQLiteStatement __preparedStmtOfPruneCacheKeepingLatest;

  private final SharedSQLiteStatement __preparedStmtOfClearCache;

  /**
   * Builds the three insertion adapters and ten statement holders up front and shares them across
   * calls. No SQL is compiled here; each holder compiles its query the first time it is acquired.
   */
  public MangaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryPageEntity = new EntityInsertionAdapter<HistoryPageEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Eleven placeholders in column order; bind below must fill positions 1 to 11 in this
        // exact order, so adding a column means changing this string and bind together. OR REPLACE
        // deletes a clashing row and inserts the new one rather than updating in place.
        return "INSERT OR REPLACE INTO `history_pages` (`pageId`,`workId`,`workTitle`,`packageName`,`sourceLang`,`thumbnailPath`,`bubbleCount`,`promptTokens`,`completionTokens`,`elapsedMs`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HistoryPageEntity entity) {
        // String fields that are null are bound as SQL NULL explicitly, because bindString does
        // not accept a null value.
        if (entity.pageId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.pageId);
        }
        statement.bindLong(2, entity.workId);
        if (entity.workTitle == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.workTitle);
        }
        if (entity.packageName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.packageName);
        }
        if (entity.sourceLang == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.sourceLang);
        }
        if (entity.thumbnailPath == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.thumbnailPath);
        }
        // The counters and timestamps are bound as integers with no null branch.
        statement.bindLong(7, entity.bubbleCount);
        statement.bindLong(8, entity.promptTokens);
        statement.bindLong(9, entity.completionTokens);
        statement.bindLong(10, entity.elapsedMs);
        statement.bindLong(11, entity.createdAt);
      }
    };
    this.__insertionAdapterOfHistoryBubbleEntity = new EntityInsertionAdapter<HistoryBubbleEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) sends NULL when the bound id is 0 and the value itself otherwise. With id 0
        // the column receives NULL; with id 42 the row is written with id 42, and OR REPLACE
        // replaces any row already clashing with it on a unique key.
        return "INSERT OR REPLACE INTO `history_bubbles` (`id`,`pageId`,`bubbleIndex`,`left`,`top`,`right`,`bottom`,`vertical`,`sourceText`,`translatedText`,`sourceLang`,`phash`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HistoryBubbleEntity entity) {
        // A fresh bubble with id 0 therefore does not collide with an earlier bubble that was also
        // created with id 0.
        statement.bindLong(1, entity.id);
        if (entity.pageId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.pageId);
        }
        statement.bindLong(3, entity.bubbleIndex);
        // Box edges go in as REAL doubles; listHistoryBubbles and the relation fetch read them
        // back with getFloat, so they return at float precision.
        statement.bindDouble(4, entity.left);
        statement.bindDouble(5, entity.top);
        statement.bindDouble(6, entity.right);
        statement.bindDouble(7, entity.bottom);
        // SQLite has no boolean type, so vertical is stored as 1 or 0 and read back as true for
        // any nonzero value.
        final int _tmp = entity.vertical ? 1 : 0;
        statement.bindLong(8, _tmp);
        if (entity.sourceText == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.sourceText);
        }
        if (entity.translatedText == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.translatedText);
        }
        if (entity.sourceLang == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.sourceLang);
        }
        // phash goes in as a 64-bit integer, the same form findCacheExact and touchCache compare
        // against.
        statement.bindLong(12, entity.phash);
      }
    };
    this.__insertionAdapterOfCacheEntity = new EntityInsertionAdapter<CacheEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Replacing a cache row writes every column from the entity, including createdAt and
        // lastAccessAt, so the caller's entity decides both timestamps.
        return "INSERT OR REPLACE INTO `translation_cache` (`phash`,`lang`,`model`,`sourceText`,`translatedText`,`createdAt`,`lastAccessAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CacheEntity entity) {
        statement.bindLong(1, entity.phash);
        if (entity.lang == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.lang);
        }
        if (entity.model == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.model);
        }
        if (entity.sourceText == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.sourceText);
        }
        if (entity.translatedText == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.translatedText);
        }
        // Timestamps are stored as raw longs; the prune and recent-list queries only compare and
        // sort them, so any monotonic unit works as long as it is used consistently.
        statement.bindLong(6, entity.createdAt);
        statement.bindLong(7, entity.lastAccessAt);
      }
    };
    this.__preparedStmtOfDeleteHistoryBubblesByPage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every bubble of one page; the page row itself stays.
        final String _query = "DELETE FROM history_bubbles WHERE pageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateHistoryBubbleTranslation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is the new text and placeholder 2 is the row id;
        // updateHistoryBubbleTranslation binds them in that order.
        final String _query = "UPDATE history_bubbles SET translatedText = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHistoryPage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM history_pages WHERE pageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHistoryByWork = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This statement names only history_pages; deleteHistoryBubblesByPage is the method here
        // that deletes bubble rows.
        final String _query = "DELETE FROM history_pages WHERE workId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearHistory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM history_pages";
        return _query;
      }
    };
    this.__preparedStmtOfPruneHistoryKeepingLatest = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery picks the pageIds of the newest keep pages and every other page is deleted.
        // With pages created at 10, 20, 30, 40 and 50 and keep = 3, pages 50, 40 and 30 survive
        // and 2 rows are deleted. keep = 0 makes the subquery empty and deletes all pages; a
        // negative keep means no limit in SQLite, so nothing is deleted. Ties on createdAt at the
        // cut leave the choice to SQLite.
        final String _query = "DELETE FROM history_pages WHERE pageId NOT IN (SELECT pageId FROM history_pages ORDER BY createdAt DESC LIMIT ?)";
        return _query;
      }
    };
    this.__preparedStmtOfTouchCache = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Updates only lastAccessAt for the row matching all three key parts; placeholder order is
        // timestamp, phash, lang, model.
        final String _query = "UPDATE translation_cache SET lastAccessAt = ? WHERE phash = ? AND lang = ? AND model = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCacheEntry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM translation_cache WHERE phash = ? AND lang = ? AND model = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPruneCacheKeepingLatest = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same rule as the history prune but ordered by lastAccessAt, which makes it a
        // least-recently-used eviction. With 5 entries last accessed at 1 to 5 and keep = 2,
        // entries 5 and 4 stay and 3 rows go.
        final String _query = "DELETE FROM translation_cache WHERE rowid NOT IN (SELECT rowid FROM translation_cache ORDER BY lastAccessAt DESC LIMIT ?)";
        return _query;
      }
    };
    this.__preparedStmtOfClearCache = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM translation_cache";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because every field mapped here is a string, a number or a boolean
   * converted inline, so no type converter class is needed.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void upsertHistoryPage(@NonNull final HistoryPageEntity page) {
    // Throws if the calling thread sits inside a suspending coroutine transaction, where a
    // blocking call like this one could deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the page and executes the cached insert once; a clash on the page's key replaces the
      // old row.
      __insertionAdapterOfHistoryPageEntity.insert(page);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; if insert threw, the write is
      // rolled back.
      __db.endTransaction();
    }
  }

  @Override
  public void insertHistoryBubbles(@NonNull final List<HistoryBubbleEntity> bubbles) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in under one transaction, so a failure partway through rolls back
      // every bubble in the list. An empty list commits a transaction that wrote nothing.
      __insertionAdapterOfHistoryBubbleEntity.insert(bubbles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteHistoryBubblesByPage(@NonNull final String pageId) {
    __db.assertNotSuspendingTransaction();
    // Acquire happens before the transaction starts and release happens in the outer finally, so
    // the statement goes back to its holder even when executing or committing throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistoryBubblesByPage.acquire();
    int _argIndex = 1;
    // The parameter is annotated NonNull, but a null still binds as NULL; pageId = NULL is never
    // true in SQL, so such a call deletes nothing and returns 0.
    if (pageId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, pageId);
    }
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows removed, which is what the caller
        // receives; 0 means the page had no bubbles.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing lets the next call reuse this compiled statement instead of compiling a new one.
      __preparedStmtOfDeleteHistoryBubblesByPage.release(_stmt);
    }
  }

  @Override
  public void updateHistoryBubbleTranslation(final long id,
      @Nullable final String translatedText) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateHistoryBubbleTranslation.acquire();
    int _argIndex = 1;
    // A null text clears the stored translation to NULL rather than being skipped.
    if (translatedText == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, translatedText);
    }
    // The id goes to placeholder 2 because the SQL puts the SET value before the WHERE clause.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The affected-row count is discarded, so an id that matches no row ends silently with
        // nothing changed.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateHistoryBubbleTranslation.release(_stmt);
    }
  }

  @Override
  public int deleteHistoryPage(@NonNull final String pageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistoryPage.acquire();
    int _argIndex = 1;
    if (pageId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, pageId);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteHistoryPage.release(_stmt);
    }
  }

  @Override
  public int deleteHistoryByWork(final long workId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistoryByWork.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, workId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteHistoryByWork.release(_stmt);
    }
  }

  @Override
  public int clearHistory() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearHistory.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearHistory.release(_stmt);
    }
  }

  @Override
  public int pruneHistoryKeepingLatest(final int keep) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPruneHistoryKeepingLatest.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, keep);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfPruneHistoryKeepingLatest.release(_stmt);
    }
  }

  @Override
  public int deleteHistoryPageById(final String pageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistoryPage.acquire();
    int _argIndex = 1;
    if (pageId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, pageId);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteHistoryPage.release(_stmt);
    }
  }

  @Override
  public void upsertCache(@NonNull final CacheEntity entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCacheEntity.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertCacheAll(@NonNull final List<CacheEntity> entries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCacheEntity.insert(entries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void touchCache(final long phash, @NonNull final String lang, @NonNull final String model,
      final long lastAccessAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfTouchCache.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, lastAccessAt);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, phash);
    _argIndex = 3;
    // Null lang or model would bind NULL and, since = NULL is never true, match no row.
    if (lang == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lang);
    }
    _argIndex = 4;
    if (model == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, model);
    }
    try {
      __db.beginTransaction();
      try {
        // No count is returned, so touching a missing entry is indistinguishable from touching an
        // existing one.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfTouchCache.release(_stmt);
    }
  }

  @Override
  public int deleteCacheEntry(final long phash, @NonNull final String lang,
      @NonNull final String model) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCacheEntry.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, phash);
    _argIndex = 2;
    if (lang == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lang);
    }
    _argIndex = 3;
    if (model == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, model);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteCacheEntry.release(_stmt);
    }
  }

  @Override
  public int clearCache() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearCache.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearCache.release(_stmt);
    }
  }

  @Override
  public int pruneCacheKeepingLatest(final int keep) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPruneCacheKeepingLatest.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, keep);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfPruneCacheKeepingLatest.release(_stmt);
    }
  }

  @Override
  @Nullable
  public CacheEntity findCacheExact(final long phash, @NonNull final String lang,
      @NonNull final String model) {
    // Looks up one cached translation by its full three-part key; LIMIT 1 stops after the first
    // match if several exist.
    final String _sql = "SELECT * FROM translation_cache WHERE phash = ? AND lang = ? AND model = ? LIMIT 1";
    final int _argCount = 3;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, phash);
    _argIndex = 2;
    if (lang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lang);
    }
    _argIndex = 3;
    if (model == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, model);
    }
    __db.assertNotSuspendingTransaction();
    // Passing false means the cursor is used as returned, since this method walks it only once.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // SELECT * leaves column order to the table, so each index is looked up by name; a missing
      // column throws instead of silently reading the wrong one.
      final int _cursorIndexOfPhash = CursorUtil.getColumnIndexOrThrow(_cursor, "phash");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfSourceText = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceText");
      final int _cursorIndexOfTranslatedText = CursorUtil.getColumnIndexOrThrow(_cursor, "translatedText");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLastAccessAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessAt");
      final CacheEntity _result;
      // moveToFirst fails on an empty result, and the method then returns null, which callers
      // treat as a cache miss.
      if (_cursor.moveToFirst()) {
        _result = new CacheEntity();
        _result.phash = _cursor.getLong(_cursorIndexOfPhash);
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _result.lang = null;
        } else {
          _result.lang = _cursor.getString(_cursorIndexOfLang);
        }
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _result.model = null;
        } else {
          _result.model = _cursor.getString(_cursorIndexOfModel);
        }
        if (_cursor.isNull(_cursorIndexOfSourceText)) {
          _result.sourceText = null;
        } else {
          _result.sourceText = _cursor.getString(_cursorIndexOfSourceText);
        }
        if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
          _result.translatedText = null;
        } else {
          _result.translatedText = _cursor.getString(_cursorIndexOfTranslatedText);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.lastAccessAt = _cursor.getLong(_cursorIndexOfLastAccessAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released back to its pool, on both the
      // normal and the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Wraps the interface's default method in one transaction, so whatever page and bubble writes it
   * makes commit together or roll back together; the nested transactions inside the upsert calls
   * join this one.
   */
  @Override
  public void saveHistoryPageWithBubbles(@NonNull final HistoryPageEntity page,
      @NonNull final List<HistoryBubbleEntity> bubbles) {
    __db.beginTransaction();
    try {
      // Calls MangaDao's own default body; the override exists only to add the surrounding
      // transaction.
      MangaDao.super.saveHistoryPageWithBubbles(page, bubbles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<HistoryPageWithBubbles> listHistoryPagesWithBubbles(final int limit,
      final int offset) {
    try {
      final String _sql = "SELECT * FROM history_pages ORDER BY createdAt DESC LIMIT ? OFFSET ?";
      final int _argCount = 2;
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
      int _argIndex = 1;
      // LIMIT then OFFSET: limit = 20 and offset = 40 returns the 41st to 60th newest pages.
      _statement.bindLong(_argIndex, limit);
      _argIndex = 2;
      _statement.bindLong(_argIndex, offset);
      __db.assertNotSuspendingTransaction();
      // The page query and the bubble query run in one transaction, so the bubbles fetched belong
      // to the same database state as the pages listed.
      __db.beginTransaction();
      try {
        // Passing true allows the library to copy a large cursor into memory, which keeps the
        // second pass over it valid after the bubble query has run.
        final Cursor _cursor = DBUtil.query(__db, _statement, true);
        try {
          final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pageId");
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
          final int _cursorIndexOfWorkTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "workTitle");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfSourceLang = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceLang");
          final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailPath");
          final int _cursorIndexOfBubbleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bubbleCount");
          final int _cursorIndexOfPromptTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "promptTokens");
          final int _cursorIndexOfCompletionTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "completionTokens");
          final int _cursorIndexOfElapsedMs = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMs");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Maps each distinct pageId to the list that will receive its bubbles; the relation
          // fetch fills these lists in place.
          final ArrayMap<String, ArrayList<HistoryBubbleEntity>> _collectionBubbles = new ArrayMap<String, ArrayList<HistoryBubbleEntity>>();
          // First pass only gathers keys; a null pageId gets no entry because no bubble can match
          // it.
          while (_cursor.moveToNext()) {
            final String _tmpKey;
            if (_cursor.isNull(_cursorIndexOfPageId)) {
              _tmpKey = null;
            } else {
              _tmpKey = _cursor.getString(_cursorIndexOfPageId);
            }
            if (_tmpKey != null && !_collectionBubbles.containsKey(_tmpKey)) {
              _collectionBubbles.put(_tmpKey, new ArrayList<HistoryBubbleEntity>());
            }
          }
          // Rewinds to before the first row so the second loop's moveToNext starts again at row 0.
          _cursor.moveToPosition(-1);
          // Fills every list in the map with one IN query, or several for more than 999 keys.
          __fetchRelationshiphistoryBubblesAscomVelvevexDataHistoryBubbleEntity(_collectionBubbles);
          // Presized from the row count, so adding the results never grows the backing array.
          final List<HistoryPageWithBubbles> _result = new ArrayList<HistoryPageWithBubbles>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HistoryPageEntity _item;
            final boolean _tmp;
            _tmp = _cursor.isNull(_cursorIndexOfPageId);
            // A page object is built unless every column is NULL, in which case the entry carries
            // a null page; a row with any non-null column still yields a page.
            if (_tmp && _cursor.isNull(_cursorIndexOfWorkId) && _cursor.isNull(_cursorIndexOfWorkTitle) && _cursor.isNull(_cursorIndexOfPackageName) && _cursor.isNull(_cursorIndexOfSourceLang) && _cursor.isNull(_cursorIndexOfThumbnailPath) && _cursor.isNull(_cursorIndexOfBubbleCount) && _cursor.isNull(_cursorIndexOfPromptTokens) && _cursor.isNull(_cursorIndexOfCompletionTokens) && _cursor.isNull(_cursorIndexOfElapsedMs) && _cursor.isNull(_cursorIndexOfCreatedAt)) {
              _item = null;
            } else {
              _item = new HistoryPageEntity();
              if (_cursor.isNull(_cursorIndexOfPageId)) {
                _item.pageId = null;
              } else {
                _item.pageId = _cursor.getString(_cursorIndexOfPageId);
              }
              _item.workId = _cursor.getLong(_cursorIndexOfWorkId);
              if (_cursor.isNull(_cursorIndexOfWorkTitle)) {
                _item.workTitle = null;
              } else {
                _item.workTitle = _cursor.getString(_cursorIndexOfWorkTitle);
              }
              if (_cursor.isNull(_cursorIndexOfPackageName)) {
                _item.packageName = null;
              } else {
                _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
              }
              if (_cursor.isNull(_cursorIndexOfSourceLang)) {
                _item.sourceLang = null;
              } else {
                _item.sourceLang = _cursor.getString(_cursorIndexOfSourceLang);
              }
              if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
                _item.thumbnailPath = null;
              } else {
                _item.thumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
              }
              _item.bubbleCount = _cursor.getInt(_cursorIndexOfBubbleCount);
              _item.promptTokens = _cursor.getInt(_cursorIndexOfPromptTokens);
              _item.completionTokens = _cursor.getInt(_cursorIndexOfCompletionTokens);
              _item.elapsedMs = _cursor.getLong(_cursorIndexOfElapsedMs);
              _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final ArrayList<HistoryBubbleEntity> _tmpBubblesCollection;
            final String _tmpKey_1;
            if (_cursor.isNull(_cursorIndexOfPageId)) {
              _tmpKey_1 = null;
            } else {
              _tmpKey_1 = _cursor.getString(_cursorIndexOfPageId);
            }
            // A row with a null pageId gets a new empty list, so bubbles is never null in that
            // case.
            if (_tmpKey_1 != null) {
              // The key was put into the map in the first pass, so this returns the filled list,
              // empty if the page has no bubbles.
              _tmpBubblesCollection = _collectionBubbles.getOrDefault(_tmpKey_1, null);
            } else {
              _tmpBubblesCollection = new ArrayList<HistoryBubbleEntity>();
            }
            final HistoryPageWithBubbles _item_1 = new HistoryPageWithBubbles();
            _item_1.page = _item;
            _item_1.bubbles = _tmpBubblesCollection;
            _result.add(_item_1);
          }
          // Marked successful only after every row is mapped; an exception while mapping rolls the
          // read transaction back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      } finally {
        __db.endTransaction();
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @Override
  @Nullable
  public HistoryPageEntity getHistoryPage(@NonNull final String pageId) {
    final String _sql = "SELECT * FROM history_pages WHERE pageId = ? LIMIT 1";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (pageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pageId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pageId");
      final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
      final int _cursorIndexOfWorkTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "workTitle");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfSourceLang = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceLang");
      final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailPath");
      final int _cursorIndexOfBubbleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bubbleCount");
      final int _cursorIndexOfPromptTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "promptTokens");
      final int _cursorIndexOfCompletionTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "completionTokens");
      final int _cursorIndexOfElapsedMs = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMs");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final HistoryPageEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new HistoryPageEntity();
        if (_cursor.isNull(_cursorIndexOfPageId)) {
          _result.pageId = null;
        } else {
          _result.pageId = _cursor.getString(_cursorIndexOfPageId);
        }
        _result.workId = _cursor.getLong(_cursorIndexOfWorkId);
        if (_cursor.isNull(_cursorIndexOfWorkTitle)) {
          _result.workTitle = null;
        } else {
          _result.workTitle = _cursor.getString(_cursorIndexOfWorkTitle);
        }
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _result.packageName = null;
        } else {
          _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        if (_cursor.isNull(_cursorIndexOfSourceLang)) {
          _result.sourceLang = null;
        } else {
          _result.sourceLang = _cursor.getString(_cursorIndexOfSourceLang);
        }
        if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
          _result.thumbnailPath = null;
        } else {
          _result.thumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
        }
        _result.bubbleCount = _cursor.getInt(_cursorIndexOfBubbleCount);
        _result.promptTokens = _cursor.getInt(_cursorIndexOfPromptTokens);
        _result.completionTokens = _cursor.getInt(_cursorIndexOfCompletionTokens);
        _result.elapsedMs = _cursor.getLong(_cursorIndexOfElapsedMs);
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public HistoryPageWithBubbles getHistoryPageWithBubbles(@NonNull final String pageId) {
    final String _sql = "SELECT * FROM history_pages WHERE pageId = ? LIMIT 1";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (pageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pageId);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true);
      try {
        final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pageId");
        final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
        final int _cursorIndexOfWorkTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "workTitle");
        final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
        final int _cursorIndexOfSourceLang = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceLang");
        final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailPath");
        final int _cursorIndexOfBubbleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bubbleCount");
        final int _cursorIndexOfPromptTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "promptTokens");
        final int _cursorIndexOfCompletionTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "completionTokens");
        final int _cursorIndexOfElapsedMs = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMs");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
        final ArrayMap<String, ArrayList<HistoryBubbleEntity>> _collectionBubbles = new ArrayMap<String, ArrayList<HistoryBubbleEntity>>();
        while (_cursor.moveToNext()) {
          final String _tmpKey;
          if (_cursor.isNull(_cursorIndexOfPageId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _cursor.getString(_cursorIndexOfPageId);
          }
          if (_tmpKey != null && !_collectionBubbles.containsKey(_tmpKey)) {
            _collectionBubbles.put(_tmpKey, new ArrayList<HistoryBubbleEntity>());
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshiphistoryBubblesAscomVelvevexDataHistoryBubbleEntity(_collectionBubbles);
        final HistoryPageWithBubbles _result;
        // LIMIT 1 yields at most one row, so only the first row is mapped into the result.
        if (_cursor.moveToFirst()) {
          final HistoryPageEntity _tmpPage;
          final boolean _tmp;
          _tmp = _cursor.isNull(_cursorIndexOfPageId);
          if (_tmp && _cursor.isNull(_cursorIndexOfWorkId) && _cursor.isNull(_cursorIndexOfWorkTitle) && _cursor.isNull(_cursorIndexOfPackageName) && _cursor.isNull(_cursorIndexOfSourceLang) && _cursor.isNull(_cursorIndexOfThumbnailPath) && _cursor.isNull(_cursorIndexOfBubbleCount) && _cursor.isNull(_cursorIndexOfPromptTokens) && _cursor.isNull(_cursorIndexOfCompletionTokens) && _cursor.isNull(_cursorIndexOfElapsedMs) && _cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmpPage = null;
          } else {
            _tmpPage = new HistoryPageEntity();
            if (_cursor.isNull(_cursorIndexOfPageId)) {
              _tmpPage.pageId = null;
            } else {
              _tmpPage.pageId = _cursor.getString(_cursorIndexOfPageId);
            }
            _tmpPage.workId = _cursor.getLong(_cursorIndexOfWorkId);
            if (_cursor.isNull(_cursorIndexOfWorkTitle)) {
              _tmpPage.workTitle = null;
            } else {
              _tmpPage.workTitle = _cursor.getString(_cursorIndexOfWorkTitle);
            }
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPage.packageName = null;
            } else {
              _tmpPage.packageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            if (_cursor.isNull(_cursorIndexOfSourceLang)) {
              _tmpPage.sourceLang = null;
            } else {
              _tmpPage.sourceLang = _cursor.getString(_cursorIndexOfSourceLang);
            }
            if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
              _tmpPage.thumbnailPath = null;
            } else {
              _tmpPage.thumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
            }
            _tmpPage.bubbleCount = _cursor.getInt(_cursorIndexOfBubbleCount);
            _tmpPage.promptTokens = _cursor.getInt(_cursorIndexOfPromptTokens);
            _tmpPage.completionTokens = _cursor.getInt(_cursorIndexOfCompletionTokens);
            _tmpPage.elapsedMs = _cursor.getLong(_cursorIndexOfElapsedMs);
            _tmpPage.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
          }
          final ArrayList<HistoryBubbleEntity> _tmpBubblesCollection;
          final String _tmpKey_1;
          if (_cursor.isNull(_cursorIndexOfPageId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _cursor.getString(_cursorIndexOfPageId);
          }
          if (_tmpKey_1 != null) {
            _tmpBubblesCollection = _collectionBubbles.getOrDefault(_tmpKey_1, null);
          } else {
            _tmpBubblesCollection = new ArrayList<HistoryBubbleEntity>();
          }
          _result = new HistoryPageWithBubbles();
          _result.page = _tmpPage;
          _result.bubbles = _tmpBubblesCollection;
        } else {
          // The transaction is still marked successful on a miss, since nothing was read that
          // needs undoing.
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<HistoryPageEntity> listHistoryPages(final int limit, final int offset) {
    final String _sql = "SELECT * FROM history_pages ORDER BY createdAt DESC LIMIT ? OFFSET ?";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pageId");
      final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
      final int _cursorIndexOfWorkTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "workTitle");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfSourceLang = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceLang");
      final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailPath");
      final int _cursorIndexOfBubbleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bubbleCount");
      final int _cursorIndexOfPromptTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "promptTokens");
      final int _cursorIndexOfCompletionTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "completionTokens");
      final int _cursorIndexOfElapsedMs = CursorUtil.getColumnIndexOrThrow(_cursor, "elapsedMs");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final List<HistoryPageEntity> _result = new ArrayList<HistoryPageEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryPageEntity _item;
        _item = new HistoryPageEntity();
        if (_cursor.isNull(_cursorIndexOfPageId)) {
          _item.pageId = null;
        } else {
          _item.pageId = _cursor.getString(_cursorIndexOfPageId);
        }
        _item.workId = _cursor.getLong(_cursorIndexOfWorkId);
        if (_cursor.isNull(_cursorIndexOfWorkTitle)) {
          _item.workTitle = null;
        } else {
          _item.workTitle = _cursor.getString(_cursorIndexOfWorkTitle);
        }
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _item.packageName = null;
        } else {
          _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        if (_cursor.isNull(_cursorIndexOfSourceLang)) {
          _item.sourceLang = null;
        } else {
          _item.sourceLang = _cursor.getString(_cursorIndexOfSourceLang);
        }
        if (_cursor.isNull(_cursorIndexOfThumbnailPath)) {
          _item.thumbnailPath = null;
        } else {
          _item.thumbnailPath = _cursor.getString(_cursorIndexOfThumbnailPath);
        }
        _item.bubbleCount = _cursor.getInt(_cursorIndexOfBubbleCount);
        _item.promptTokens = _cursor.getInt(_cursorIndexOfPromptTokens);
        _item.completionTokens = _cursor.getInt(_cursorIndexOfCompletionTokens);
        _item.elapsedMs = _cursor.getLong(_cursorIndexOfElapsedMs);
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countHistoryPages() {
    final String _sql = "SELECT COUNT(*) FROM history_pages";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Column 0 is the single COUNT(*) value.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<HistoryBubbleEntity> listHistoryBubbles(@NonNull final String pageId) {
    // Sorting by bubbleIndex and then id gives a fixed order even when two bubbles share an index,
    // the lower id first. The relation fetch has no ORDER BY, so its lists come in whatever order
    // SQLite returns.
    final String _sql = "SELECT * FROM history_bubbles WHERE pageId = ? ORDER BY bubbleIndex ASC, id ASC";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (pageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pageId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pageId");
      final int _cursorIndexOfBubbleIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bubbleIndex");
      final int _cursorIndexOfLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "left");
      final int _cursorIndexOfTop = CursorUtil.getColumnIndexOrThrow(_cursor, "top");
      final int _cursorIndexOfRight = CursorUtil.getColumnIndexOrThrow(_cursor, "right");
      final int _cursorIndexOfBottom = CursorUtil.getColumnIndexOrThrow(_cursor, "bottom");
      final int _cursorIndexOfVertical = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical");
      final int _cursorIndexOfSourceText = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceText");
      final int _cursorIndexOfTranslatedText = CursorUtil.getColumnIndexOrThrow(_cursor, "translatedText");
      final int _cursorIndexOfSourceLang = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceLang");
      final int _cursorIndexOfPhash = CursorUtil.getColumnIndexOrThrow(_cursor, "phash");
      final List<HistoryBubbleEntity> _result = new ArrayList<HistoryBubbleEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryBubbleEntity _item;
        _item = new HistoryBubbleEntity();
        // id is read back as the stored key, so the returned entity can be passed to
        // updateHistoryBubbleTranslation.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfPageId)) {
          _item.pageId = null;
        } else {
          _item.pageId = _cursor.getString(_cursorIndexOfPageId);
        }
        _item.bubbleIndex = _cursor.getInt(_cursorIndexOfBubbleIndex);
        // Coordinates were written as doubles and come back as floats.
        _item.left = _cursor.getFloat(_cursorIndexOfLeft);
        _item.top = _cursor.getFloat(_cursorIndexOfTop);
        _item.right = _cursor.getFloat(_cursorIndexOfRight);
        _item.bottom = _cursor.getFloat(_cursorIndexOfBottom);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfVertical);
        // Any nonzero stored value reads as true, matching the 1 or 0 written by the insert
        // adapter.
        _item.vertical = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfSourceText)) {
          _item.sourceText = null;
        } else {
          _item.sourceText = _cursor.getString(_cursorIndexOfSourceText);
        }
        if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
          _item.translatedText = null;
        } else {
          _item.translatedText = _cursor.getString(_cursorIndexOfTranslatedText);
        }
        if (_cursor.isNull(_cursorIndexOfSourceLang)) {
          _item.sourceLang = null;
        } else {
          _item.sourceLang = _cursor.getString(_cursorIndexOfSourceLang);
        }
        _item.phash = _cursor.getLong(_cursorIndexOfPhash);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<CacheEntity> listRecentCache(final int limit) {
    final String _sql = "SELECT * FROM translation_cache ORDER BY lastAccessAt DESC LIMIT ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhash = CursorUtil.getColumnIndexOrThrow(_cursor, "phash");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfSourceText = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceText");
      final int _cursorIndexOfTranslatedText = CursorUtil.getColumnIndexOrThrow(_cursor, "translatedText");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLastAccessAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessAt");
      final List<CacheEntity> _result = new ArrayList<CacheEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CacheEntity _item;
        _item = new CacheEntity();
        _item.phash = _cursor.getLong(_cursorIndexOfPhash);
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _item.lang = null;
        } else {
          _item.lang = _cursor.getString(_cursorIndexOfLang);
        }
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _item.model = null;
        } else {
          _item.model = _cursor.getString(_cursorIndexOfModel);
        }
        if (_cursor.isNull(_cursorIndexOfSourceText)) {
          _item.sourceText = null;
        } else {
          _item.sourceText = _cursor.getString(_cursorIndexOfSourceText);
        }
        if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
          _item.translatedText = null;
        } else {
          _item.translatedText = _cursor.getString(_cursorIndexOfTranslatedText);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.lastAccessAt = _cursor.getLong(_cursorIndexOfLastAccessAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<CacheEntity> getRecentCacheEntries(final int limit) {
    final String _sql = "SELECT * FROM translation_cache ORDER BY lastAccessAt DESC LIMIT ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhash = CursorUtil.getColumnIndexOrThrow(_cursor, "phash");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfSourceText = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceText");
      final int _cursorIndexOfTranslatedText = CursorUtil.getColumnIndexOrThrow(_cursor, "translatedText");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLastAccessAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessAt");
      final List<CacheEntity> _result = new ArrayList<CacheEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CacheEntity _item;
        _item = new CacheEntity();
        _item.phash = _cursor.getLong(_cursorIndexOfPhash);
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _item.lang = null;
        } else {
          _item.lang = _cursor.getString(_cursorIndexOfLang);
        }
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _item.model = null;
        } else {
          _item.model = _cursor.getString(_cursorIndexOfModel);
        }
        if (_cursor.isNull(_cursorIndexOfSourceText)) {
          _item.sourceText = null;
        } else {
          _item.sourceText = _cursor.getString(_cursorIndexOfSourceText);
        }
        if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
          _item.translatedText = null;
        } else {
          _item.translatedText = _cursor.getString(_cursorIndexOfTranslatedText);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.lastAccessAt = _cursor.getLong(_cursorIndexOfLastAccessAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<CacheEntity> listCacheByLangAndModel(@NonNull final String lang,
      @NonNull final String model, final int limit) {
    final String _sql = "SELECT * FROM translation_cache WHERE lang = ? AND model = ? ORDER BY lastAccessAt DESC LIMIT ?";
    final int _argCount = 3;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (lang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lang);
    }
    _argIndex = 2;
    if (model == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, model);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhash = CursorUtil.getColumnIndexOrThrow(_cursor, "phash");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfSourceText = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceText");
      final int _cursorIndexOfTranslatedText = CursorUtil.getColumnIndexOrThrow(_cursor, "translatedText");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfLastAccessAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessAt");
      final List<CacheEntity> _result = new ArrayList<CacheEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CacheEntity _item;
        _item = new CacheEntity();
        _item.phash = _cursor.getLong(_cursorIndexOfPhash);
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _item.lang = null;
        } else {
          _item.lang = _cursor.getString(_cursorIndexOfLang);
        }
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _item.model = null;
        } else {
          _item.model = _cursor.getString(_cursorIndexOfModel);
        }
        if (_cursor.isNull(_cursorIndexOfSourceText)) {
          _item.sourceText = null;
        } else {
          _item.sourceText = _cursor.getString(_cursorIndexOfSourceText);
        }
        if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
          _item.translatedText = null;
        } else {
          _item.translatedText = _cursor.getString(_cursorIndexOfTranslatedText);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.lastAccessAt = _cursor.getLong(_cursorIndexOfLastAccessAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countCacheEntries() {
    final String _sql = "SELECT COUNT(*) FROM translation_cache";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countCache() {
    final String _sql = "SELECT COUNT(*) FROM translation_cache";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fills each list in the map with the bubbles whose pageId equals that list's key, using IN
   * queries; keys with no bubbles keep an empty list.
   */
  private void __fetchRelationshiphistoryBubblesAscomVelvevexDataHistoryBubbleEntity(
      @NonNull final ArrayMap<String, ArrayList<HistoryBubbleEntity>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // With no keys there is nothing to match, and an empty IN list would be invalid SQL, so it
    // returns early.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are fetched in chunks of 999 keys.
    if (_map.size() > 999) {
      // Splits large key sets so no single query binds more than 999 parameters, the classic
      // SQLite default limit on host parameters. With 2500 keys it runs three queries: 999, 999
      // and 502 keys.
      final ArrayMap<String, ArrayList<HistoryBubbleEntity>> _tmpInnerMap = new ArrayMap<String, ArrayList<HistoryBubbleEntity>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The inner map holds the same list objects as the outer map, so filling a chunk fills the
        // caller's lists directly.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is fetched recursively, taking the small-set path below, and then cleared
        // for the next 999 keys.
        if (_tmpIndex == 999) {
          __fetchRelationshiphistoryBubblesAscomVelvevexDataHistoryBubbleEntity(_tmpInnerMap);
          _tmpInnerMap.clear();
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial chunk; when the key count is an exact multiple of 999 this is
      // skipped because the count was reset to 0.
      if (_tmpIndex > 0) {
        __fetchRelationshiphistoryBubblesAscomVelvevexDataHistoryBubbleEntity(_tmpInnerMap);
      }
      return;
    }
    // Builds one ? per key, comma-separated: three keys give IN (?,?,?).
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT `id`,`pageId`,`bubbleIndex`,`left`,`top`,`right`,`bottom`,`vertical`,`sourceText`,`translatedText`,`sourceLang`,`phash` FROM `history_bubbles` WHERE `pageId` IN (");
    final int _inputSize = __mapKeySet.size();
    for (int _i = 0; _i < _inputSize; _i++) {
      _stringBuilder.append("?");
      if (_i < _inputSize - 1) {
        _stringBuilder.append(",");
      }
    }
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The parameter count equals the key count, matching the placeholders just written.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set iteration order, which fills the placeholders one to one; the
    // order does not matter for an IN test.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false);
    try {
      // If the result has no pageId column, rows could not be matched to keys, so the lists are
      // left as they are.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "pageId");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Fixed indices are used because the SELECT names its twelve columns explicitly in this
      // order, unlike the SELECT * queries that look columns up by name.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfPageId = 1;
      final int _cursorIndexOfBubbleIndex = 2;
      final int _cursorIndexOfLeft = 3;
      final int _cursorIndexOfTop = 4;
      final int _cursorIndexOfRight = 5;
      final int _cursorIndexOfBottom = 6;
      final int _cursorIndexOfVertical = 7;
      final int _cursorIndexOfSourceText = 8;
      final int _cursorIndexOfTranslatedText = 9;
      final int _cursorIndexOfSourceLang = 10;
      final int _cursorIndexOfPhash = 11;
      // Each bubble row is appended to its page's list as it is read; rows with a null pageId are
      // skipped.
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        if (_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_itemKeyIndex);
        }
        if (_tmpKey != null) {
          // A key missing from the map would skip the row; with keys bound from this same map
          // every returned row should find its list.
          final ArrayList<HistoryBubbleEntity> _tmpRelation = _map.getOrDefault(_tmpKey, null);
          if (_tmpRelation != null) {
            final HistoryBubbleEntity _item_1;
            _item_1 = new HistoryBubbleEntity();
            _item_1.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfPageId)) {
              _item_1.pageId = null;
            } else {
              _item_1.pageId = _cursor.getString(_cursorIndexOfPageId);
            }
            _item_1.bubbleIndex = _cursor.getInt(_cursorIndexOfBubbleIndex);
            _item_1.left = _cursor.getFloat(_cursorIndexOfLeft);
            _item_1.top = _cursor.getFloat(_cursorIndexOfTop);
            _item_1.right = _cursor.getFloat(_cursorIndexOfRight);
            _item_1.bottom = _cursor.getFloat(_cursorIndexOfBottom);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVertical);
            _item_1.vertical = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfSourceText)) {
              _item_1.sourceText = null;
            } else {
              _item_1.sourceText = _cursor.getString(_cursorIndexOfSourceText);
            }
            if (_cursor.isNull(_cursorIndexOfTranslatedText)) {
              _item_1.translatedText = null;
            } else {
              _item_1.translatedText = _cursor.getString(_cursorIndexOfTranslatedText);
            }
            if (_cursor.isNull(_cursorIndexOfSourceLang)) {
              _item_1.sourceLang = null;
            } else {
              _item_1.sourceLang = _cursor.getString(_cursorIndexOfSourceLang);
            }
            _item_1.phash = _cursor.getLong(_cursorIndexOfPhash);
            // The bubble is added to the shared list object, so the caller sees it through its own
            // map.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Throws p unchanged; the generic T lets a checked exception pass without being declared or
   * wrapped. The RuntimeException return type is never produced, and exists so a caller can write
   * throw rethrow(x) and the compiler sees that path end.
   */
  @NonNull
  private static <T extends Throwable> RuntimeException rethrow(@NonNull final Throwable p) throws T {
    // At the throw rethrow(...) call site T is inferred as RuntimeException, so the cast is
    // unchecked and the original throwable type is kept at run time.
    throw (T) p;
  }
}
