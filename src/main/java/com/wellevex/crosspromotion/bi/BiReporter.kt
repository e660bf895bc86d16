/*
 * Merges a shared set of parameters into each analytics event and sends it under the
 * cross_promotion_sdk category.
 */
package com.wellevex.crosspromotion.bi

import com.wellevex.common.bi.OmniCommonBIManager

internal object BiReporter {
    private val commonParams = HashMap<String, Any>()

    @JvmStatic
    fun logEvent(logType: String, params: Map<String, Any>?) {
        // Works on a copy, so per-event params can override shared keys for this event without
        // changing commonParams.
        HashMap(commonParams).also {
            if (params != null) {
                it.putAll(params)
            }
            OmniCommonBIManager.logEvent("cross_promotion_sdk", logType, it)
        }
    }

    @JvmStatic
    fun putCommonParam(key: String, value: Any) {
        commonParams[key] = value
    }
}
