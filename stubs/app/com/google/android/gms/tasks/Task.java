package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Stand-in for ML Kit's com.google.android.gms.tasks.Task (Play services tasks): the result of an
 * asynchronous operation, with the members the app's TaskWaiter uses.
 */
public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    /** Throws IllegalStateException while running or after a failure. */
    public abstract TResult getResult();

    public abstract Exception getException();

    /** Runs the listener on the executor once the task completes (at once if it already has). */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
