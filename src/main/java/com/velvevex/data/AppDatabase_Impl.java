/*
 * Builds and opens the SQLite schema behind AppDatabase, checks an existing file against that
 * schema, and hands out the single MangaDao. On open, RoomOpenHelper creates the tables on a fresh
 * file or validates them with onValidateSchema against an existing one, then onOpen binds the
 * connection and starts invalidation tracking. The identity hash written into room_master_table
 * must equal the two strings passed to RoomOpenHelper, or Room rejects the file. The DAO and
 * clearAllTables both work through the helper returned by createOpenHelper.
 */
package com.velvevex.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation in the generated style (written by hand, no annotation processor):
 * schema version 1 with history_pages, history_bubbles and translation_cache. Bubbles reference
 * their page with ON DELETE CASCADE, so every delete of pages also removes their bubbles; foreign
 * keys are switched on each time the database opens.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so a thread taking the unlocked fast path in mangaDao() sees a fully built
  // MangaDao_Impl, not a half-published one.
  private volatile MangaDao _mangaDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 given to the Delegate is the schema version and has to match version = 1 on the
    // @Database annotation of AppDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // pageId is a caller-supplied TEXT key, so saving a page with an existing pageId hits this
        // primary key, and MangaDao's REPLACE inserts resolve that conflict.
        db.execSQL("CREATE TABLE IF NOT EXISTS `history_pages` (`pageId` TEXT NOT NULL, `workId` INTEGER NOT NULL, `workTitle` TEXT, `packageName` TEXT, `sourceLang` TEXT, `thumbnailPath` TEXT, `bubbleCount` INTEGER NOT NULL, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `elapsedMs` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`pageId`))");
        // pageId is nullable here; SQLite does not check a foreign key whose value is NULL, so a
        // bubble with no pageId belongs to no page and is never removed by the cascade.
        db.execSQL("CREATE TABLE IF NOT EXISTS `history_bubbles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pageId` TEXT, `bubbleIndex` INTEGER NOT NULL, `left` REAL NOT NULL, `top` REAL NOT NULL, `right` REAL NOT NULL, `bottom` REAL NOT NULL, `vertical` INTEGER NOT NULL, `sourceText` TEXT, `translatedText` TEXT, `sourceLang` TEXT, `phash` INTEGER NOT NULL, FOREIGN KEY(`pageId`) REFERENCES `history_pages`(`pageId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Lets the cascade from history_pages and the pageId lookups in MangaDao find a page's
        // bubbles without scanning the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_history_bubbles_pageId` ON `history_bubbles` (`pageId`)");
        // The three-column key keeps one cached translation per text hash, language and model; the
        // same phash stored for a second model is a separate row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `translation_cache` (`phash` INTEGER NOT NULL, `lang` TEXT NOT NULL, `model` TEXT NOT NULL, `sourceText` TEXT, `translatedText` TEXT, `createdAt` INTEGER NOT NULL, `lastAccessAt` INTEGER NOT NULL, PRIMARY KEY(`phash`, `lang`, `model`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed row id 42 holds the identity hash that Room reads back on each open to confirm the
        // file was made by this schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9dbb37aea3e84a2c8b2318367723c340')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Child table goes first, so by the time history_pages is dropped no bubble rows remain to
        // cascade into.
        db.execSQL("DROP TABLE IF EXISTS `history_bubbles`");
        db.execSQL("DROP TABLE IF EXISTS `history_pages`");
        db.execSQL("DROP TABLE IF EXISTS `translation_cache`");
        // Copied to a local and null-checked because no callbacks may have been registered on the
        // builder.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Listeners hear of the destructive migration only after all three tables are gone.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables, so listeners see the empty tables already in place.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Set before the tracker starts because the tracker works on this connection.
        mDatabase = db;
        // The cascade from history_pages to history_bubbles only runs with foreign keys on.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Installs the tracking Room uses to tell observers which of the three tables a write
        // touched; queries before this would go unnoticed.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Runs before any migration; this schema has no FTS tables, so no sync triggers of its own
        // exist to remove.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // No work is needed after a migration in this schema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Rebuilds the expected shape of each table and compares it with what TableInfo.read finds
      // in the file; the first table that differs returns a failure carrying both descriptions,
      // and later tables are not checked.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Column arguments are name, type, not-null and primary-key position; pageId with true and
        // 1 means NOT NULL and first key column, while 0 means not part of the key.
        final HashMap<String, TableInfo.Column> _columnsHistoryPages = new HashMap<String, TableInfo.Column>(11);
        _columnsHistoryPages.put("pageId", new TableInfo.Column("pageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("workId", new TableInfo.Column("workId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("workTitle", new TableInfo.Column("workTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("sourceLang", new TableInfo.Column("sourceLang", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("thumbnailPath", new TableInfo.Column("thumbnailPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("bubbleCount", new TableInfo.Column("bubbleCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("promptTokens", new TableInfo.Column("promptTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("completionTokens", new TableInfo.Column("completionTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("elapsedMs", new TableInfo.Column("elapsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryPages.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Pages have no foreign keys or indices of their own, so both sets are empty and must stay
        // empty to match the file.
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryPages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryPages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistoryPages = new TableInfo("history_pages", _columnsHistoryPages, _foreignKeysHistoryPages, _indicesHistoryPages);
        final TableInfo _existingHistoryPages = TableInfo.read(db, "history_pages");
        if (!_infoHistoryPages.equals(_existingHistoryPages)) {
          return new RoomOpenHelper.ValidationResult(false, "history_pages(com.velvevex.data.HistoryPageEntity).\n"
                  + " Expected:\n" + _infoHistoryPages + "\n"
                  + " Found:\n" + _existingHistoryPages);
        }
        final HashMap<String, TableInfo.Column> _columnsHistoryBubbles = new HashMap<String, TableInfo.Column>(12);
        _columnsHistoryBubbles.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Not-null false mirrors the nullable pageId column in the CREATE statement; changing one
        // without the other fails validation.
        _columnsHistoryBubbles.put("pageId", new TableInfo.Column("pageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("bubbleIndex", new TableInfo.Column("bubbleIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("left", new TableInfo.Column("left", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("top", new TableInfo.Column("top", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("right", new TableInfo.Column("right", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("bottom", new TableInfo.Column("bottom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("vertical", new TableInfo.Column("vertical", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("sourceText", new TableInfo.Column("sourceText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("translatedText", new TableInfo.Column("translatedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("sourceLang", new TableInfo.Column("sourceLang", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryBubbles.put("phash", new TableInfo.Column("phash", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryBubbles = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the parent table, the ON DELETE action, the ON UPDATE action, then child
        // and parent columns; they must agree with the foreign key clause in createAllTables.
        _foreignKeysHistoryBubbles.add(new TableInfo.ForeignKey("history_pages", "CASCADE", "NO ACTION", Arrays.asList("pageId"), Arrays.asList("pageId")));
        final HashSet<TableInfo.Index> _indicesHistoryBubbles = new HashSet<TableInfo.Index>(1);
        // false marks the index as not unique, so several bubbles may share a pageId.
        _indicesHistoryBubbles.add(new TableInfo.Index("index_history_bubbles_pageId", false, Arrays.asList("pageId"), Arrays.asList("ASC")));
        final TableInfo _infoHistoryBubbles = new TableInfo("history_bubbles", _columnsHistoryBubbles, _foreignKeysHistoryBubbles, _indicesHistoryBubbles);
        final TableInfo _existingHistoryBubbles = TableInfo.read(db, "history_bubbles");
        if (!_infoHistoryBubbles.equals(_existingHistoryBubbles)) {
          return new RoomOpenHelper.ValidationResult(false, "history_bubbles(com.velvevex.data.HistoryBubbleEntity).\n"
                  + " Expected:\n" + _infoHistoryBubbles + "\n"
                  + " Found:\n" + _existingHistoryBubbles);
        }
        final HashMap<String, TableInfo.Column> _columnsTranslationCache = new HashMap<String, TableInfo.Column>(7);
        // Key positions 1, 2 and 3 give the order phash, lang, model used in PRIMARY KEY(...).
        _columnsTranslationCache.put("phash", new TableInfo.Column("phash", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslationCache.put("lang", new TableInfo.Column("lang", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslationCache.put("model", new TableInfo.Column("model", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslationCache.put("sourceText", new TableInfo.Column("sourceText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslationCache.put("translatedText", new TableInfo.Column("translatedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslationCache.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslationCache.put("lastAccessAt", new TableInfo.Column("lastAccessAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTranslationCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTranslationCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTranslationCache = new TableInfo("translation_cache", _columnsTranslationCache, _foreignKeysTranslationCache, _indicesTranslationCache);
        final TableInfo _existingTranslationCache = TableInfo.read(db, "translation_cache");
        if (!_infoTranslationCache.equals(_existingTranslationCache)) {
          return new RoomOpenHelper.ValidationResult(false, "translation_cache(com.velvevex.data.CacheEntity).\n"
                  + " Expected:\n" + _infoTranslationCache + "\n"
                  + " Found:\n" + _existingTranslationCache);
        }
        // Reached only when all three tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9dbb37aea3e84a2c8b2318367723c340", "9dbb37aea3e84a2c8b2318367723c340");
    // The file name comes from the DatabaseConfiguration, which Room.databaseBuilder filled with
    // AppDatabase.DB_NAME.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory chosen on the builder makes the helper; Room then opens the file through it,
    // which drives the callback above.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so the tracker watches only the three named tables
    // directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "history_pages", "history_bubbles", "translation_cache");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, because the
    // deletes, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together or, if one throws, roll back together in endTransaction.
      super.beginTransaction();
      // Deferred so the order of the deletes below does not trip the foreign key.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Deleting pages first would cascade to their bubbles; the next line then clears any bubbles
      // the cascade missed, such as those with a null pageId.
      _db.execSQL("DELETE FROM `history_pages`");
      _db.execSQL("DELETE FROM `history_bubbles`");
      _db.execSQL("DELETE FROM `translation_cache`");
      super.setTransactionSuccessful();
    } finally {
      // In finally so the transaction is always closed, committing only if
      // setTransactionSuccessful was reached.
      super.endTransaction();
      // A full WAL checkpoint writes the deletions back into the main file so VACUUM can shrink
      // it; the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Room checks that every converter MangaDao_Impl asks for was supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MangaDao.class, MangaDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because version 1 has no auto-migrations.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist for a single schema version, so Room receives an empty list.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Created on first use and kept; the double check lets concurrent first calls share one DAO.
   */
  @Override
  public MangaDao mangaDao() {
    // Fast path without locking once the DAO exists.
    if (_mangaDao != null) {
      return _mangaDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, because a second thread may have created the DAO while
        // this one waited.
        if(_mangaDao == null) {
          _mangaDao = new MangaDao_Impl(this);
        }
        return _mangaDao;
      }
    }
  }
}
