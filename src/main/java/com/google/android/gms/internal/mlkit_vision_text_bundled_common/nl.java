/*
 * A small sorted map: the first c slots of array b hold entries in key order, and entries past
 * the array live in the map d. ll iterates it and removes through it. Field g marks the map
 * immutable; j() refuses changes then.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.Map;
import java.util.TreeMap;

public class nl {
    /** Read by ll.remove(); no other use. */
    public static int h;

    public final Object[] b;
    public int c;
    public Map d = new TreeMap();
    public boolean g;

    public nl(int capacity) {
        this.b = new Object[capacity];
    }

    public final void j() {
        if (this.g) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Removes the array entry at index i, moving the later ones down, and returns its value.
     */
    public final Object h(int i) {
        j();
        Object value = ((kl) this.b[i]).getValue();
        System.arraycopy(this.b, i + 1, this.b, i, this.c - i - 1);
        this.c--;
        this.b[this.c] = null;
        return value;
    }
}
