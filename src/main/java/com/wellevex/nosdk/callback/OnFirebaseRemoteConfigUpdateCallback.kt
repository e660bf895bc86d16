package com.wellevex.nosdk.callback

/**
 * Listener for realtime Remote Config changes, reporting each update or failure.
 */
interface OnFirebaseRemoteConfigUpdateCallback {

    /**
     * Call this function when realtime configs get updated from Firebase console.
     * @param config the JSON string of config detail
     */
    fun onUpdate(config: String)

    /**
     * Call when realtime config update failed.
     * @param message the error message
     */
    fun onError(message: String)
}
