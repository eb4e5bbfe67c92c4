package font;

import android.graphics.Typeface;

/**
 * Typeface loading off the main thread: the loaded face reaches its TypefaceCallback on the main
 * thread through DispatchRunnable kind 1.
 */
public final class TypefaceLoader {
    private TypefaceLoader() {
    }

    /** Receives a typeface once it is loaded. */
    public interface TypefaceCallback {
        void onTypefaceLoaded(Typeface typeface);
    }
}
