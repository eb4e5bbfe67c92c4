package app.ipc;

import compat.ResourceHolder;

// Holds `public static final int DEFAULT_FLAGS = 0`.
public final class ProxyConstants extends ResourceHolder {

    /**
     * This is a compile-time constant, so callers inline it. Changing it means recompiling them.
     */
    public static final int DEFAULT_FLAGS = 0;
}
