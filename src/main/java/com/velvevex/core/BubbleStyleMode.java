/*
 * Enumerates three bubble rendering styles. Each style carries a short lowercase code, and stored
 * codes can be mapped back to a constant.
 */
package com.velvevex.core;

import java.util.Locale;

public enum BubbleStyleMode {
    COVER("cover"),
    CREAM_CARD("cream"),
    OUTLINE_TEXT("outline");

    public final String code;

    BubbleStyleMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Trims and lowercases the input, then accepts either the code or the constant name, so "
     * Cream " and "cream_card" both give CREAM_CARD; null or unknown input falls back to COVER.
     */
    public static BubbleStyleMode fromCode(String code) {
        if (code == null) return COVER;
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        for (BubbleStyleMode mode : values()) {
            if (mode.code.equals(normalized) || mode.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return mode;
            }
        }
        return COVER;
    }
}
