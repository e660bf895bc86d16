package com.wellevex.nosdk.callback

/**
 * The result of SDK init.
 */
interface SdkInitCallback {
    fun onSuccess()
    fun onFailure(code: Int, message: String?)
}
