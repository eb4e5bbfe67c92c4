/*
 * Lists the source languages the pipeline accepts, with AUTO for detection, and parses stored
 * codes.
 */
package com.velvevex.core;

import java.util.Locale;

public enum SourceLang {
    AUTO("auto"),

    JA("ja"),

    KO("ko"),

    EN("en");

    public final String code;

    SourceLang(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the code or the constant name case-insensitively; null or unknown input, such as
     * "zh", gives AUTO.
     */
    public static SourceLang fromCode(String code) {
        if (code == null) return AUTO;
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        for (SourceLang lang : values()) {
            if (lang.code.equals(normalized) || lang.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return lang;
            }
        }
        return AUTO;
    }
}
