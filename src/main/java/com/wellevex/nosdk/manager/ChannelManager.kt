package com.wellevex.nosdk.manager

import android.app.Activity
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.ChannelUserInfo
import com.wellevex.nosdk.callback.OnLinkChannelListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONArray
import org.json.JSONObject

/**
 * The channels linked to the logged-in account (`/login/account/info`) and the linking of one more
 * (`/login/account/bind`), which takes the channel's own login data first.
 */
class ChannelManager(private val activity: Activity) {

    interface LinkChannelListener {
        fun onSuccess(linkChannels: Map<Int, ChannelUserInfo>)
        fun onFailure(code: Int, msg: String)
    }

    /**
     * With refresh false, the channels loaded last for this account are given without a request.
     */
    fun loadLinkChannels(listener: LinkChannelListener, refresh: Boolean) {
        val user = UserDataStore.getInstance().getUser()
        if (user == null) {
            listener.onFailure(10011, "Login first.")
            return
        }
        val cached = linkChannels
        if (!refresh && cached != null && cachedAccountId == user.accountId) {
            listener.onSuccess(cached)
            return
        }
        SdkApiRequests.getAccountInfo(user.token, object : SdkApiRequests.ResultCallback {
            override fun onSuccess2(data: JSONObject?) {
                val channels = parseChannels(data?.optJSONArray("channels"))
                linkChannels = channels
                cachedAccountId = user.accountId
                listener.onSuccess(channels)
            }

            override fun onFailure(status: Int, msg: String?) {
                listener.onFailure(status, msg ?: "")
            }
        })
    }

    fun getLinkChannelUserInfo(listener: LinkChannelListener) {
        loadLinkChannels(listener, false)
    }

    /**
     * The channel logs in for its data only (no SDK login); its token and user id then bind to
     * the account. The listener gets the channel id with either outcome.
     */
    fun linkChannel(type: ChannelType, listener: OnLinkChannelListener) {
        val user = UserDataStore.getInstance().getUser()
        val loginManager = OmniSdkApiManager.getInstance().loginManager
        if (user == null || loginManager == null) {
            listener.onFailure(10011, type.channelId, "Login first.")
            return
        }
        loginManager.loginForChannelData(type, object : OnSdkCallback<ChannelLoginData> {
            override fun onSuccess(data: ChannelLoginData) {
                SdkApiRequests.bindAccount(user.token, type.channelId, data.channelUserId ?: "",
                    data.channelLoginToken ?: "", object : SdkApiRequests.ResultCallback {
                        override fun onSuccess2(result: JSONObject?) {
                            LogUtils.d("Link channel ${type.channelId} success.")
                            loadLinkChannels(object : LinkChannelListener {
                                override fun onSuccess(linkChannels: Map<Int, ChannelUserInfo>) {
                                    listener.onSuccess(type.channelId, linkChannels, data)
                                }

                                override fun onFailure(code: Int, msg: String) {
                                    listener.onSuccess(type.channelId, null, data)
                                }
                            }, true)
                        }

                        override fun onFailure(status: Int, msg: String?) {
                            listener.onFailure(status, type.channelId, msg)
                        }
                    })
            }

            override fun onFailed(code: Int, msg: String?) {
                listener.onFailure(code, type.channelId, msg)
            }
        })
    }

    companion object {
        /** Set once an SDK login has succeeded in this process. */
        @JvmStatic
        var hasLoggedIn = false

        private var linkChannels: Map<Int, ChannelUserInfo>? = null
        private var cachedAccountId: String? = null

        private fun parseChannels(array: JSONArray?): Map<Int, ChannelUserInfo> {
            val map = HashMap<Int, ChannelUserInfo>()
            for (i in 0 until (array?.length() ?: 0)) {
                val json = array?.optJSONObject(i) ?: continue
                val info = ChannelUserInfo()
                info.setChannelId(json.optInt("channelID"))
                info.setPlatform(json.optString("platform"))
                info.setUserId(json.optString("userID"))
                info.setUserName(json.optString("userName"))
                map[info.getChannelId()] = info
            }
            return map
        }
    }
}
