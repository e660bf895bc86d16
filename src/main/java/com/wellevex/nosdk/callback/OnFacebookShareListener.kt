package com.wellevex.nosdk.callback

/**
 * The outcome of a Facebook share.
 */
interface OnFacebookShareListener {
    fun onCancel(shareChannel: Int)
    fun onSuccess(shareChannel: Int, result: Map<String, Any>?)
    fun onError(code: Int, message: String?)
}
