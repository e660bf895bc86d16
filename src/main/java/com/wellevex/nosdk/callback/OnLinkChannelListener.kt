package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.ChannelUserInfo

/**
 * The outcome of linking a channel to the account: on success the linked channels and the channel's login data; on
 * failure the channel's id first, then the code.
 */
interface OnLinkChannelListener {
    fun onSuccess(channelId: Int, linkChannels: Map<Int, ChannelUserInfo>?, data: ChannelLoginData?)
    fun onFailure(channelId: Int, code: Int, message: String?)
}
