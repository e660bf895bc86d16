package com.wellevex.ad.utils;

import android.util.Log;

/**
 * The ad SDK's log, under its own tag and switch (enableLog): d and i are written only while it is
 * on, e always.
 */
public class LogUtils {
    private static final String TAG = "WellevexAdSdk";
    private static boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (debug) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }
}
