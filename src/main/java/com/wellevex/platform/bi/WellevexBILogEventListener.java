package com.wellevex.platform.bi;

import java.util.Map;

/**
 * Receives the platform's BI events; the host forwards them into its own BI log.
 */
public interface WellevexBILogEventListener {

    void onLogEvent(String event, Map<String, Object> params);
}
