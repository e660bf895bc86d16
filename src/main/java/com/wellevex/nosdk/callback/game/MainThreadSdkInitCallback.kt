/*
 * Wraps an SdkInitCallback so that each init result is handed to ThreadHelper.postGameMainThread
 * before it reaches the wrapped listener. When the listener is null, the posted block does
 * nothing.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.SdkInitCallback

/**
 * @Description
 *  SDK初始化监听器
 */
class MainThreadSdkInitCallback(
    private val listener: SdkInitCallback?
) : SdkInitCallback {
    override fun onFailure(code: Int, message: String?) {
        ThreadHelper.postGameMainThread { listener?.onFailure(code, message) }
    }

    override fun onSuccess() {
        ThreadHelper.postGameMainThread { listener?.onSuccess() }
    }

}
