/*
 * Runs cache and history work off the main thread for CachePage and posts the outcome back with
 * AppExecutors.runOnMain. Task 0 reads the setting flags, the entry and page counts and the list
 * from getRecentCacheEntries(20), and hands them to CacheListUpdater. Task 1 clears the cache, and
 * any other id deletes history thumbnails and history rows. Each branch ends by queueing a UI
 * runnable for the same CachePage.
 */
package app.settings;

import com.velvevex.App;
import com.velvevex.data.AppSettings;
import com.velvevex.data.CacheEntity;
import com.velvevex.data.MangaDao;

import app.concurrent.AppExecutors;
import app.history.HistoryLoader;

import storage.SecureStorage;

import java.util.Collections;
import java.util.List;

public final class CacheTask implements Runnable {
    public final int taskId;
    public final CachePage owner;
    public final App app;

    public CacheTask(CachePage owner, App app, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
        this.app = app;
    }

    @Override
    public final void run() {
        int id = this.taskId;
        int historyPages = 0;
        switch (id) {
            case 0: {
                CachePage owner = this.owner;
                App app = this.app;
                AppSettings settings = app.settings;
                MangaDao dao = app.database != null ? app.database.mangaDao() : null;
                // With no settings object, both flags count as on.
                boolean enabled = settings == null || settings.isPersistentCacheEnabled();
                boolean history = settings == null || settings.isSaveHistory();
                List<CacheEntity> recent = Collections.emptyList();
                int cacheEntries = 0;
                // Without a database the page receives zero counts and an empty list.
                if (dao != null) {
                    // a failing query keeps the values read so far
                    try {
                        cacheEntries = dao.countCacheEntries();
                        try {
                            // A throw here or in the next query keeps cacheEntries; a failure in
                            // getRecentCacheEntries still posts both counts with an empty list.
                            historyPages = dao.countHistoryPages();
                            List<CacheEntity> cached = dao.getRecentCacheEntries(20);
                            // A null result leaves the empty list in place, so CacheListUpdater
                            // never receives null.
                            if (cached != null) {
                                recent = cached;
                            }
                        } catch (RuntimeException busy) {
                        }
                    } catch (RuntimeException busy) {
                    }
                }
                AppExecutors.runOnMain(new CacheListUpdater(owner, enabled, history, historyPages, cacheEntries, recent));
                return;
            }
            case 1: {
                CachePage owner = this.owner;
                App app = this.app;
                if (app.secureStorage != null) {
                    SecureStorage storage = app.secureStorage;
                    // The memory cache and the backend table are cleared under the storage lock,
                    // so code that synchronizes on the same SecureStorage sees both cleared
                    // together.
                    synchronized (storage) {
                        storage.memoryCache.clear();
                        SecureStorage.CacheBackend backend = storage.backend;
                        if (backend != null) {
                            ((SecureStorage.DaoCacheBackend) backend).dao.clearCache();
                        }
                    }
                } else if (app.database != null) {
                    (app.database.mangaDao()).clearCache();
                }
                AppExecutors.runOnMain(new CacheUiRunnable(owner, 6));
                return;
            }
            default: {
                CachePage owner = this.owner;
                App app = this.app;
                MangaDao dao = (app.database).mangaDao();
                // Thumbnails are removed through the dao before clearHistory deletes the history
                // rows.
                HistoryLoader.deleteThumbnails(dao);
                dao.clearHistory();
                AppExecutors.runOnMain(new CacheUiRunnable(owner, 5));
                return;
            }
        }
    }
}
