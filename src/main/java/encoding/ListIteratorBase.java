package encoding;

import java.util.ListIterator;

/**
 * A list iterator that cannot change its list: every modifying call throws.
 */
public abstract class ListIteratorBase implements ListIterator<Object> {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(Object e) {
        throw new UnsupportedOperationException();
    }
}
