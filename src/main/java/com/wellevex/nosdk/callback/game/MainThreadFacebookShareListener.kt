/*
 * Relays share outcomes (cancel, success with an optional result map, or error) to the wrapped
 * listener, each through its own ThreadHelper.postGameMainThread block.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnFacebookShareListener

/**
 * 把 [OnFacebookShareListener] 的 3 个回调全部投到 Game main。
 */
internal class MainThreadFacebookShareListener(
    private val delegate: OnFacebookShareListener?,
) : OnFacebookShareListener {

    override fun onCancel(shareChannel: Int) {
        ThreadHelper.postGameMainThread { delegate?.onCancel(shareChannel) }
    }

    /**
     * The map reference is captured as is, so the delegate receives that same object, which may be
     * null.
     */
    override fun onSuccess(shareChannel: Int, map: Map<String, Any>?) {
        ThreadHelper.postGameMainThread { delegate?.onSuccess(shareChannel, map) }
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        ThreadHelper.postGameMainThread { delegate?.onError(errorCode, errorMsg) }
    }
}
