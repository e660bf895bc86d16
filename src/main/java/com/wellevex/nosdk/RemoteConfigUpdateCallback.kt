package com.wellevex.nosdk

import com.wellevex.nosdk.callback.OnFirebaseRemoteConfigUpdateCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback

/**
 * Update callback that wraps the SDK-layer [OnSdkSingleCallback] for Firebase Remote Config updates.
 *
 * Both [onError] and [onUpdate] forward their string to [callback]; no BI event is logged.
 *
 * @param callback The SDK-layer callback to invoke with the outcome
 */
class RemoteConfigUpdateCallback(
    private val callback: OnSdkSingleCallback<String>?
) : OnFirebaseRemoteConfigUpdateCallback {
    /**
     * Errors and updates reach the same onCallback as raw strings, so callers can tell them apart
     * only by content.
     */
    override fun onError(msg: String) {
        callback?.onCallback(msg)
    }

    override fun onUpdate(result: String) {
        callback?.onCallback(result)
    }
}
