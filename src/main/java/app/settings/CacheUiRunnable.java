/*
 * Main-thread end of a cache page clear: kind 6 after the translation cache was cleared, kind 5
 * after the history was cleared. Shows the result and reloads the page's counts, unless the page
 * was left meanwhile.
 */
package app.settings;

import app.ui.MotionUtils;

public final class CacheUiRunnable implements Runnable {
    public final CachePage page;
    public final int kind;

    public CacheUiRunnable(CachePage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!page.active) {
            return;
        }
        MotionUtils.hapticClick(page.root);
        page.host.showMessage(kind == 6 ? "\u7ffb\u8bd1\u7f13\u5b58\u5df2\u6e05\u9664" : "\u7ffb\u8bd1\u8bb0\u5f55\u5df2\u6e05\u9664");
        page.refresh();
    }
}
