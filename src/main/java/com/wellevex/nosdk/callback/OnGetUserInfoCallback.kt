package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.ChannelUserInfo
import com.wellevex.nosdk.bean.User

/**
 * A callback for getting user's info function.
 */
interface OnGetUserInfoCallback {

    /**
     * This function will trigger when user info collected success.
     * @param user the info of the default platform's login user
     * @param channelUserInfos If there is no user data of channel available, then contains nothing.
     */
    fun onSuccess(user: User, channelUserInfos: Map<Int, ChannelUserInfo>?)

    /**
     * This function will trigger when sdk fails to get the user info.
     * @param code the error code of the failure.
     * @param msg the error message of the failure.
     */
    fun onFailed(code: Int, msg: String)

}
