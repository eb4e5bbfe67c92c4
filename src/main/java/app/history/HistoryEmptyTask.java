package app.history;

/**
 * Main-thread step for a HistoryDetailPanel whose page row is gone. kind 0 (posted by
 * DispatchRunnable kind 7) replaces the panel's content with the missing-page message.
 */
public final class HistoryEmptyTask implements Runnable {
    public final HistoryDetailPanel panel;

    public HistoryEmptyTask(HistoryDetailPanel panel, int kind) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.showMissing();
    }
}
