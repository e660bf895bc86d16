package com.wellevex.network;

import android.util.Log;

/**
 * Logcat output of the network module.
 */
public class LogUtils {
    private static final String TAG = "OmniNetwork";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
