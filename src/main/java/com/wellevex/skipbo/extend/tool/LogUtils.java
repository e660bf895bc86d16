/*
 * Sends debug and error messages to Android logcat under one fixed tag.
 */
package com.wellevex.skipbo.extend.tool;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "OMNI_TensorFlow";

    public static void d(String content) {
        Log.d(TAG, content);
    }

    public static void e(String content) {
        Log.e(TAG, content);
    }
}
