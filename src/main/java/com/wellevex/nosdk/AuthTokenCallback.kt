package com.wellevex.nosdk

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

/**
 * Callback for Auth token requests.
 * Transforms the raw backend JSON response into the SDK-expected string result.
 */
class AuthTokenCallback(private val callback: OnSdkCallback<String>) : SdkApiRequests.ResultCallback {
    /**
     * Handles a successful backend response for a web auth token request.
     *
     * Extracts the `webAuthToken` field from the provided JSONObject. If the token is missing or blank,
     * the callback is notified with a failure (error code 10003) and a descriptive message. If present,
     * the token string is delivered to the success callback.
     *
     * @param obj The JSON response body containing the `webAuthToken` field.
     */
    override fun onSuccess2(obj: JSONObject?) {
        // optString yields "" for a missing key, and a null obj gives null. isNullOrBlank catches
        // both, as well as a whitespace-only token.
        val webAuthToken = obj?.optString("webAuthToken")
        if (webAuthToken.isNullOrBlank()) {
            val msg = "Request success, but the auth token is null or blank."
            LogUtils.d(msg)
            // A successful request without a usable token becomes failure 10003, so onSuccess only
            // ever receives a non-blank token.
            callback.onFailed(SDK_CALLBACK_CODES.INTERNAL_ERROR, msg)
        } else {
            callback.onSuccess(webAuthToken)
        }
    }

    /**
     * Handles a failed token request.
     *
     * @param errorCode The error code of the failed request.
     * @param errorDescription The error message of the failed request.
     */
    override fun onFailure(errorCode: Int, errorDescription: String?) {
        // Codes and descriptions pass through unchanged, and a null description stays null.
        callback.onFailed(errorCode, errorDescription)
    }
}
