package com.wellevex.crosspromotion.utils

import android.util.Log
import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType

/**
 * Logger for application log.
 *
 * debug: printed only when the log tag is loggable at DEBUG level, otherwise nothing is printed.
 * error: always printed.
 * Both are also forwarded to the debug view.
 */
class CrossPromotionLog {
    companion object Printer {
        private const val TAG = "CrossPromotionSdk"
        /**
         * Read once when the companion is first used, so changing the tag's log level later has no
         * effect until the process restarts.
         */
        private var debugEnabled = Log.isLoggable(TAG, Log.DEBUG)

        /** The companion itself, for callers that write `CrossPromotionLog.printer.log(...)`. */
        val printer: Printer get() = this

        fun log(msg: String) = logDebug(msg)

        fun d(msg: String) = logDebug(msg)

        /** Warning: always printed, like error. */
        fun w(msg: String) {
            Log.w(TAG, msg)
            DebugViewManager.logWithTime(LogType.NORMAL_LOG, msg)
        }

        fun logDebug(msg: String) {
            if (debugEnabled) {
                Log.d(TAG, msg)
                DebugViewManager.logWithTime(LogType.NORMAL_LOG, msg)
            }
        }

        fun logError(msg: String) {
            Log.e(TAG, msg)
            DebugViewManager.logWithTime(LogType.NORMAL_LOG, msg)
        }
    }
}
