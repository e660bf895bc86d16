/*
 * Sends BI library messages to logcat under one tag. Debug lines are written only when the flag is
 * set, and error lines are always written.
 */
package com.wellevex.common.bi.utils

import android.util.Log
import com.wellevex.common.utils.AdbDebugTools

/**
 * 日志
 */
class LogUtils {

    companion object {

        private const val TAG = "OMNICommonBI"
        /**
         * Computed once when the companion initializes, so turning on the log level later has no
         * effect in a running process.
         */
        private val debug = AdbDebugTools.isAdbDebug() || Log.isLoggable(TAG, Log.DEBUG)

        @JvmStatic
        fun d(log: String) {
            if (debug) {
                Log.d(TAG, log)
            }
        }

        @JvmStatic
        fun e(log: String) {
            Log.e(TAG, log)
        }
    }
}
