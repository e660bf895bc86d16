package com.wellevex.common.utils

import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * ./adb shell setprop log.tag.OMNISDKDebug DEBUG 打开日志 需要app被杀死重启才生效
 * ./adb shell setprop log.tag.OMNISDKDebug ASSERT 关闭日志 需要app被杀死重启才生效
 */
class AdbDebugTools {
    companion object {
        private const val TAG = "OMNISDKDebug"

        /**
         * Null means the property has not been read yet. After the first read the result is cached
         * for the life of the process, so a setprop change only applies after a restart.
         */
        private var debug: Boolean? = null


        /**
         * logcat 调试设置  开启：./adb shell setprop log.tag.OMNISDKDebug DEBUG
         * 关闭：./adb shell setprop log.tag.OMNISDKDebug INFO
         */
        @JvmStatic
        fun isAdbDebug(): Boolean {
            if (debug != null) {
                return debug!!
            }
            // True when log.tag.OMNISDKDebug is set to DEBUG or a more verbose level.
            val isLoggable = Log.isLoggable(TAG, Log.DEBUG)
            Log.e(TAG, "OMNISDKDebug is " + if (isLoggable) "open" else "close")
            debug = isLoggable
            return isLoggable
        }
    }

}
