/*
 * Turns a login channel's result into an OnSdkCallback call: a success map becomes
 * ChannelLoginData tagged with this object's channel id, and a failure passes its code and message
 * straight through.
 */
package com.wellevex.nosdk.manager

import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel

class ChannelLoginCallback(
    private val channelId: Int,
    private val callback: OnSdkCallback<ChannelLoginData>
) : LoginChannel.LoginResultCallback {


    /**
     * The ChannelType argument is ignored; the id comes from the constructor.
     */
    override fun onLoginSuccess(type: ChannelType?, map: Map<String, Any>?) {
        val channelLoginData = ChannelLoginData().apply {
            channelId = this@ChannelLoginCallback.channelId
            // Each missing key, or a null map, gives an empty string; a value that is present but
            // not a String makes the cast throw ClassCastException.
            channelLoginToken = map?.get("token") as String? ?: ""
            channelUserId = map?.get("user_id") as String? ?: ""
            channelUserName = map?.get("user_name") as String? ?: ""
            channelUserIconUrl = map?.get("user_icon_url") as String? ?: ""
            channelUserFirstName = map?.get("user_first_name") as String? ?: ""
            channelUserLastName = map?.get("user_last_name") as String? ?: ""
            channelLoginAccount = map?.get("user_account") as String? ?: ""
        }
        callback.onSuccess(channelLoginData)
    }

    override fun onLoginFailure(type: ChannelType?, code: Int, message: String?) {
        callback.onFailed(code, message)
    }
}
