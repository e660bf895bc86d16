/*
 * Holds a login channel with a server-side priority and a local priority, both -1 until set.
 * channelPriority gives a fixed ranking to four channels.
 */
package com.wellevex.nosdk.bean

import com.wellevex.nosdk.channel.ChannelType

class ChannelServerConfig {
    var channel: ChannelType? = null

    var serverPriority: Int = -1

    var localPriority: Int = -1

    override fun toString(): String =
        "ChannelServerConfig(channel=$channel, serverPriority=$serverPriority, localPriority=$localPriority)"

    companion object {
        /**
         * LOGIN_FACE_BOOK 5, LOGIN_GOOGLE_PLAY 4, LOGIN_WELLEVEX_163 3, LOGIN_SNAP_CHAT 2;
         * everything else gives -1.
         */
        @JvmStatic
        fun channelPriority(channel: ChannelType?): Int = when(channel) {
            // A null channel gets the same -1 as any unlisted channel, so callers cannot tell the
            // two apart by the result.
            null -> -1
            ChannelType.LOGIN_WELLEVEX_163 -> 3
            ChannelType.LOGIN_SNAP_CHAT -> 2
            ChannelType.LOGIN_GOOGLE_PLAY -> 4
            ChannelType.LOGIN_FACE_BOOK -> 5
            else -> -1
        }
    }
}
