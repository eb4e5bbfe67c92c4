/*
 * Lists page reading orders: automatic, right-to-left manga, left-to-right comics and vertical
 * strips, each with a stored code.
 */
package com.velvevex.core;

import java.util.Locale;

public enum ReadingDirection {
    AUTO("auto"),

    RTL_MANGA("rtl"),

    LTR_COMIC("ltr"),

    VERTICAL_STRIP("strip");

    public final String code;

    ReadingDirection(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Trims and lowercases the input, then matches the code or the constant name, so "RTL" gives
     * RTL_MANGA; null or unknown input gives AUTO.
     */
    public static ReadingDirection fromCode(String code) {
        if (code == null) return AUTO;
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        for (ReadingDirection dir : values()) {
            if (dir.code.equals(normalized) || dir.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return dir;
            }
        }
        return AUTO;
    }
}
