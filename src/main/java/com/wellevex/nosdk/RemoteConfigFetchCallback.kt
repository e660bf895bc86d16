package com.wellevex.nosdk

import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.OnFirebaseRemoteConfigFetchAndActivateCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import org.json.JSONObject

/**
 * Internal fetch-only callback that adapts [OnFirebaseRemoteConfigFetchAndActivateCallback]
 * into the external [OnSdkSingleCallback] contract.
 *
 * For fetch-only failure, a JSON object with `success=false` and `msg`
 * is sent to [callback] and a BI event `remoteconfig_fetch_fail` is logged with [map].
 *
 * For fetch-only success, the raw JSON `result` string is passed through to [callback]
 * unchanged — no BI event is logged on success.
 *
 * @param callback The SDK-layer callback to invoke with the outcome
 * @param map BI log params; `msg` is added on failure
 */
class RemoteConfigFetchCallback(
    private val callback: OnSdkSingleCallback<String>?,
    private val map: MutableMap<String, Any>
) : OnFirebaseRemoteConfigFetchAndActivateCallback {
    override fun onFailed(msg: String) {
        // Unlike the activate variants, this payload has no changed key, only success and msg.
        val json = JSONObject().apply {
            put("success", false)
            put("msg", msg)
        }
        callback?.onCallback(json.toString())
        // This writes into the map passed in, so a reused map keeps this msg for later events. The
        // callback is notified first.
        map["msg"] = msg
        BiLogger.logSdkEventWithParams("remoteconfig_fetch_fail", map)
    }

    override fun onSuccess(result: String) {
        // Success neither logs BI nor touches map.
        callback?.onCallback(result)
    }
}
