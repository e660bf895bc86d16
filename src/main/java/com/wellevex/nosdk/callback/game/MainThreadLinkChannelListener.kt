/*
 * Relays a channel link outcome to the wrapped listener, either success with an Int-keyed map of
 * channel user info and login data, or failure with channel id, code and message, each posted
 * through ThreadHelper.postGameMainThread.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.ChannelUserInfo
import com.wellevex.nosdk.callback.OnLinkChannelListener

internal class MainThreadLinkChannelListener(
    private val delegate: OnLinkChannelListener?,
) : OnLinkChannelListener {

    override fun onSuccess(
        i: Int,
        map: Map<Int, ChannelUserInfo>?,
        data: ChannelLoginData?,
    ) {
        ThreadHelper.postGameMainThread { delegate?.onSuccess(i, map, data) }
    }

    override fun onFailure(channelId: Int, code: Int, msg: String?) {
        ThreadHelper.postGameMainThread { delegate?.onFailure(channelId, code, msg) }
    }
}
