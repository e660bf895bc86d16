/*
 * Runs one configured task repeatedly on a single-thread scheduler; the period and the task must
 * be set before starting. startScheduled checks those settings, reuses or recreates the executor,
 * and keeps the returned future, which stopScheduled cancels and isScheduleRunning inspects.
 * release also shuts the executor down, so a later start builds a new one.
 */
package com.wellevex.bi.core.manager.impl;

import com.wellevex.bi.core.manager.BIScheduledManager;
import com.wellevex.common.utils.LogUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BIScheduledManagerImpl implements BIScheduledManager {
    private ScheduledExecutorService mScheduledExecutorService;
    private ScheduledFuture mScheduledFuture;
    private Runnable mRunnable;
    private long mPeriod;
    private TimeUnit mTimeUnit;

    @Override
    public void setScheduledPeriod(long period, TimeUnit timeUnit) {
        mPeriod = period;
        mTimeUnit = timeUnit;
    }

    @Override
    public void setScheduledRunnable(Runnable scheduleRunnable) {
        mRunnable = scheduleRunnable;
    }

    @Override
    public void startScheduled() {
        LogUtils.d("startScheduled");
        // The period is also the initial delay, so a period of 5 with SECONDS first runs after 5
        // seconds and then every 5.
        if (mPeriod <= 0) {
            throw new IllegalStateException("Period must greater than zero");
        }
        if (mRunnable == null) {
            throw new IllegalStateException("Runnable must be not null!");
        }
        // A second start while the future is still pending is ignored, so the task is never
        // scheduled twice.
        if (isScheduleRunning()) {
            LogUtils.d("Schedule is running...");
            return;
        }
        // A shut-down executor rejects new tasks, so one is created on first use or after release.
        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
            LogUtils.d("mScheduledExecutorService is null or has been shutdown");
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        LogUtils.d("start schedule successful");
        mScheduledFuture = mScheduledExecutorService.scheduleAtFixedRate(mRunnable, mPeriod, mPeriod, mTimeUnit);
    }

    @Override
    public void restartScheduled() {
        LogUtils.d("restartScheduled");
        stopScheduled();
        startScheduled();
    }

    @Override
    public void stopScheduled() {
        LogUtils.d("stopScheduled");
        if (mScheduledFuture != null) {
            if (!mScheduledFuture.isCancelled()) {
                // cancel(true) interrupts a run in progress; afterwards isDone is true, so
                // isScheduleRunning reports false and startScheduled may schedule again.
                mScheduledFuture.cancel(true);
                LogUtils.d("stop schedule successful");
            }
        }
    }


    @Override
    public boolean isScheduleRunning() {
        if (mScheduledFuture != null) {
            return !mScheduledFuture.isDone();
        }
        return false;
    }

    @Override
    public void release() {
        stopScheduled();
        mScheduledFuture = null;
        if (mScheduledExecutorService != null) {
            if (!mScheduledExecutorService.isShutdown()) {
                mScheduledExecutorService.shutdown();
                mScheduledExecutorService = null;
            }
        }
        mRunnable = null;
    }
}
