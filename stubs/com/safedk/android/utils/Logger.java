/*
 * Stand-in for SafeDK's Logger (a build-time instrumentation tool that is not here): the instrumented
 * wrappers in the code log through it; here the line goes to logcat.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
