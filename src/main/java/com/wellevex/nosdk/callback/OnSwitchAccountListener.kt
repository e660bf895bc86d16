package com.wellevex.nosdk.callback

/**
 * Told when the user switches to the account of another channel.
 */
interface OnSwitchAccountListener {
    fun onSwitchAccount(channelId: Int)
}
