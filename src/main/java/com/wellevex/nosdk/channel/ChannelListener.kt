package com.wellevex.nosdk.channel

/**
 * Told which login channel the player picked in the login dialog.
 */
fun interface ChannelListener {
    fun onChannelSelected(type: ChannelType)
}
