package com.wellevex.nosdk.callback

import com.wellevex.nosdk.channel.ChannelType

/**
 * Reports an unfinished channel authorization, with the channel, error code and message.
 */
interface OnLoginChannelAuthCancelListener {

    /**
     * Trigger when the authrizing is not completed in some reasons.
     * @param channel the channel which canceled the auth.
     * @param code the error code of the failure.
     * @param msg the error message of the failure.
     */
    fun onAuthCancel(channel: ChannelType, code: Int, msg: String)

}
