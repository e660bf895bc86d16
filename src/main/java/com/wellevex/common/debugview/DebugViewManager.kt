/*
 * Process-wide entry point that routes log text to a single SdkDebugFloatView. Until that view
 * exists, logs are buffered in two maps; showFloatView creates the view and replays the buffers
 * under the same lock that the log paths use. After that, each log is posted to the UI thread. The
 * isInited flag gates show, hide and the plain log calls, and the logIgnoreInit variants skip it.
 * Environment labels set before the view exists are held in tempEnvText.
 */
package com.wellevex.common.debugview

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.TextView
import com.wellevex.common.utils.ThreadHelper
import com.safedk.android.utils.Logger
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object DebugViewManager {

    private const val TAG = "OMNISDK—DebugView"

    /**
     * Without init, log and logWithTime drop input silently, while show and hide log an error.
     */
    private var isInited = false

    private var mDebugFloatView: SdkDebugFloatView? = null

    /**
     * SimpleDateFormat is not thread-safe and logs arrive from any thread, so each thread gets its
     * own instance.
     */
    private val timeFormat = object : ThreadLocal<DateFormat>() {
        override fun initialValue(): DateFormat {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        }
    }
    /**
     * Per-type buffer of lines logged before the float view exists; its monitor also serves as the
     * lock around creating the view.
     */
    private val tempTagLogsMap = ConcurrentHashMap<LogType, ArrayList<String>>()
    /**
     * Holds one entry per ToolsType, so a later buffered entry for the same type replaces the
     * earlier one.
     */
    private val tempCheckToolLogsMap = ConcurrentHashMap<ToolsType, String>()

    var tempEnvText: String? = null

    @JvmStatic
    fun init() {

        if (isInited) {
            return
        }

        isInited = true
    }

    @JvmStatic
    fun show(activity: Activity, env: Int) {

        if (!isInited) {
            Log.e(TAG, "Must call init first.")
            return
        }

        // Posted to the UI thread because the dialog and the overlay window must be created there.
        ThreadHelper.postUIThread {
            // 获取悬浮窗权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(activity)) {
                    AlertDialog.Builder(activity)
                        .setMessage("需要开启悬浮球权限？")
                        .setPositiveButton("开启") { di, _ ->
                            di.dismiss()
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${activity.packageName}")
                            ).apply {
                                // NEW_TASK starts the system overlay settings screen as its own
                                // task.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }

            showFloatView(activity, env)
        }

    }

    @JvmStatic
    fun hide() {
        if (!isInited) {
            Log.e(TAG, "Must call init first.")
            return
        }
        ThreadHelper.postUIThread {
            mDebugFloatView?.hide()
        }
    }

    @JvmStatic
    fun changeEnv(env: Int) {
        ThreadHelper.postUIThread {
            // For example, env 2 gives the third label; any value outside 0 to 3 gives the
            // fallback label.
            val envString = when (env) {
                0 -> "正式"
                1 -> "预发"
                2 -> "测试"
                3 -> "QA1"
                else -> "未知"
            }
            if (mDebugFloatView != null) {
                val envTextView = mDebugFloatView?.view as? TextView
                envTextView?.text = envString
                tempEnvText = null
            } else {
                // No view yet, so the label is kept until showFloatView applies it.
                tempEnvText = envString
            }
        }
    }

    private fun showFloatView(activity: Activity, env: Int) {

        // Uses the same lock as addLog, so no line can be buffered after the buffer has been
        // drained into the new view and then be lost.
        synchronized(tempTagLogsMap) {
            if (mDebugFloatView == null) {
                mDebugFloatView = SdkDebugFloatView(activity, env).also {
                    tempTagLogsMap.forEach { (logType, logs) ->
                        if (logs.isNotEmpty()) {
                            it.addLogs(logType, logs)
                        }
                    }
                    tempTagLogsMap.clear()

                    tempCheckToolLogsMap.forEach { (type, content) ->
                        it.addLog(LogType.CHECK_TOOL, type, content)
                    }
                }
            }
        }
        // Runs on every call, whether or not the view was just created.
        mDebugFloatView?.show()

        tempEnvText?.let {
            val envTextView = mDebugFloatView?.view as? TextView
            envTextView?.text = it
        }
    }

    @JvmStatic
    fun logWithTime(
        logType: LogType,
        log: String
    ) {
        if (!isInited) {
            return
        }

        // Prefixes a timestamp line in yyyy-MM-dd HH:mm:ss form, followed by the message.
        addLog(logType, "${timeFormat.get()?.format(Date())}\n$log")
    }

    @JvmStatic
    fun log(logType: LogType, log: String) {
        if (!isInited) {
            return
        }

        addLog(logType, log)
    }

    @JvmStatic
    fun logIgnoreInit(logType: LogType, log: String) {
        addLog(logType, log)
    }

    @JvmStatic
    fun logIgnoreInitWithTime(logType: LogType, log: String) {
        addLog(logType, "${timeFormat.get()?.format(Date())}\n$log")
    }

    @JvmStatic
    fun logIgnoreInit(logType: LogType, type: ToolsType, content: String? = "") {

        synchronized(tempTagLogsMap) {
            if (mDebugFloatView == null) {
                // Kotlin's toString on a null content stores the text "null" here, while the live
                // path passes null through.
                tempCheckToolLogsMap[type] = content.toString()
                return
            }
        }

        ThreadHelper.postUIThread {
            mDebugFloatView?.addLog(logType, type, content)
        }
    }

    /**
     * Every entry gets a trailing newline; each type's buffer list is created on its first line.
     */
    private fun addLog(logType: LogType, log: String) {

        synchronized(tempTagLogsMap) {
            if (mDebugFloatView == null) {

                if (tempTagLogsMap[logType] == null) {
                    tempTagLogsMap[logType] = ArrayList()
                }
                tempTagLogsMap[logType]?.add("${log}\n")
                return
            }
        }

        ThreadHelper.postUIThread {
            mDebugFloatView?.addLog(logType, "${log}\n")
        }

    }

    @JvmStatic
    fun safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity: Activity, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        activity.startActivity(intent)
    }

}
