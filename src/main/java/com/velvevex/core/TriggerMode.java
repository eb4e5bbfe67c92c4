/*
 * Chooses between hybrid triggering and manual-only triggering, each stored as a short code.
 */
package com.velvevex.core;

import java.util.Locale;

public enum TriggerMode {
    HYBRID("hybrid"),

    MANUAL_ONLY("manual");

    public final String code;

    TriggerMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the code or the constant name case-insensitively, so "manual" and "MANUAL_ONLY" both
     * give MANUAL_ONLY; null or unrecognized text gives HYBRID.
     */
    public static TriggerMode fromCode(String code) {
        if (code == null) return HYBRID;
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        for (TriggerMode mode : values()) {
            if (mode.code.equals(normalized) || mode.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return mode;
            }
        }
        return HYBRID;
    }
}
