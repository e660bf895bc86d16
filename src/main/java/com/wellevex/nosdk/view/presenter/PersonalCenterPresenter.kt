/*
 * Backs a personal-center screen: it fetches recommended games, shows the current user and the
 * login channels linked to it, and starts linking a new channel through a ChannelManager built
 * from the activity. Results reach the LoginViewCallback only while it is set. release nulls both
 * the view and the manager, after which no callbacks reach a view and no channel requests are
 * sent. A linkingChannel flag allows one link at a time and is cleared by either of this
 * listener's callbacks.
 */
package com.wellevex.nosdk.view.presenter

import android.app.Activity
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.ChannelItem
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.ChannelUserInfo
import com.wellevex.nosdk.callback.OnLinkChannelListener
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.manager.ChannelManager
import com.wellevex.nosdk.net.SdkApiRequests
import com.wellevex.nosdk.view.LoginViewCallback
import org.json.JSONObject

/**
 * Personal center presenter
 */

class PersonalCenterPresenter(private var view: LoginViewCallback?, activity: Activity) :
    OnLinkChannelListener {

    /**
     * Guards bindChannel and is cleared only by this listener's onSuccess or onFailure.
     */
    private var linkingChannel: Boolean = false
    /**
     * Account id from the previous loadAccountInfo call, so onUserLoaded fires on the first load
     * or when the account changes.
     */
    private var lastAccountId: String? = null
    private var manager: ChannelManager? = ChannelManager(activity)

    fun fetchGames() {
        SdkApiRequests.getRecommendGamesList(UserDataStore.getInstance().getGamesListParam(), object : SdkApiRequests.ResultCallback{
            override fun onSuccess2(result: JSONObject?) {
                val view = this@PersonalCenterPresenter.view
                // A null result or a missing gamesList array reaches ChannelItem.parseList as
                // null.
                view?.onChannelsLoaded(ChannelItem.parseList(result?.optJSONArray("gamesList")))
            }

            override fun onFailure(errorCode: Int, msg: String) {
                val view = this@PersonalCenterPresenter.view
                view?.onFailure(errorCode, msg)
            }
        })
    }

    fun release() {
        view = null
        manager = null
    }

    /*渠道登陆回调*/
    override fun onSuccess(info: Int, linkChannels: Map<Int, ChannelUserInfo>?, data: ChannelLoginData?) {
        linkingChannel = false
        view?.onLoginSuccess(info, linkChannels, data)
    }

    override fun onFailure(code: Int, info: Int, data: String?) {
        linkingChannel = false
        view?.onResult(code, info, data)
        val user = UserDataStore.getInstance().getUser()
        // When info is 2 and the current login is a guest, onCode is sent in addition to the
        // onResult already delivered above.
        if (info == 2 && user != null &&
            user.getLoginChannel() == ChannelType.LOGIN_GUEST.getChannelId()
        ) {
            LogUtils.d(
                "当前登录渠道为游客账号，同时，要绑定的账号已经是老账号了，弹框提示用户"
            )
            view?.onCode(code)
        }
    }

    fun loadAccountInfo() {
        val user = UserDataStore.getInstance().getUser()
        if (user == null) {
            LogUtils.d("PersonalCenterPresenter#getAccountInfo, user is null.")
            return
        }
        val uid = user.getAccountId()
        if (lastAccountId != uid) {
            // 切换账号或者是第一次打开账号
            LogUtils.d("切换账号或者是第一次打开账号，需要先清空绑定状态")
            view?.onUserLoaded(user)
        }
        // Recorded before the channel load, so a repeat call for the same user skips onUserLoaded
        // even if this load fails.
        lastAccountId = uid
        manager?.loadLinkChannels(object : ChannelManager.LinkChannelListener{
            override fun onSuccess(linkChannels: Map<Int, ChannelUserInfo>) {
                val view = this@PersonalCenterPresenter.view
                view?.onChannelUsersLoaded(linkChannels)
            }

            override fun onFailure(errCode: Int, msg: String) {
                // On failure the view still gets a one-entry map holding only the current login
                // channel, keyed by its channel id.
                val linkChannels = HashMap<Int, ChannelUserInfo>()
                val channelUserInfo = ChannelUserInfo()
                //当前登陆的渠道，设置为登陆渠道
                channelUserInfo.setChannelId(user.getLoginChannel())
                channelUserInfo.setPlatform("ANDROID")
                channelUserInfo.setUserId(user.getChannelUserId())
                channelUserInfo.setUserName(user.getChannelUserName())
                linkChannels[user.getLoginChannel()] = channelUserInfo
                val view = this@PersonalCenterPresenter.view
                view?.onChannelUsersLoaded(linkChannels)
            }

        }, true)
    }

    fun bindChannel(type: ChannelType) {
        if (linkingChannel) {
            LogUtils.d("正在绑定渠道，忽略")
            return
        }
        linkingChannel = true
        manager?.linkChannel(type, this)
    }

}
