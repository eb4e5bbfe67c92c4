/*
 * Carries a failure category, a message and an optional cause. A null code defaults to INTERNAL
 * and a null message to an empty string.
 */
package com.velvevex.core;

public final class PipelineError {
    /**
     * Categories cover missing or rejected keys, balance and rate limits, network failures, secure
     * screens, missing models and capture failures, with INTERNAL as the catch-all.
     */
    public enum Code {
        NO_API_KEY,
        INVALID_KEY,
        INSUFFICIENT_BALANCE,
        RATE_LIMITED,
        NETWORK_TIMEOUT,
        NETWORK_ERROR,
        SECURE_SCREEN,
        MODEL_MISSING,
        CAPTURE_FAILED,
        INTERNAL
    }

    public final Code code;
    public final String message;
    public final Throwable cause;

    public PipelineError(Code code, String message) {
        this(code, message, null);
    }

    public PipelineError(Code code, String message, Throwable cause) {
        this.code = code == null ? Code.INTERNAL : code;
        this.message = message == null ? "" : message;
        this.cause = cause;
    }

    /**
     * Both of factories just forward to the matching constructors.
     */
    public static PipelineError of(Code code, String message) {
        return new PipelineError(code, message);
    }

    public static PipelineError of(Code code, String message, Throwable cause) {
        return new PipelineError(code, message, cause);
    }

    /**
     * Leaves out the cause, so no stack trace appears in this text.
     */
    @Override
    public String toString() {
        return "PipelineError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
