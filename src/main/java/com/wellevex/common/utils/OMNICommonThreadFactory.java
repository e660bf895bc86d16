/*
 * Gives each new thread of a pool a numbered name and marks it as a daemon.
 */
package com.wellevex.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of one pool "<name>-<n>".
 */
public class OMNICommonThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public OMNICommonThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The count starts at 0 and is raised before use, so names run "Timer-1", "Timer-2" and so
        // on.
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        // Daemon threads don't keep the process alive.
        thread.setDaemon(true);
        return thread;
    }
}
