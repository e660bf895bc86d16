package com.wellevex.bi.core.utils;

import android.util.Log;

/**
 * Logcat output of the BI core.
 */
public class LogUtils {
    private static final String TAG = "BICore";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
