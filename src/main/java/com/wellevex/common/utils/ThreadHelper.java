/*
 * Sends Runnables to four places: the main Android thread, a pool of three threads, a single
 * worker that runs tasks one at a time in submission order, and a game thread recorded at startup.
 * The handlers and executors are created lazily on first use, with double-checked locking on the
 * class. initGameMainHandler must run on the game thread before postGameMainThread can queue work
 * there.
 */
package com.wellevex.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 辅助线程的工具类
 *
 */
public class ThreadHelper {
    private static Handler sMainHandler = null;
    private static ExecutorService sExecutorService = null;
    private static ExecutorService sSingleWorkService = null;
    // 在游戏初始化的时候记录游戏线程Looper
    private static Handler sGameMainHandler = null;

    private static Handler getMainHandler() {
        if (sMainHandler == null) {
            synchronized (ThreadHelper.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainHandler;
    }

    private static ExecutorService getWorkService() {
        if (sExecutorService == null) {
            synchronized (ThreadHelper.class) {
                // A fixed pool of three means at most three submitted tasks run at once, and the
                // rest wait in its queue.
                if (sExecutorService == null) {
                    // 三个线程的线程池
                    sExecutorService = Executors.newFixedThreadPool(3,
                            new OMNICommonThreadFactory("WorkService"));
                }
            }
        }
        return sExecutorService;
    }

    private static ExecutorService getSingleWorkService() {
        if (sSingleWorkService == null) {
            synchronized (ThreadHelper.class) {
                if (sSingleWorkService == null) {
                    sSingleWorkService = Executors.newSingleThreadExecutor(
                            new OMNICommonThreadFactory("SingleWorkService"));
                }
            }
        }
        return sSingleWorkService;
    }

    public static void postUIThread(Runnable r) {
        // 直接在主线程中就直接执行，无需下放handler
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // On the main thread the task finishes before this call returns; from any other thread
            // it is only queued.
            r.run();
        } else {
            getMainHandler().post(r);
        }
    }

    public static Future<?> postWorkThread(Runnable r) {
        // The returned Future can be used to wait or cancel, and an exception thrown by the task
        // is held in it instead of reaching the worker thread.
        return getWorkService().submit(r);
    }

    public static Future<?> submitWorkThread(Runnable r) {
        return postWorkThread(r);
    }

    // 使用单线程池，一个任务堵塞，其它的统统堵塞
    public static Future<?> postSingleWorkThread(Runnable r) {
        return getSingleWorkService().submit(r);
    }

    /**
     * 初始化游戏线程的Handler，只在第一次调用时生效
     */
    public static void initGameMainHandler() {
        // Only the first call made on a thread with a Looper takes effect; a call from a thread
        // without one records nothing, so a later call can still set it.
        if (sGameMainHandler != null) {
            return;
        }

        Looper gameLooper = Looper.myLooper();
        if (gameLooper != null) {
            LogUtils.e("initGameMainHandler, the game thread is " + Thread.currentThread());
            sGameMainHandler = new Handler(gameLooper);
        }
    }

    /**
     * 游戏线程下放的Runnable
     */
    public static void postGameMainThread(Runnable r) {
        // Until initGameMainHandler has succeeded, the task runs synchronously on the calling
        // thread after an error log.
        if (sGameMainHandler == null) {
            LogUtils.e("pastGameMainThread failed, run it with " +
                    "current thread: " + Thread.currentThread());
            r.run();
        } else {
            sGameMainHandler.post(r);
        }
    }
}
