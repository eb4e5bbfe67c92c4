/*
 * Tells DiffUtil how the old and new lists of history bubble rows relate. Two rows are the same
 * item when their ids match. A matched row counts as unchanged only when its bubble index, source
 * text and translated text all agree.
 */
package app.history;

import androidx.recyclerview.widget.DiffUtil;

import com.velvevex.data.HistoryBubbleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class HistoryDiffCallback extends DiffUtil.Callback {
    public final List oldItems;
    public final List newItems;

    public HistoryDiffCallback(ArrayList oldItems, List newItems) {

        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        HistoryBubbleEntity oldItem = (HistoryBubbleEntity) this.oldItems.get(oldItemPosition);
        HistoryBubbleEntity newItem = (HistoryBubbleEntity) this.newItems.get(newItemPosition);
        // Objects.equals lets a null text match only another null, so a text going from a string
        // to null counts as a change.
        return oldItem.bubbleIndex == newItem.bubbleIndex && Objects.equals(oldItem.sourceText, newItem.sourceText) && Objects.equals(oldItem.translatedText, newItem.translatedText);
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity rests on id alone, so an edited bubble is updated in place instead of being
        // removed and re-inserted.
        return ((HistoryBubbleEntity) this.oldItems.get(oldItemPosition)).id == ((HistoryBubbleEntity) this.newItems.get(newItemPosition)).id;
    }

    @Override
    public final int getNewListSize() {
        return this.newItems.size();
    }

    @Override
    public final int getOldListSize() {
        return this.oldItems.size();
    }
}
