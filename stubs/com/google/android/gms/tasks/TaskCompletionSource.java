/*
 * Stand-in for Google Play services' TaskCompletionSource (play-services-tasks, not on Maven Central): a Task that
 * the producer completes later with setResult or setException; listeners are called on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final Pending task = new Pending();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }

    private final class Pending extends Task<TResult> {
        private boolean done;
        private TResult result;
        private Exception exception;
        private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

        synchronized void complete(TResult result, Exception exception) {
            if (done) {
                throw new IllegalStateException("Task is already complete");
            }
            done = true;
            this.result = result;
            this.exception = exception;
            for (OnCompleteListener<TResult> listener : listeners) {
                post(listener);
            }
            listeners.clear();
        }

        private void post(OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }

        @Override
        public synchronized boolean isSuccessful() {
            return done && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!done || exception != null) {
                // A failed task throws IllegalStateException here, wrapping the failure, where the
                // library throws RuntimeExecutionException.
                throw new IllegalStateException(done ? exception : null);
            }
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            if (done) {
                post(listener);
            } else {
                listeners.add(listener);
            }
            return this;
        }
    }
}
