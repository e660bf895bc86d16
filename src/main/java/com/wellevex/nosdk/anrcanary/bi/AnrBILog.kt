package com.wellevex.nosdk.anrcanary.bi

import com.wellevex.common.bi.OmniCommonBIManager

/**
 * ANR events for BI, under the SDK's tag.
 */
object AnrBILog {
    @JvmStatic
    fun logSdk(logType: String, params: Map<String, Any>) {
        OmniCommonBIManager.logEvent("sdk", logType, params, true)
    }
}
