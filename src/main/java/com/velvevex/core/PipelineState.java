/*
 * Lists the stages of the capture-to-overlay pipeline plus idle, inspect and error states.
 */
package com.velvevex.core;

public enum PipelineState {
    IDLE,
    CAPTURING,
    DETECTING,
    RECOGNIZING,
    TRANSLATING,
    SHOWING,
    FOLLOWING,
    INSPECT,
    ERROR;

    /**
     * Only the four working stages count as busy.
     */
    public boolean isBusy() {
        return this == CAPTURING
                || this == DETECTING
                || this == RECOGNIZING
                || this == TRANSLATING;
    }

    public boolean hasVisibleOverlay() {
        return this == SHOWING || this == FOLLOWING;
    }
}
