/*
 * Hands a success value of any type T, or a failure code and message, to the wrapped callback from
 * blocks posted through ThreadHelper.postGameMainThread.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnSdkCallback

/**
 * 把 [OnSdkCallback]<T> 的回调投到 Game main。
 */
internal class MainThreadGenericCallback<T>(
    private val delegate: OnSdkCallback<T>?,
) : OnSdkCallback<T> {

    override fun onSuccess(data: T) {
        ThreadHelper.postGameMainThread { delegate?.onSuccess(data) }
    }

    override fun onFailed(errorCode: Int, errorMessage: String?) {
        ThreadHelper.postGameMainThread { delegate?.onFailed(errorCode, errorMessage) }
    }
}
