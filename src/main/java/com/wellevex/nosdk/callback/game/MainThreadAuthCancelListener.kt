/*
 * Relays a login channel auth cancel, with its channel type, code and message, to the wrapped
 * listener through ThreadHelper.postGameMainThread.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnLoginChannelAuthCancelListener
import com.wellevex.nosdk.channel.ChannelType

internal class MainThreadAuthCancelListener(
    private val delegate: OnLoginChannelAuthCancelListener,
) : OnLoginChannelAuthCancelListener {

    /**
     * The delegate is non-null here, so every posted block calls it.
     */
    override fun onAuthCancel(channelType: ChannelType, i: Int, msg: String) {
        ThreadHelper.postGameMainThread { delegate.onAuthCancel(channelType, i, msg) }
    }
}
