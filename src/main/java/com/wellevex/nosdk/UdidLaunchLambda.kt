package com.wellevex.nosdk

import android.content.Context
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.analytics.AppOnlineTimeManager
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams

/**
 * Lambda used as a UDID callback.
 *
 * Stores the UDID as a BI common parameter, logs the "launch" BI event, notifies
 * [AppOnlineTimeManager], and asynchronously logs the "app_check" BI event.
 */
internal class UdidLaunchLambda(
    private val isFirstLaunch: Boolean,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(udid: String) {
        // This is set before the launch event; moving it after would log launch before udid
        // becomes a common parameter.
        BiLogger.addCommonParam("udid", udid)

        val paramsMap: MutableMap<String, Any> = HashMap()
        // First launch is sent as 1 or 0, not as a boolean.
        paramsMap["is_firstlaunch"] = if (isFirstLaunch) 1 else 0
        BiLogger.logSdkEventWithParams("launch", paramsMap)

        AppOnlineTimeManager.reportPreviousSession()

        // app_check runs on a work thread, so it can land after events logged by later code.
        ThreadHelper.postWorkThread {
            reportAppCheck(context)
        }
    }
}

internal fun reportAppCheck(context: Context) {
    BiLogger.logSdkEventWithParams("app_check", EventParams.installedAppsParams(context))
}
