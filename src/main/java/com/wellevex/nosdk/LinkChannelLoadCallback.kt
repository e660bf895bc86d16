package com.wellevex.nosdk

import com.wellevex.nosdk.bean.ChannelUserInfo
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnGetUserInfoCallback
import com.wellevex.nosdk.manager.ChannelManager

class LinkChannelLoadCallback(
    private val callback: OnGetUserInfoCallback,
    private val user: User
) : ChannelManager.LinkChannelListener {
    /**
     * Receives mapping of linked channel user info and notifies the outer callback with the user and the map.
     *
     * @param linkChannelUserInfoMaps Map from channel ID to its corresponding ChannelUserInfo.
     */
    override fun onSuccess(linkChannelUserInfoMaps: Map<Int, ChannelUserInfo>) {
        // The user fixed at construction is delivered with the map, so an empty map still counts
        // as success.
        callback.onSuccess(user, linkChannelUserInfoMaps)
    }

    /**
     * Notifies the provided callback that user info retrieval failed.
     *
     * @param errorCode Numeric error code representing the failure.
     * @param errorDescription Human-readable description of the failure.
     */
    override fun onFailure(errorCode: Int, errorDescription: String) {
        // The user is not passed on failure; only the code and description reach callback.
        callback.onFailed(errorCode, errorDescription)
    }
}
