/*
 * Forwards success and failure results unchanged to the wrapped callback through
 * ThreadHelper.postGameMainThread; with a null callback, nothing is delivered.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.listener.OnCallback
import com.wellevex.common.utils.ThreadHelper

class OnCallbackImpl<T>(private val callback: OnCallback<T>?) : OnCallback<T> {
    override fun onSuccess(data: T?) {
        ThreadHelper.postGameMainThread { callback?.onSuccess(data) }
    }

    override fun onFailed(code: Int, msg: String) {
        ThreadHelper.postGameMainThread { callback?.onFailed(code, msg) }
    }
}
