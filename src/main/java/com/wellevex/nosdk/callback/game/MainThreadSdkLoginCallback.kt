/*
 * Wraps an SdkLoginCallback so that each login failure or success, including a null user, is
 * forwarded to the wrapped listener through ThreadHelper.postGameMainThread. When the listener is
 * null, the posted block does nothing.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.SdkLoginCallback

/**
 * @Description
 *  登录回调
 */
class MainThreadSdkLoginCallback(
    private val listener: SdkLoginCallback?
) : SdkLoginCallback {
    override fun onFailure(code: Int, message: String?) {
        ThreadHelper.postGameMainThread { listener?.onFailure(code, message) }
    }

    override fun onSuccess(user: User?) {
        ThreadHelper.postGameMainThread { listener?.onSuccess(user) }
    }
}
