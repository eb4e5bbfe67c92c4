/*
 * Tests SecureStorage, the translation cache keyed by hash, source language and model, on a Room
 * database that is emptied before each test. A batch lookup splits keys into hits and misses. A
 * second instance on the same DAO finds rows written by the first, and remove clears both memory
 * and the table. With the persistent switch off, a new instance keeps its puts in memory only and
 * does not read earlier rows.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.room.Room;

import com.velvevex.core.SourceLang;
import com.velvevex.data.AppDatabase;
import com.velvevex.data.AppSettings;

import java.util.Arrays;
import java.util.function.ToLongFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The translation cache: memory first, then the Room table while the persistent cache is on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecureStorageTest {
    private AppDatabase db;
    private AppSettings settings;
    /**
     * The lookup keys are already Long hashes, so the hash function only unboxes each one.
     */
    private final ToLongFunction<Object> phash = o -> (Long) o;

    @Before
    public void open() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Deleting the database file first gives each test an empty table, and
        // allowMainThreadQueries lets DAO calls run on the test thread.
        ctx.deleteDatabase(AppDatabase.DB_NAME);
        db = Room.databaseBuilder(ctx, AppDatabase.class, AppDatabase.DB_NAME).allowMainThreadQueries().build();
        settings = new AppSettings(ctx);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void hitsByHashLanguageAndModelSurviveARestartOnlyWhenPersistent() {
        SecureStorage cache = new SecureStorage(db.mangaDao(), settings);
        cache.put(11L, SourceLang.JA, "deepseek-chat", "こんにちは", "你好");
        // Of the two keys, 11 was put and hits, while 12 was never put and comes back as a miss.
        SecureStorage.TranslationBatch batch = cache.lookup(Arrays.asList(11L, 12L), phash, SourceLang.JA, "deepseek-chat");
        assertEquals(1, batch.hits.size());
        assertEquals(Arrays.asList(12L), batch.misses);
        SecureStorage.CacheHit hit = (SecureStorage.CacheHit) batch.hits.get(0);
        assertEquals(11L, hit.key);
        assertEquals("你好", hit.entry.translatedText);
        // Another model or language is another key.
        assertNull(cache.get(11L, SourceLang.JA, "other-model"));
        assertNull(cache.get(11L, SourceLang.KO, "deepseek-chat"));

        // A new instance (next service start) finds the row in the table.
        assertEquals("你好", new SecureStorage(db.mangaDao(), settings).get(11L, SourceLang.JA, "deepseek-chat").translatedText);

        // The cache page's per-entry delete drops it from memory and table.
        cache.remove(11L, SourceLang.JA.code, "deepseek-chat");
        assertNull(cache.get(11L, SourceLang.JA, "deepseek-chat"));
        assertNull(db.mangaDao().findCacheExact(11L, SourceLang.JA.code, "deepseek-chat"));
        // The entry is put back while persistence is still on, so its row is in the table when the
        // memory-only instance is checked.
        cache.put(11L, SourceLang.JA, "deepseek-chat", "こんにちは", "你好");

        // With the persistent cache off nothing reaches the table.
        settings.setPersistentCacheEnabled(false);
        SecureStorage memoryOnly = new SecureStorage(db.mangaDao(), settings);
        memoryOnly.put(21L, SourceLang.JA, "deepseek-chat", "a", "b");
        assertEquals("b", memoryOnly.get(21L, SourceLang.JA, "deepseek-chat").translatedText);
        assertNull(db.mangaDao().findCacheExact(21L, SourceLang.JA.code, "deepseek-chat"));
        // Key 11 does have a table row, yet the memory-only instance returns null, so it does not
        // read the table either.
        assertNull(memoryOnly.get(11L, SourceLang.JA, "deepseek-chat"));
    }
}
