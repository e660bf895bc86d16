package com.wellevex.iabtcf.utils;

import android.util.Log;

/**
 * Log of the TCF string library: debug lines only when the tag is loggable, errors always.
 */
public class LogUtils {

    private static final String TAG = "WellevexIabTcf";

    public static void d(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
