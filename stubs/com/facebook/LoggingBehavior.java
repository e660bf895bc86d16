/*
 * Stand-in for the Facebook SDK's LoggingBehavior (com.facebook.android:facebook-core): the kinds of debug logging
 * that FacebookSdk can turn on.
 */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS,
    GRAPH_API_DEBUG_INFO,
    GRAPH_API_DEBUG_WARNING,
    DEVELOPER_ERRORS,
    REQUESTS
}
