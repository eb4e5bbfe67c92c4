package com.google.android.gms.tasks;

/**
 * Stand-in for ML Kit's com.google.android.gms.tasks.OnCompleteListener (Play services tasks).
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
