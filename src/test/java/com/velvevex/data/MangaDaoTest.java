/*
 * Exercises MangaDao against a file-backed Room database, covering history pages stored with their
 * bubbles and the translation cache. Each test deletes the database file before building, so rows
 * from earlier tests cannot leak in, and closes the handle afterwards. Within the history test the
 * steps depend on one another: save two pages, re-save one, delete it, then reopen the same file
 * and clear what remains.
 */
package com.velvevex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;

import com.velvevex.core.SourceLang;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Room round trips through MangaDao on the hand-written AppDatabase_Impl, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MangaDaoTest {
    private Context ctx;
    private AppDatabase db;

    @Before
    public void open() {
        ctx = RuntimeEnvironment.getApplication();
        // Deleting the named file matters because build opens a persistent database file rather
        // than an in-memory one.
        ctx.deleteDatabase(AppDatabase.DB_NAME);
        db = build();
    }

    @After
    public void close() {
        db.close();
    }

    private AppDatabase build() {
        // Without allowMainThreadQueries, Room rejects the direct DAO calls these tests make on
        // their own thread.
        return Room.databaseBuilder(ctx, AppDatabase.class, AppDatabase.DB_NAME).allowMainThreadQueries().build();
    }

    /**
     * Only id, createdAt and the bubble count vary; the title becomes "title " + id, which the
     * workTitle assertion checks.
     */
    private static HistoryPageEntity page(String id, long createdAt, int bubbles) {
        return new HistoryPageEntity(id, 0L, "title " + id, "pkg", SourceLang.AUTO, null, bubbles, 10, 5, 300L, createdAt);
    }

    private static HistoryBubbleEntity bubble(String pageId, int index, String text) {
        // Odd indexes give vertical bubbles and the translation is "tr " plus the text, so index 1
        // with "y" yields vertical true and "tr y", as asserted below.
        return new HistoryBubbleEntity(pageId, index, 1f, 2f, 30f, 40f, index % 2 == 1, text, "tr " + text, SourceLang.AUTO, 77L + index);
    }

    @Test
    public void historyPagesWithBubbles() {
        MangaDao dao = db.mangaDao();
        dao.saveHistoryPageWithBubbles(page("a", 1000L, 2), Arrays.asList(bubble("a", 0, "x"), bubble("a", 1, "y")));
        dao.saveHistoryPageWithBubbles(page("b", 2000L, 1), Arrays.asList(bubble("b", 0, "z")));

        List<HistoryPageWithBubbles> list = dao.listHistoryPagesWithBubbles(10, 0);
        assertEquals(2, list.size());
        // Page b, created at 2000 against a's 1000, is expected first.
        assertEquals("b", list.get(0).page.pageId);
        HistoryPageWithBubbles a = list.get(1);
        assertEquals("title a", a.page.workTitle);
        assertEquals(2, a.safeBubbles().size());
        List<HistoryBubbleEntity> stored = dao.listHistoryBubbles("a");
        assertEquals("y", stored.get(1).sourceText);
        assertEquals("tr y", stored.get(1).translatedText);
        assertTrue(stored.get(1).vertical);
        // The third of the four floats, 30f, is expected back as right.
        assertEquals(30f, stored.get(1).right, 0f);

        // Saving a page again replaces its bubbles instead of adding to them.
        dao.saveHistoryPageWithBubbles(page("a", 1000L, 1), Arrays.asList(bubble("a", 0, "w")));
        assertEquals(1, dao.listHistoryBubbles("a").size());

        // Deleting a page takes its bubbles along.
        assertEquals(1, dao.deleteHistoryPage("a"));
        assertEquals(0, dao.listHistoryBubbles("a").size());
        assertNull(dao.getHistoryPageWithBubbles("a"));
        assertEquals(1, dao.getHistoryPageWithBubbles("b").safeBubbles().size());

        // The file database opens again with the same schema.
        db.close();
        // Rebuilding on the same file checks that page b survived the close; clearHistory must
        // then remove b's bubbles too.
        db = build();
        dao = db.mangaDao();
        assertEquals(1, dao.countHistoryPages());
        dao.clearHistory();
        assertEquals(0, dao.countHistoryPages());
        assertEquals(0, dao.listHistoryBubbles("b").size());
    }

    @Test
    public void translationCache() {
        MangaDao dao = db.mangaDao();
        // Both upserts share the values findCacheExact looks up by, so the second overwrites the
        // first and the count below is 3, not 4.
        dao.upsertCache(new CacheEntity(1L, "zh", "m", "a", "old", 10L, 10L));
        dao.upsertCache(new CacheEntity(1L, "zh", "m", "a", "new", 10L, 10L));
        dao.upsertCacheAll(Arrays.asList(new CacheEntity(2L, "zh", "m", "b", "B", 20L, 100L),
                new CacheEntity(3L, "zh", "m", "c", "C", 30L, 200L)));
        assertEquals(3, dao.countCache());
        assertEquals("new", dao.findCacheExact(1L, "zh", "m").translatedText);
        // Changing only the third key value finds nothing.
        assertNull(dao.findCacheExact(1L, "zh", "other"));

        // 500 is larger than every timestamp given to entries 2 and 3, so entry 1 becomes the most
        // recently used.
        dao.touchCache(1L, "zh", "m", 500L);
        assertEquals(500L, dao.findCacheExact(1L, "zh", "m").lastAccessAt);
        assertEquals(1L, dao.getRecentCacheEntries(1).get(0).phash);

        // Pruning keeps the most recently used entries.
        assertEquals(1, dao.pruneCacheKeepingLatest(2));
        assertNull(dao.findCacheExact(2L, "zh", "m"));
        assertEquals(2, dao.countCacheEntries());
    }
}
