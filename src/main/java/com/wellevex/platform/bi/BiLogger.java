/*
 * Process-wide forwarder of analytics events. Every logEvent call writes the event and data to the
 * debug log, then passes them to the registered listener if one exists. Events logged before
 * setListener are only written locally.
 */
package com.wellevex.platform.bi;

import com.wellevex.common.utils.LogUtils;

import java.util.Map;

public class BiLogger {

    private WellevexBILogEventListener listener;
    private static BiLogger instance;

    private BiLogger() {
    }

    /**
     * Lazy creation with a double null check, so the lock is taken only while no instance exists
     * yet.
     */
    public static BiLogger getInstance() {
        if (instance == null) {
            synchronized (BiLogger.class) {
                if (instance == null) {
                    instance = new BiLogger();
                }
            }
        }
        return instance;
    }

    public void setListener(WellevexBILogEventListener listener) {
        this.listener = listener;
    }

    public void logEvent(String event) {
        // Sends null data, which is logged as null and passed to the listener unchanged.
        logEvent(event, null);
    }

    public void logEvent(String event, Map<String, Object> data) {
        LogUtils.d("Wellevex log " + event + ", data = " + (data != null ? data.toString() : null));
        if (listener != null) {
            listener.onLogEvent(event, data);
        }
    }
}
