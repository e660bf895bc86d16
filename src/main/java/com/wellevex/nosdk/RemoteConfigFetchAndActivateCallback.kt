package com.wellevex.nosdk

import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.OnFirebaseRemoteConfigFetchAndActivateCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import org.json.JSONObject

/**
 * Internal fetch-and-activate callback that adapts [OnFirebaseRemoteConfigFetchAndActivateCallback]
 * into the external [OnSdkSingleCallback] contract.
 *
 * For fetch-and-activate failure, a JSON object with `success=false`, `changed=false`,
 * and `msg` is sent to [callback] and a BI event `remoteconfig_fetch_and_activate_fail`
 * is logged with [map].
 *
 * For fetch-and-activate success, the raw JSON `result` string is passed through to [callback]
 * unchanged — no BI event is logged on success.
 *
 * @param callback The SDK-layer callback to invoke with the outcome
 * @param map BI log params; `msg` is added on failure
 */
class RemoteConfigFetchAndActivateCallback(
    private val callback: OnSdkSingleCallback<String>?,
    private val map: MutableMap<String, Any>
) : OnFirebaseRemoteConfigFetchAndActivateCallback {
    override fun onFailed(msg: String) {
        // Callers get the failure as JSON with changed=false, because nothing was activated.
        val json = JSONObject().apply {
            put("success", false)
            put("changed", false)
            put("msg", msg)
        }
        callback?.onCallback(json.toString())
        // This writes into the map passed in, so a reused map keeps this msg for later events. The
        // callback is notified before BI logging runs.
        map["msg"] = msg
        BiLogger.logSdkEventWithParams("remoteconfig_fetch_and_activate_fail", map)
    }

    override fun onSuccess(result: String) {
        // Success neither logs BI nor touches map.
        callback?.onCallback(result)
    }
}
