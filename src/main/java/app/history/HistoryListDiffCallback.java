/*
 * Compares old and new HistoryPage.ListItem rows when HistoryAdapter.applyUpdate calculates a
 * diff.
 */
package app.history;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class HistoryListDiffCallback extends DiffUtil.Callback {
    public final List oldList;
    public final List newList;

    public HistoryListDiffCallback(ArrayList oldList, List newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public final int getOldListSize() {
        return oldList.size();
    }

    @Override
    public final int getNewListSize() {
        return newList.size();
    }

    /**
     * Headers match by title. Entries match only when bubble count, creation time, work title,
     * language code and thumbnail path are all equal.
     */
    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        HistoryPage.ListItem o = (HistoryPage.ListItem) oldList.get(oldItemPosition);
        HistoryPage.ListItem n = (HistoryPage.ListItem) newList.get(newItemPosition);
        if (o.isHeader) {
            return Objects.equals(o.title, n.title);
        }
        return o.entry.bubbleCount == n.entry.bubbleCount
                && o.entry.createdAt == n.entry.createdAt
                && Objects.equals(o.entry.workTitle, n.entry.workTitle)
                && Objects.equals(o.entry.sourceLang, n.entry.sourceLang)
                && Objects.equals(o.entry.thumbnailPath, n.entry.thumbnailPath);
    }

    /**
     * A header never pairs with an entry. Headers pair by title and entries by pageId, so an entry
     * whose bubble count changed passes here yet fails areContentsTheSame.
     */
    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        HistoryPage.ListItem o = (HistoryPage.ListItem) oldList.get(oldItemPosition);
        HistoryPage.ListItem n = (HistoryPage.ListItem) newList.get(newItemPosition);
        if (o.isHeader != n.isHeader) {
            return false;
        }
        if (o.isHeader) {
            return Objects.equals(o.title, n.title);
        }
        return Objects.equals(o.entry.pageId, n.entry.pageId);
    }
}
