/*
 * Writes push-related messages to Android's log under the "FcmPushSdk" tag, where debug output can
 * be switched off and error output always prints.
 */
package com.wellevex.push.utils;

import android.util.Log;

import com.wellevex.common.utils.AdbDebugTools;

public class FcmPushLog {


    /**
     * Evaluated once, when the class loads.
     */
    public static final boolean debugEnabled = AdbDebugTools.isAdbDebug() || Log.isLoggable("FcmPushSdk", Log.DEBUG);

    public static boolean logEnabled = true;


    public static void logDebug(String logMessage) {
        // Setting logEnabled to false stops debug output only when debugEnabled is also false.
        if (logEnabled || debugEnabled) {
            Log.d("FcmPushSdk", logMessage);
        }
    }

    public static void logError(String logMessage) {
        Log.e("FcmPushSdk", logMessage);
    }
}
