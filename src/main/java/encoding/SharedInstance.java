/*
 * Lazily creates one shared instance, and the lock stops concurrent ensureInstance callers from
 * creating two.
 */
package encoding;

public final class SharedInstance {
    public static SharedInstance instance;

    public static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new SharedInstance();
        }
    }
}
