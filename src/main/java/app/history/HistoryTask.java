/*
 * Runs history page actions on the main thread, with the action picked by kind. Kind 0 refreshes
 * with a haptic click. Kind 1 shows a confirmation whose delete button runs kind 2, and kind 2
 * queues HistoryLoader's clear on the io executor. When that clear finishes, HistoryLoader posts
 * kind 3, which falls to the default branch to show a message and reload.
 */
package app.history;

import app.concurrent.AppExecutors;
import app.ui.DialogHelper;
import app.ui.MotionUtils;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;

public final class HistoryTask implements Runnable {
    public final int kind;
    public final HistoryPage controller;

    public HistoryTask(HistoryPage controller, int i) {
        this.kind = i;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HistoryPage history = this.controller;
                // Skipped once the page is released.
                if (!history.released) {
                    MotionUtils.hapticClick(history.root);
                    history.loadData();
                }
                break;
            case 1:
                HistoryPage history2 = this.controller;
                // The dialog gets a new kind 2 task, so nothing is cleared until the user
                // confirms.
                DialogHelper.confirm(history2.ui, history2.ui.context.getText(R.string.history_clear_all), history2.ui.context.getText(R.string.history_clear_confirm), R.string.delete, new HistoryTask(history2, 2));
                break;
            case 2:
                HistoryPage history3 = this.controller;
                com.velvevex.App app = App.instance;
                // Without an app instance or database the clear is dropped, and no message or
                // reload follows.
                if (app != null && app.database != null) {
                    AppExecutors.io.execute(new HistoryLoader(history3, app, 1));
                    break;
                }
                break;
            default:
                HistoryPage historyPage = this.controller;
                if (!historyPage.released) {
                    ((MainActivity) historyPage.host).showMessage("已清空全部翻译记录");
                    historyPage.loadData();
                    break;
                }
                break;
        }
    }
}
