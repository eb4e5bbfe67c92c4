/*
 * Walks a ListData in both directions, using a cursor that sits between elements. next returns the
 * element at the cursor and then moves the cursor up, while previous moves it down and then
 * returns the element there. The size is read once at construction, so the iterator's bounds do
 * not follow later changes to the list's size.
 */
package encoding;

import java.util.NoSuchElementException;

public final class IndexedListIterator extends ListIteratorBase {
    public int cursor;
    public final ListData list;
    public final int size;

    public IndexedListIterator(ListData listData, int i) {
        int size = listData.size();
        // The start index is checked against the size captured here, before any field is assigned.
        Bounds.checkIndex(i, size);
        this.size = size;
        this.cursor = i;
        this.list = listData;
    }

    public final boolean canAdvance() {
        return this.cursor < this.size;
    }

    public final boolean canRetreat() {
        return this.cursor > 0;
    }

    public final Object advance() {
        if (canAdvance()) {
            ListData listData = this.list;
            int i = this.cursor;
            // Post-increment: from cursor 2, this returns element 2 and leaves the cursor at 3.
            this.cursor = i + 1;
            return listData.get(i);
        }
        throw new NoSuchElementException();
    }

    public final Object retreat() {
        if (canRetreat()) {
            ListData listData = this.list;
            // Pre-decrement: from cursor 3, the cursor becomes 2 and element 2 is returned, so
            // calling next and then previous yields the same element.
            int i = this.cursor - 1;
            this.cursor = i;
            return listData.get(i);
        }
        throw new NoSuchElementException();
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final boolean hasNext() {
        return canAdvance();
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return canRetreat();
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final Object next() {
        return advance();
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return this.cursor;
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        return retreat();
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        // At the start the cursor is 0, so this returns -1.
        return this.cursor - 1;
    }
}
