/*
 * Holds bitmaps in an LRU cache sized in kilobytes, each entry counting at least one.
 */
package app.history;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
    public BitmapCache(int i) {
        super(i);
    }

    @Override
    public final int sizeOf(Object obj, Object obj2) {
        return Math.max(1, ((Bitmap) obj2).getByteCount() / 1024);
    }
}
