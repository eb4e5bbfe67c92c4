/*
 * Clear actions of the cache page. Kind 1 clears the translation cache at once; kind 2 asks before
 * deleting every history page, and its confirm button runs kind 3, which does it. The work runs as
 * a CacheTask on the io executor, which reports back through CacheUiRunnable.
 */
package app.settings;

import com.velvevex.App;
import com.velvevex.R;

import app.concurrent.AppExecutors;
import app.ui.DialogHelper;

public final class ClearAction implements Runnable {
    public final CachePage page;
    public final int kind;

    public ClearAction(CachePage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void run() {
        App app = App.instance;
        switch (kind) {
            case 1:
                if (app != null) {
                    AppExecutors.io.execute(new CacheTask(page, app, 1));
                }
                return;
            case 2:
                DialogHelper.confirm(page.ui, page.ui.context.getText(R.string.history_clear_all),
                        page.ui.context.getText(R.string.history_clear_all_confirm), R.string.delete,
                        new ClearAction(page, 3));
                return;
            default:
                // CacheTask's history branch needs the database, so nothing runs without one.
                if (app != null && app.database != null) {
                    AppExecutors.io.execute(new CacheTask(page, app, 2));
                }
                return;
        }
    }
}
