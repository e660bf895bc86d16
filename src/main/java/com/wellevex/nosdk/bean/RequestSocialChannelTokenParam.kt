/*
 * Carries the fields of a token request. The platform defaults to PLATFORM_AGORA, the numbers
 * default to 0 and channelName to empty.
 */
package com.wellevex.nosdk.bean

class RequestSocialChannelTokenParam {
    var platform = PLATFORM_AGORA
    var uid: Long = 0
    var channelName: String = ""
    var role = 0

    companion object {
        const val PLATFORM_AGORA = 0
        const val PLATFORM_YUNXIN = 1
    }
}
