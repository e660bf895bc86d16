/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks, not on Maven Central): the
 * result of an asynchronous call; listeners are called on the main thread.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result; throws if the task failed. */
    public abstract TResult getResult();

    public abstract Exception getException();

    /** Whether the task has finished, with a result or with an exception. */
    public boolean isComplete() {
        return isSuccessful() || getException() != null;
    }

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /** The listener bound to an activity's life: here called as the plain one (Google sign-in). */
    public Task<TResult> addOnCompleteListener(android.app.Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    /** The result; a failure of the given type is thrown as that type (Google sign-in). */
    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        Exception e = getException();
        if (type.isInstance(e)) throw type.cast(e);
        return getResult();
    }
}
