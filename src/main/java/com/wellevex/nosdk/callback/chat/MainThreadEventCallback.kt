/*
 * Wraps an optional OnEventCallback<T>, re-routing onSuccess and onFailed through
 * ThreadHelper.postGameMainThread, each as a lambda calling a dispatch method. The result and
 * failure arguments pass through unchanged; a null callback receives nothing.
 */
package com.wellevex.nosdk.callback.chat

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.chat.callback.OnEventCallback

class MainThreadEventCallback<T>(private val callback: OnEventCallback<T>?) : OnEventCallback<T> {

    override fun onFailed(code: Int, msg: String) {
        ThreadHelper.postGameMainThread { dispatchFailed(code, msg) }
    }

    override fun onSuccess(result: T) {
        ThreadHelper.postGameMainThread { dispatchSuccess(result) }
    }

    private fun dispatchSuccess(result: T) {
        callback?.onSuccess(result)
    }

    private fun dispatchFailed(code: Int, msg: String) {
        callback?.onFailed(code, msg)
    }
}
