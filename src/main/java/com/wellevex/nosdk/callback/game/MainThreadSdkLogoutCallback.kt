/*
 * Wraps an SdkLogoutCallback and forwards onLogout through ThreadHelper.postGameMainThread. Unlike
 * the sibling wrappers, nothing is posted when the listener is null.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.SdkLogoutCallback

/**
 * @Description
 *  登出回调监听器
 */
class MainThreadSdkLogoutCallback(
    private val listener: SdkLogoutCallback?
) : SdkLogoutCallback {
    override fun onLogout() {
        listener?.let { ThreadHelper.postGameMainThread { it.onLogout() } }
    }
}
