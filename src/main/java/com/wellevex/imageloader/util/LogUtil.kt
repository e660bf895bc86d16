package com.wellevex.imageloader.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * Log of the image loader: debug lines are written when the app is debuggable or the tag is
 * loggable; errors always.
 */
object LogUtil {

    private const val TAG = "WellevexImageLoader"

    private var debug = Log.isLoggable(TAG, Log.DEBUG)

    fun init(context: Context) {
        debug = debug || context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun d(msg: String) {
        if (debug) {
            Log.d(TAG, msg)
        }
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
