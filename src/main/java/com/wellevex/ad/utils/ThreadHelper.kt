/*
 * Runs work either on the Android main thread or after a delay on one background thread. The
 * handler and the executor are each created on first use and then reused.
 */
package com.wellevex.ad.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

class ThreadHelper {

    companion object {

        private var handler: Handler? = null

        @JvmStatic
        fun postUIThread(runnable: () -> Unit) {
            if (handler == null) {
                handler = Handler(Looper.getMainLooper())
            }
            // The runnable is queued on the main looper, so it runs later even when this is called
            // from the main thread.
            handler?.post { runnable.invoke() }
        }

        private var scheduledExecutorService: ScheduledExecutorService? = null

        @JvmStatic
        fun schedule(
            time: Long,
            unit: TimeUnit,
            runnable: () -> Unit
        ): ScheduledFuture<*>? {
            if (scheduledExecutorService == null) {
                // Because there is a single thread, scheduled tasks run one at a time and never in
                // parallel.
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
            }
            // The returned future can cancel the task before it runs.
            return scheduledExecutorService?.schedule({
                runnable()
            }, time, unit)
        }
    }
}
