package com.wellevex.nosdk

import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

class EmptyResultCallback(private val callback: OnSdkCallback<String>) : SdkApiRequests.ResultCallback {
    /**
     * Signals success to the callback with an empty string, ignoring the response body.
     */
    override fun onSuccess2(obj: JSONObject?) {
        // The response body is ignored, so every success gives callers the same "".
        callback.onSuccess("")
    }

    /**
     * Forwards an error to the wrapped callback.
     *
     * @param errorCode The error code returned by the operation.
     * @param errorDescription A human-readable description of the error; may be null if unavailable.
     */
    override fun onFailure(errorCode: Int, errorDescription: String?) {
        // A null description passes through unchanged, unlike in JsonResultCallback.
        callback.onFailed(errorCode, errorDescription)
    }
}
