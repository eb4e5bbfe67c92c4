/*
 * Delete button of one recent entry on the cache page. Kind 0 (the tap) hands kind 1 to the io
 * executor, which deletes the entry from the persistent cache (and from the translation cache's
 * memory copy) and posts kind 2, which reloads the page. Not encoding.FieldSpec.
 */
package app.settings;

import com.velvevex.App;
import com.velvevex.data.CacheEntity;

import app.concurrent.AppExecutors;
import storage.SecureStorage;

public final class FieldSpec implements Runnable {
    public final CachePage page;
    public final CacheEntity entity;
    public final int kind;

    public FieldSpec(CachePage page, CacheEntity entity, int kind) {
        this.page = page;
        this.entity = entity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AppExecutors.io.execute(new FieldSpec(page, entity, 1));
                return;
            case 1: {
                App app = App.instance;
                if (app == null) {
                    return;
                }
                SecureStorage storage = app.secureStorage;
                if (storage != null) {
                    storage.remove(entity.phash, entity.lang, entity.model);
                } else if (app.database != null) {
                    app.database.mangaDao().deleteCacheEntry(entity.phash, entity.lang, entity.model);
                }
                AppExecutors.runOnMain(new FieldSpec(page, entity, 2));
                return;
            }
            default:
                if (page.active) {
                    page.refresh();
                }
                return;
        }
    }
}
