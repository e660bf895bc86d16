package com.wellevex.nosdk.callback

/**
 * A callback for Getting the Firebase Remote Config.
 */
interface OnFirebaseRemoteConfigFetchAndActivateCallback {

    /**
     * Getting the config successfully.
     * @param result the String of config value
     */
    fun onSuccess(result: String)

    /**
     * Failed to get the config.
     * @param message the error message from SDK
     */
    fun onFailed(message: String)
}
