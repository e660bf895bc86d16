package com.wellevex.nosdk

import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES

internal class AdIdCallback(
    private val callback: OnSdkCallback<String>
) : (String) -> Unit {
    /**
     * Receives an advertising ID and forwards it to the provided callback: delivers the ID on success or reports a failure otherwise.
     *
     * @param adId The advertising ID or an empty string if not available.
     */
    override fun invoke(adId: String) {
        // Empty or whitespace-only IDs count as failure with code 10003, the same code
        // AuthTokenCallback uses for a missing token.
        if (adId.isNotBlank()) {
            callback.onSuccess(adId)
        } else {
            callback.onFailed(SDK_CALLBACK_CODES.INTERNAL_ERROR, "Get google adId fail.")
        }
    }
}
