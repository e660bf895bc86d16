/*
 * Relays a user info lookup outcome to the wrapped callback, either the user plus an Int-keyed map
 * of channel user info on success, or a code and message on failure, each posted via
 * ThreadHelper.postGameMainThread.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.ChannelUserInfo
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnGetUserInfoCallback

internal class MainThreadUserInfoCallback(
    private val delegate: OnGetUserInfoCallback?,
) : OnGetUserInfoCallback {

    override fun onSuccess(user: User, channelMap: Map<Int, ChannelUserInfo>?) {
        ThreadHelper.postGameMainThread { delegate?.onSuccess(user, channelMap) }
    }

    override fun onFailed(i: Int, msg: String) {
        ThreadHelper.postGameMainThread { delegate?.onFailed(i, msg) }
    }
}
