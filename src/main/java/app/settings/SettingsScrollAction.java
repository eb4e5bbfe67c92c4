/*
 * Kind 0 smoothly scrolls the bubble settings page to its ball group header. Any other kind starts
 * the font file check by submitting FontAndBubbleApplier kind 1 to the IO executor.
 */
package app.settings;

import com.velvevex.App;
import app.concurrent.AppExecutors;

public final class SettingsScrollAction implements Runnable {
    public final int kind;
    public final BubbleSettingsPage page;

    public SettingsScrollAction(BubbleSettingsPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Uses the header's current top, so the page must already be laid out for the
                // target to be right.
                this.page.scrollView.smoothScrollTo(0, this.page.ballGroupHeader.getTop());
                break;
            default:
                App app = App.instance;
                AppExecutors.io.execute(new FontAndBubbleApplier(this.page, app, 1));
                break;
        }
    }
}
