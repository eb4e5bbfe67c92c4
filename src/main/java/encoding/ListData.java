package encoding;

/**
 * A read-only indexed list, as IndexedListIterator walks it.
 */
public interface ListData {
    int size();

    Object get(int index);
}
