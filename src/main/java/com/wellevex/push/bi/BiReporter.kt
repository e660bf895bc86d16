/*
 * Sends push_sdk events to the shared BI manager and merges the common parameters stored with
 * putCommonParam into every event.
 */
package com.wellevex.push.bi

import com.wellevex.common.bi.OmniCommonBIManager
import java.util.concurrent.ConcurrentHashMap

object BiReporter {

    private val commonParams = ConcurrentHashMap<String, Any>()

    fun logEvent(logType: String) {
        logEventWithParams(logType, null, false)
    }

    fun logEventWithParams(logType: String, params: Map<String, Any>?, immediatelyUpload: Boolean) {
        val finalParams = hashMapOf<String, Any>()
        // Common params are copied first, so a per-call param with the same key wins.
        finalParams.putAll(commonParams)
        params?.let {
            finalParams.putAll(it)
        }
        OmniCommonBIManager.logEvent("push_sdk", logType, finalParams, immediatelyUpload)
    }

    fun putCommonParam(key: String, value: Any) {
        commonParams[key] = value
    }
}
