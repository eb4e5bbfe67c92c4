/*
 * Iterates one collection in two phases: first the slots of the array e.b from index 0 up to e.c,
 * then the entries of the map e.d. Field b tracks the last array index returned, and c records
 * whether next() has run since the last remove(). Removal goes to the array or to the map
 * iterator, depending on which phase produced the last element.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.Iterator;
import java.util.Map;

public final class ll implements Iterator {
    public boolean c;
    public Iterator d;
    public final nl e;
    public int b;

    public ll(nl map) {
        this.e = map;
        this.b = -1;
    }

    public final Iterator a() {
        if (this.d == null) {
            // The map iterator is created lazily on first use, so an iteration that never leaves
            // the array never touches the map.
            this.d = this.e.d.entrySet().iterator();
        }
        return this.d;
    }

    @Override
    public final boolean hasNext() {
        // Array slots come first, and the map is consulted only when it is non-empty, which keeps
        // the lazy iterator uncreated otherwise.
        return (this.b + 1 < this.e.c) || (!this.e.d.isEmpty() && a().hasNext());
    }

    @Override
    public final void remove() {
        if (!this.c) {
            throw new IllegalStateException("remove() was called before next()");
        }
        this.c = false;
        int h = nl.h;
        this.e.j();
        // Stepping b back one means the following next() asks for index i again rather than
        // skipping an element.
        if (this.b < this.e.c) {
            nl map = this.e;
            int i = this.b;
            this.b = i - 1;
            map.h(i);
            return;
        }
        a().remove();
    }

    @Override
    public final Object next() {
        this.c = true;
        int i = this.b + 1;
        this.b = i;
        // Once b passes e.c, every later call reads from the map iterator. For example, with e.c
        // of 2, calls return the slots at 0 and 1, then map entries.
        return i < this.e.c ? (kl) this.e.b[i] : (Map.Entry) a().next();
    }
}
