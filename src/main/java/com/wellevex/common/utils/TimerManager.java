package com.wellevex.common.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One timer thread for delayed tasks.
 */
public class TimerManager {
    private static final ScheduledExecutorService sTimer =
            Executors.newSingleThreadScheduledExecutor(new OMNICommonThreadFactory("Timer"));

    public static ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit) {
        return sTimer.schedule(r, delay, unit);
    }

    /** Runs the task after its current back-off delay, on the timer thread. */
    public static ScheduledFuture<?> postScheduledRunnable(ScheduledRunnable runnable) {
        return runnable.scheduledRun(sTimer);
    }
}
