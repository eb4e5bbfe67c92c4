/*
 * Holds a glossary entry that maps a source term to its target, with a confirmed flag.
 */
package com.velvevex.core;

import java.util.Objects;

public final class TermPair {
    public final String source;
    public final String target;
    public final boolean confirmed;

    public TermPair(String source, String target, boolean confirmed) {
        // Both sides are trimmed and null becomes empty, so equality and isValid ignore
        // surrounding spaces.
        this.source = source == null ? "" : source.trim();
        this.target = target == null ? "" : target.trim();
        this.confirmed = confirmed;
    }

    public TermPair(String source, String target) {
        // Pairs built without a flag count as confirmed.
        this(source, target, true);
    }

    public boolean isValid() {
        return !source.isEmpty() && !target.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TermPair)) return false;
        TermPair termPair = (TermPair) o;
        // The flag takes part in equality, so a confirmed and an unconfirmed pair with the same
        // text are not equal.
        return confirmed == termPair.confirmed
                && Objects.equals(source, termPair.source)
                && Objects.equals(target, termPair.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target, confirmed);
    }

    @Override
    public String toString() {
        return "TermPair{" +
                source + "=" + target +
                ", confirmed=" + confirmed +
                '}';
    }
}
