/*
 * Names three translation styles with short codes and parses stored values back to a constant.
 */
package com.velvevex.core;

import java.util.Locale;

public enum TranslateStyle {
    NATURAL("natural"),

    FAITHFUL("faithful"),

    CONCISE("concise");

    public final String code;

    TranslateStyle(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Trims and lowercases the input, then matches the code or the constant name, so "FAITHFUL"
     * and " faithful " both work; null or unknown values give NATURAL.
     */
    public static TranslateStyle fromCode(String code) {
        if (code == null) return NATURAL;
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        for (TranslateStyle style : values()) {
            if (style.code.equals(normalized) || style.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return style;
            }
        }
        return NATURAL;
    }
}
