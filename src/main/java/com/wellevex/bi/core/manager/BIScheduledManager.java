package com.wellevex.bi.core.manager;

import java.util.concurrent.TimeUnit;

/**
 * Runs the upload task at a fixed period.
 */
public interface BIScheduledManager {
    void setScheduledPeriod(long period, TimeUnit timeUnit);

    void setScheduledRunnable(Runnable scheduleRunnable);

    void startScheduled();

    void restartScheduled();

    void stopScheduled();

    boolean isScheduleRunning();

    void release();
}
