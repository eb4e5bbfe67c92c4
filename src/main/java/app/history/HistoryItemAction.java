/*
 * Runnable that HistoryAdapter attaches to an entry card and to its delete button. Action type 0
 * pushes a HistoryDetailPanel for the entry's pageId onto the host, and any other value goes
 * through HistoryPage.confirmDelete.
 */
package app.history;

import com.velvevex.MainActivity;
import com.velvevex.data.HistoryPageEntity;

public final class HistoryItemAction implements Runnable {
    public final int actionType;
    public final HistoryPage.HistoryAdapter adapter;
    public final HistoryPageEntity entry;

    public HistoryItemAction(HistoryPage.HistoryAdapter adapter, HistoryPageEntity entry, int actionType) {
        this.actionType = actionType;
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void run() {
        switch (actionType) {
            case 0: {
                var host = adapter.page.host;
                // The host is cast to MainActivity to push the panel.
                var detail = new HistoryDetailPanel(adapter.page.host, entry.pageId);
                ((MainActivity) host).pushScreen(detail);
                break;
            }
            default:
                HistoryPage.confirmDelete(adapter.page, entry);
        }
    }
}
