/*
 * Long-press handler for an entry card that gives selection haptic feedback and opens the same
 * delete confirmation as the delete button.
 */
package app.history;

import android.view.View;

import app.ui.MotionUtils;

import com.velvevex.data.HistoryPageEntity;

public final class HistoryItemLongClickListener implements View.OnLongClickListener {
    public final HistoryPage.HistoryAdapter adapter;
    public final HistoryPageEntity entry;

    public HistoryItemLongClickListener(HistoryPage.HistoryAdapter adapter, HistoryPageEntity entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final boolean onLongClick(View v) {
        MotionUtils.hapticSelect(v);
        HistoryPage.confirmDelete(adapter.page, entry);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
