/*
 * Captures the service's running flag, pipeline state, trigger mode, source language, translated
 * count and last error as an immutable value. The with methods copy it with one part changed. A
 * null state, mode or language gets a default, and the count is held at zero or above.
 */
package com.velvevex.core;

public final class ServiceSnapshot {
    public final boolean running;
    public final PipelineState state;
    public final TriggerMode triggerMode;
    public final SourceLang sourceLang;
    public final int translatedCount;
    public final PipelineError lastError;

    public ServiceSnapshot(
            boolean running,
            PipelineState state,
            TriggerMode triggerMode,
            SourceLang sourceLang,
            int translatedCount,
            PipelineError lastError
    ) {
        this.running = running;
        this.state = state == null ? PipelineState.IDLE : state;
        this.triggerMode = triggerMode == null ? TriggerMode.HYBRID : triggerMode;
        this.sourceLang = sourceLang == null ? SourceLang.AUTO : sourceLang;
        this.translatedCount = Math.max(0, translatedCount);
        this.lastError = lastError;
    }

    /**
     * Starts as not running, with no error and a zero count.
     */
    public static ServiceSnapshot idle(TriggerMode triggerMode, SourceLang sourceLang) {
        return new ServiceSnapshot(false, PipelineState.IDLE, triggerMode, sourceLang, 0, null);
    }

    /**
     * The error is replaced, not merged, so passing null clears the previous lastError.
     */
    public ServiceSnapshot withState(PipelineState newState, PipelineError error) {
        return new ServiceSnapshot(
                running,
                newState,
                triggerMode,
                sourceLang,
                translatedCount,
                error
        );
    }

    /**
     * The constructor clamps a negative count to zero.
     */
    public ServiceSnapshot withTranslatedCount(int count) {
        return new ServiceSnapshot(
                running,
                state,
                triggerMode,
                sourceLang,
                count,
                lastError
        );
    }

    /**
     * Reports only whether an error is present, not its details.
     */
    @Override
    public String toString() {
        return "ServiceSnapshot{" +
                "running=" + running +
                ", state=" + state +
                ", triggerMode=" + triggerMode +
                ", sourceLang=" + sourceLang +
                ", translatedCount=" + translatedCount +
                ", hasError=" + (lastError != null) +
                '}';
    }
}
