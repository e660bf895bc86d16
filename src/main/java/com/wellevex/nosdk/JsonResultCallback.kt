package com.wellevex.nosdk

import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.net.SdkApiRequests
import com.wellevex.nosdk.utils.ResponseJsonUtils
import org.json.JSONObject

/**
 * Both outcomes go through the same onCallback, so callers tell success from failure only by the
 * mapped JSON content.
 */
class JsonResultCallback(private val callback: OnSdkSingleCallback<String>) : SdkApiRequests.ResultCallback {
    /**
     * Handles a successful response by mapping the response JSON to an SDK result JSON string.
     *
     * Converts the provided [obj] into the SDK's JSON result format and delivers it via [callback].
     *
     * @param obj Optional JSON response object; may be null.
     */
    override fun onSuccess2(obj: JSONObject?) {
        callback.onCallback(ResponseJsonUtils.buildResponse(obj, ""))
    }

    /**
     * Handles request failures and delivers a formatted SDK error JSON string to the callback.
     *
     * @param errorCode The error code from the failed request.
     * @param errorDescription The human-readable error description.
     */
    override fun onFailure(errorCode: Int, errorDescription: String?) {
        // A null description becomes "", so toResult always gets a non-null message. errorCode is
        // dropped and never reaches the callback.
        callback.onCallback(ResponseJsonUtils.buildResponse(null, errorDescription ?: ""))
    }
}
