package com.wellevex.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the threads that calls run on.
 */
public class RequestClient {
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public ExecutorService executorService() {
        return executorService;
    }
}
