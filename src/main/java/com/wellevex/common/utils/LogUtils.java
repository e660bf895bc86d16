/*
 * Thin logging front end over android.util.Log under one shared tag, which also copies every
 * message into DebugViewManager as a NORMAL_LOG entry. Debug, info and warn output reaches Logcat
 * only when the debug flag is on or the tag was loggable at DEBUG when the class loaded; error
 * output is always written.
 */
package com.wellevex.common.utils;

import android.util.Log;

import com.wellevex.common.debugview.DebugViewManager;
import com.wellevex.common.debugview.LogType;

/**
 * Log封装类
 *
 */
public class LogUtils {

    private static String tag = "wellevex_nosdk";
    /**
     * Evaluated once at class load with the default tag, so a later init with another tag does not
     * recompute it.
     */
    private static boolean adbOpen = Log.isLoggable(LogUtils.tag, Log.DEBUG);
    private static boolean debug = true;

    public static void init(String tag, boolean debug) {
        LogUtils.tag = tag;
        LogUtils.debug = debug;
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void d(String msg) {
        if (adbOpen || debug) {
            Log.d(tag, msg);
        }

        DebugViewManager.logWithTime(LogType.NORMAL_LOG, msg);
    }

    public static void d(String msg, boolean upload) {
        d(msg);
    }

    public static void i(String msg) {
        if (adbOpen || debug) {
            Log.i(tag, msg);
        }

        DebugViewManager.logWithTime(LogType.NORMAL_LOG, msg);
    }

    public static void w(String msg) {
        if (adbOpen || debug) {
            Log.w(tag, msg);
        }

        DebugViewManager.logWithTime(LogType.NORMAL_LOG, msg);
    }

    public static void e(String msg) {
        Log.e(tag, msg);
        DebugViewManager.logWithTime(LogType.NORMAL_LOG, msg);
    }

    /**
     * The exception reaches Logcat only; the debug view receives just the message.
     */
    public static void e(String msg, Exception e) {
        Log.e(tag, msg, e);
        DebugViewManager.logWithTime(LogType.NORMAL_LOG, msg);
    }
}
