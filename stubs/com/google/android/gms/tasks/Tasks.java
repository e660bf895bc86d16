/*
 * Stand-in for Google Play services' Tasks (play-services-tasks, not on Maven Central): tasks that are already
 * complete with a result.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
