package com.wellevex.nosdk

import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

class TokenCallback(private val callback: OnSdkCallback<String>) : SdkApiRequests.ResultCallback {
    /**
     * Forwards a token value from a response object to the provided callback's success handler.
     *
     * @param obj JSON object expected to contain a "token" string; if `obj` is null, null is passed to the callback's success handler.
     */
    override fun onSuccess2(obj: JSONObject?) {
        // A missing "token" key yields "" from optString, and so does a null obj. Unlike
        // AuthTokenCallback, a blank token is not rejected.
        callback.onSuccess(obj?.optString("token") ?: "")
    }

    /**
     * Forward a failure result to the registered callback's failed handler.
     *
     * @param errorCode The error code returned from the operation.
     * @param errorDescription A human-readable description of the error.
     */
    override fun onFailure(errorCode: Int, errorDescription: String?) {
        callback.onFailed(errorCode, errorDescription)
    }
}
