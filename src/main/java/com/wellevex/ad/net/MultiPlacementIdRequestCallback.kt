/*
 * Forwards the multi-placement id request's result unchanged to the given OnCallback: success data
 * as is, and failures as a code and message.
 */
package com.wellevex.ad.net

import com.wellevex.ad.listener.OnCallback
import org.json.JSONObject

/**
 * Hands the multi-placement id config on.
 */
class MultiPlacementIdRequestCallback(private val onCallback: OnCallback<JSONObject>) : RequestCallback {
    override fun onSuccess(data: JSONObject?) = onCallback.onSuccess(data)

    override fun onFailure(code: Int, msg: String) = onCallback.onFailed(code, msg)
}
