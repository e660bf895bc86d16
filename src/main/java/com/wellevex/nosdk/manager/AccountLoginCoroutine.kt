/*
 * Logs in with a transfer code. It gets or creates the guest id and sends it to the server with
 * the stored age-gate item and the code. On success it builds a User from the response, puts the
 * returned pop-box list on the manager, adds analytics common params and hands the user to
 * manager.onLoginSuccess. On failure only the login callback's onFailure runs, with an empty
 * message if the server gave none.
 */
package com.wellevex.nosdk.manager

import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.channel.login.impl.GuestLogin
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SuspendNetApi
import org.json.JSONObject

suspend fun accountLogin(manager: LoginManager2, transferCode: String) {
    val guestId = GuestLogin.getOrCreateGuestId()
    //向服务器请求
    val result =
        SuspendNetApi.transferLogin(UserDataStore.getInstance().ageGateItem, guestId, transferCode)
    if (!result.success) {
        manager.loginCallback?.onFailure(result.code, result.message ?: "")
        return
    }
    // If data is null, every user field below stays null; if data exists but a key is missing,
    // optString gives an empty string instead.
    val data = result.data as JSONObject?
    //配置参数
    val user = User()
    user.accountId = data?.optString("aid")
    user.globalId = data?.optString("gid")
    user.token = data?.optString("noToken")
    user.userName = data?.optString("uname")
    user.loginChannel = 0
    user.channelUserName = ""

    //获取弹框列表
    manager.popBoxes = PopBoxBean.format(data?.optJSONArray("box"))
    //添加全局参数
    BiLogger.addCommonParam("channel", user.loginChannel)
    BiLogger.addCommonParam("sdk_account_id", user.accountId)
    BiLogger.addCommonParam("gid", user.globalId)
    manager.onLoginSuccess(user)
}
