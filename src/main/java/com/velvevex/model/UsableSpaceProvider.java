/*
 * Reports the bytes usable at a path through File.getUsableSpace, which returns 0 when the path
 * names no partition; every variant value makes that same call.
 */
package com.velvevex.model;

import java.io.File;

public final class UsableSpaceProvider implements ModelManager.DiskSpaceProvider {
    public final int variant;

    public UsableSpaceProvider(int variant) {
        this.variant = variant;
    }

    @Override
    public final long getUsableSpaceBytes(File path) {
        switch (variant) {
            case 0:
                return path.getUsableSpace();
            case 1:
                return path.getUsableSpace();
            default:
                return path.getUsableSpace();
        }
    }
}
