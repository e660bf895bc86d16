package com.wellevex.bi.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The BI threads: one for setup and the calls queued behind it, one that writes the logs in order.
 */
public class ThreadPoolService {
    private static final ExecutorService singleWorkThread = Executors.newSingleThreadExecutor();
    private static final ExecutorService writeLogThread = Executors.newSingleThreadExecutor();

    public static void postSingleWorkThread(Runnable runnable) {
        singleWorkThread.execute(runnable);
    }

    public static void postWriteLogThread(Runnable runnable) {
        writeLogThread.execute(runnable);
    }
}
