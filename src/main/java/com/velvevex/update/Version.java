/*
 * Parses strings such as "v1.2.3-rc.1+build" into three numeric parts and a pre-release string,
 * and orders them by semantic-version precedence. The constructor validates the input and builds
 * the normalized text. equals, hashCode and compareTo use only the numeric parts and the
 * pre-release, so build metadata never affects identity or order. toString returns the normalized
 * text, with no leading v and no build part.
 */
package com.velvevex.update;

import java.util.Arrays;
import java.util.Objects;

/// Semantic version parsing and precedence. An optional leading v is accepted and
/// build metadata is ignored.
public final class Version implements Comparable<Version> {
    private final long[] core;
    private final String pre;
    private final String normalized;

    public Version(String raw) {
        if (raw == null) throw new IllegalArgumentException("VERSION_FORMAT");
        // The input is trimmed and one leading v or V is dropped. The split at the first plus sign
        // then removes build metadata, so " V1.02.3+exp" becomes "1.02.3".
        String withoutV = raw.trim().replaceFirst("^[vV]", "");
        String main = withoutV.split("\\+", 2)[0];
        if (main.isEmpty()) throw new IllegalArgumentException("VERSION_FORMAT");
        String[] halves = main.split("-", 2);
        // Only the first hyphen starts the pre-release, so "1.2.3-rc-1" has pre-release "rc-1".
        // With limit -1, "1.2." gives an empty third part, which the digit test then rejects.
        String[] parts = halves[0].split("\\.", -1);
        if (parts.length != 3) throw new IllegalArgumentException("VERSION_FORMAT");
        core = new long[3];
        for (int i = 0; i < parts.length; i++) {
            // Each part must be one to nine digits, so parseLong cannot overflow; leading zeros
            // are allowed and removed when normalized, so "01" becomes 1.
            if (!parts[i].matches("[0-9]{1,9}")) throw new IllegalArgumentException("VERSION_FORMAT");
            core[i] = Long.parseLong(parts[i]);
        }
        if (halves.length == 2) {
            String value = halves[1];
            if (value.isEmpty()) throw new IllegalArgumentException("VERSION_FORMAT");
            for (String id : value.split("\\.", -1)) {
                // Each dot-separated identifier must be non-empty and use only letters, digits or
                // hyphens, so "alpha..1" is rejected.
                if (id.isEmpty() || !id.matches("[0-9A-Za-z-]+")) {
                    throw new IllegalArgumentException("VERSION_FORMAT");
                }
            }
            pre = value;
        } else {
            pre = "";
        }
        normalized = core[0] + "." + core[1] + "." + core[2] + (pre.isEmpty() ? "" : "-" + pre);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Version that)) return false;
        return Arrays.equals(core, that.core) && Objects.equals(pre, that.pre);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(core) + Objects.hashCode(pre);
    }

    public long major() { return core[0]; }

    public long minor() { return core[1]; }

    public long patch() { return core[2]; }

    public String preRelease() { return pre; }

    @Override
    public String toString() { return normalized; }

    @Override
    public int compareTo(Version other) {
        if (other == null) return 1;
        for (int i = 0; i < 3; i++) {
            int result = Long.compare(core[i], other.core[i]);
            if (result != 0) return result;
        }
        // With equal numeric parts, a release outranks a pre-release: 1.0.0 is greater than
        // 1.0.0-rc.1.
        if (pre.isEmpty() && other.pre.isEmpty()) return 0;
        if (pre.isEmpty()) return 1;
        if (other.pre.isEmpty()) return -1;
        String[] left = pre.split("\\.", -1);
        String[] right = other.pre.split("\\.", -1);
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            // Numeric identifiers compare by value and rank below alphanumeric ones; others
            // compare with String.compareTo. So "rc.2" is less than "rc.10", and "1" is less than
            // "alpha"; digit runs longer than nine count as alphanumeric here.
            boolean leftNumber = left[i].matches("[0-9]{1,9}");
            boolean rightNumber = right[i].matches("[0-9]{1,9}");
            int result;
            if (leftNumber && rightNumber) {
                result = Long.compare(Long.parseLong(left[i]), Long.parseLong(right[i]));
            } else if (leftNumber != rightNumber) {
                result = leftNumber ? -1 : 1;
            } else {
                result = left[i].compareTo(right[i]);
            }
            if (result != 0) return result;
        }
        // When all shared identifiers are equal, the longer list ranks higher: 1.0.0-alpha is less
        // than 1.0.0-alpha.1.
        return Integer.compare(left.length, right.length);
    }
}
