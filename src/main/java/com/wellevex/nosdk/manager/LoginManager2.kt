/*
 * Drives SDK login for one activity. It chooses between replaying a cached token, a guest-only
 * login for users who fail the age gate, a guest auto login, or showing a login dialog, and then
 * runs the chosen channel. Channel results go to one shared result callback: a guest login builds
 * the User directly, while other channels first exchange their channel token with the server in
 * authChannelToken. Guest, token-exchange and token-replay successes all end in onLoginSuccess,
 * which may hold back the final steps (saving, popups, age upload, the game callback) until a
 * consent or privacy popup is done. Mutable fields such as loginCallback, loginInProgress,
 * popBoxes and gamePrivacyBean are set by the public entry points and read by later asynchronous
 * callbacks, so an entry point must run before any channel reports back.
 */
package com.wellevex.nosdk.manager

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType
import com.wellevex.common.debugview.ToolsType
import com.wellevex.common.tool.DelegateFragment
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.NotchUtils
import com.wellevex.common.utils.ScheduledRunnable
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.common.utils.ToastUtils
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.ChannelUserInfo
import com.wellevex.nosdk.bean.LoginMode
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnLoginChannelAuthCancelListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.callback.SdkLoginCallback
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.channel.login.impl.FacebookLoginChannel
import com.wellevex.nosdk.channel.login.impl.GooglePlayLoginDispatcher
import com.wellevex.nosdk.channel.login.impl.GuestLogin
import com.wellevex.nosdk.channel.login.impl.WellevexLoginChannel
import com.wellevex.nosdk.channel.login.impl.SnapChatLogin
import com.wellevex.nosdk.cmp.CmpManager
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.constants.ChannelTokenStatus
import com.wellevex.nosdk.constants.ErrorCodes
import com.wellevex.nosdk.constants.LawRegions
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import com.wellevex.nosdk.utils.AgeGateChecker
import com.wellevex.nosdk.utils.DialogUtils
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.utils.RomUtils
import com.wellevex.nosdk.view.dialog.LoadingDialog
import com.wellevex.nosdk.view.dialog.LoginDialog

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * 登錄管理類
 */
class LoginManager2(internal val activity: Activity) {
    /**
     * Read only in login, and only when there is no cached token and the user passed the age gate.
     * GUEST_AUTO_LOGIN_MODE then skips the dialog and logs in as guest.
     */
    internal var loginMode = LoginMode.PLATFORM_LOGIN_MODE
    /**
     * Overwritten by each public login entry point, so if logins overlap only the most recent
     * caller hears the result.
     */
    internal var loginCallback: SdkLoginCallback? = null
    /**
     * Built lazily once and reused, so every channel passed through startChannelLogin reports into
     * the same handler.
     */
    private var channelLoginCallback: LoginChannel.LoginResultCallback? = null
    /**
     * This and the channel fields below stay null until first resolved. A disabled channel stays
     * null. queryFacebookFriends also creates the Facebook channel, without the GameConfig check.
     */
    private var guestLoginChannel: GuestLogin? = null
    private var googleLoginChannel: GooglePlayLoginDispatcher? = null
    private var facebookLoginChannel: FacebookLoginChannel? = null
    private var wellevex163LoginChannel: WellevexLoginChannel? = null
    private var snapChatLoginChannel: SnapChatLogin? = null
    /**
     * When true, a failure shows a toast and returns the user to the login dialog instead of
     * reaching loginCallback. login sets it from the age-gate result. The direct entry points and
     * the dialog's back and cancel actions set it to false.
     */
    internal var loginInProgress = false
    /**
     * Reused across requests. It is never created in silent mode, so dismissLoadingDialog then has
     * nothing to dismiss.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * The dialog currently offered to the user, if any. It is cleared by back, by release, and in
     * onLoginSuccess when still showing.
     */
    private var loginDialog: LoginDialog? = null
    /**
     * Pop-box configs from the latest login response, keyed by number. Key 1 is the privacy box
     * read in onLoginSuccess. It is set to null once the post-login steps run.
     */
    internal var popBoxes: Map<Int, PopBoxBean>? = null
    private var delegateFragment: DelegateFragment? = null
    /**
     * Set once by setAuthCancelListener. It is attached to the last channel only after a
     * successful token auto login.
     */
    private var authCancelListener: LoginChannel.AuthCancelListener? = null
    /**
     * onLoginSuccess resets this before deciding on dialogs, so only code that runs after that
     * reset and before the post-login steps can make the game-privacy branch apply.
     * userAgreePrivacy consumes it.
     */
    internal var gamePrivacyBean: PopBoxBean? = null
    /**
     * Called with null when the CMP dialog is opened.
     */
    internal var privacyViewListener: OnSdkSingleCallback<Any?>? = null

    init {
        // The fragment transaction is posted to the UI thread. Until that post runs,
        // delegateFragment is null, and resolveChannelLogin passes whatever value it holds at that
        // moment to the Google Play, Facebook and Wellevex channels.
        ThreadHelper.postUIThread {
            delegateFragment = DelegateFragment()
            delegateFragment?.setOnActivityResultListener { requestCode, resultCode, data ->
                dispatchActivityResult(requestCode, resultCode, data)
            }
            // commitAllowingStateLoss avoids an exception if the activity state is already saved.
            // executePendingTransactions attaches the fragment now rather than on a later loop
            // pass.
            activity.fragmentManager.beginTransaction().add(delegateFragment, "Delegate").commitAllowingStateLoss()
            activity.fragmentManager.executePendingTransactions()
        }
    }

    /**
     * Forwards every activity result that the delegate fragment receives to each Facebook, Google
     * Play and Wellevex channel created so far, with the same request code. Guest and SnapChat
     * never receive results here.
     */
    private fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (facebookLoginChannel != null) {
            facebookLoginChannel!!.onActivityResult(requestCode, resultCode, data)
        }
        if (googleLoginChannel != null) {
            googleLoginChannel!!.onActivityResult(requestCode, resultCode, data)
        }
        if (wellevex163LoginChannel != null) {
            wellevex163LoginChannel!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A null type returns silently, so no callback fires at all. Setting the shared result
     * callback is the only call made on the channel, so control passes to the channel there, and
     * the outcome arrives later in startChannelLoginCallback.
     */
    internal fun startChannelLogin(channelType: ChannelType?) {
        if (channelType == null) {
            return
        }
        val channelLogin = resolveChannelLogin(channelType)
        if (channelLogin == null) {
            // An unsupported or disabled channel is reported through showLoginError. While
            // loginInProgress is true, that brings the login dialog back.
            showLoginError(SDK_CALLBACK_CODES.INTERNAL_ERROR, "Unknown error.")
            LogUtils.e("不支持的渠道！")
            return
        }
        BiLogger.logSdkEventWithParams("channel_login", EventParams.channelParams(channelType.channelId))
        channelLogin.setLoginResultCallback(startChannelLoginCallback())
    }

    /**
     * Builds the shared handler on first use and returns the cached one afterwards.
     */
    private fun startChannelLoginCallback(): LoginChannel.LoginResultCallback {
        if (channelLoginCallback == null) {
            channelLoginCallback = object : LoginChannel.LoginResultCallback {
                override fun onLoginSuccess(channelType: ChannelType, params: Map<String, Any>) {
                    BiLogger.logSdkEventWithParams("channel_login_success", EventParams.channelParams(channelType.channelId))
                    LogUtils.d("Login Success： " + channelType.text + ", " + params)
                    // Guest login skips the server token exchange because the guest channel's
                    // params already hold the SDK account. Each missing string becomes empty.
                    if (channelType == ChannelType.LOGIN_GUEST) {
                        val user = User()
                        user.accountId = (params["user_id"] as String?) ?: ""
                        user.globalId = (params["global_id"] as String?) ?: ""
                        user.userName = (params["user_name"] as String?) ?: ""
                        user.token = (params["token"] as String?) ?: ""
                        user.loginChannel = channelType.channelId
                        user.channelUserName = ""
                        // Stored so that onLoginSuccess can find the privacy pop box under key 1.
                        popBoxes = PopBoxBean.format(params["box_data"] as JSONArray?)
                        // The channel, account and global id are added as common analytics params
                        // before onLoginSuccess runs.
                        BiLogger.addCommonParam("channel", user.loginChannel)
                        BiLogger.addCommonParam("sdk_account_id", user.accountId)
                        BiLogger.addCommonParam("gid", user.globalId)
                        onLoginSuccess(user) // 登錄成功
                    } else {
                        // The other channels return a channel token that must be exchanged for an
                        // SDK token before the user counts as logged in.
                        authChannelToken(channelType.channelId, params) // 渠道登錄成功
                    }
                }

                override fun onLoginFailure(channelType: ChannelType, code: Int, msg: String) {
                    BiLogger.logSdkEventWithParams("channel_login_fail", EventParams.channelCodeMessageParams(channelType.channelId, code, msg))
                    LogUtils.e(channelType.text + ": Login failure: code " + code + ", msg = " + msg)
                    // showLoginError decides from loginInProgress whether the user sees the dialog
                    // again or the game gets onFailure.
                    showLoginError(code, msg) // 渠道登錄失敗
                }
            }
        }
        return channelLoginCallback!!
    }

    /**
     * 登錄成功回調(渠道登錄 / 自動登錄)
     */
    internal fun onLoginSuccess(user: User) {
        // The logout flag is cleared first, before any dialog or callback work.
        UserDataStore.getInstance().setLogout(false)
        // The dialog is dismissed and dropped only if it is still showing. A hidden dialog keeps
        // its reference.
        if (loginDialog != null) {
            if (loginDialog!!.isShowing) {
                loginDialog!!.dismiss()
                loginDialog = null
            }
        }
        // The post-login steps are wrapped so they can run either right away or later from a
        // consent or privacy listener, which receives this runnable. Their order is: drop
        // popBoxes, save the user, show the success popup, upload the age state, save user info or
        // attach privacy data, call the game, resume web store auth, set hasLoggedIn, and check
        // the Google tip.
        val performActionAfterDialog = Runnable {
            popBoxes = null
            saveUserData(user)
            showLoginSuccessPopup(user)
            uploadAgeGateStatus(user)
            // Without game-defined privacy, or with no pending bean, user info is saved now.
            // Otherwise the bean's fields are written as JSON into user.privacyInfo for the game
            // to see, and the save waits until userAgreePrivacy.
            if (!GameConfig.useGameDefinePrivacy || gamePrivacyBean == null) {
                UserManager.saveUserInfo3(user.token, user.loginChannel, user.channelUserAccount)
            } else {
                LogUtils.d("Login success, use game define privacy and the gameUsePrivacyBean is not null.")
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("subType", gamePrivacyBean?.subType)
                    jsonObject.put("version", gamePrivacyBean?.version)
                    jsonObject.put("url", gamePrivacyBean?.url_1)
                    jsonObject.put("url2", gamePrivacyBean?.url_2)
                    jsonObject.put("showMailAllow", gamePrivacyBean?.showMailAllow)
                    jsonObject.put("defaultMailAllow", gamePrivacyBean?.defaultMailAllow)
                    user.privacyInfo = jsonObject.toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The game hears of success only after the local store has been written, so it can
            // read the new token from UserDataStore.
            loginCallback?.onSuccess(user)
            WebStoreManager.resumeAuth(activity)
            ChannelManager.hasLoggedIn = true
            checkGoogleLoginTips(user)
        }
        // Set whenever a dialog path takes over running performActionAfterDialog, so the steps do
        // not run twice.
        var showCmpDialog = false
        gamePrivacyBean = null
        val privacyPopBox = popBoxes?.get(1)
        val cmpConfig = SdkConfigStore.cmpConfig
        // Example: with no box 1 the mail-allow flag becomes 0. Otherwise it copies box 1's
        // showMailAllow value.
        SdkConfigStore.showMailAllow = if (privacyPopBox == null) 0 else privacyPopBox.showMailAllow
        // The CMP path runs only when the law region is GDPR (1) and the CMP switch is on. It
        // opens when consent needs updating or privacy box 1 has not been seen. When this path is
        // taken but shows nothing, the plain privacy popup below is not tried either.
        if (SdkConfigStore.lawRegion == LawRegions.LAW_REGION_GDPR && cmpConfig != null && cmpConfig.cmpSwitch == 1) {
            if (CmpManager.needsConsentUpdate(activity) || privacyPopBox != null && !privacyPopBox.isExist) {
                LogUtils.d("Show cmp dialog.")
                showCmpDialog = true
                // PrivacyAgreeListener holds the runnable, so on this path the post-login steps,
                // including loginCallback.onSuccess, run only through it.
                CmpManager.showCmpDialog(cmpConfig, activity, PrivacyAgreeListener(privacyPopBox, performActionAfterDialog, this, user), false)
                if (privacyViewListener != null) {
                    privacyViewListener!!.onCallback(null)
                }
            }
        } else {
            // Outside the CMP path, an unseen privacy box 1 opens the plain privacy popup in a
            // coroutine on the main thread. That popup also receives the runnable.
            if (privacyPopBox != null && !privacyPopBox.isExist) {
                showCmpDialog = true
                GlobalScope.launch(Dispatchers.Main, block = { showPrivacyPopup(user, privacyPopBox, this@LoginManager2, performActionAfterDialog) })
            }
        }
        // No dialog was opened, so the post-login steps run synchronously before this method
        // returns.
        if (!showCmpDialog) {
            LogUtils.d("Not show pp dialog.")
            performActionAfterDialog.run()
        }
        if (GameConfig.debug) {
            DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.LOGIN_INIT, "true")
        }
    }

    /**
     * 渠道登錄後驗證token
     */
    private fun authChannelToken(channelId: Int, userInfo: Map<String, Any>) {
        // The loading dialog stays up until the server answers either way. The stored age-gate
        // item is sent along with the channel token.
        BiLogger.logSdkEventWithParams("auth_channel", EventParams.channelParams(channelId))
        showLoadingDialog()
        // A missing user_id becomes an empty string and is later stored as channelUserId.
        val openUserId = (userInfo["user_id"] as String?) ?: ""
        SdkApiRequests.getAuthChannelToken(channelId, openUserId, userInfo["token"].toString(), UserDataStore.getInstance().getAgeGateItem(), object : SdkApiRequests.ResultCallback {
            override fun onSuccess2(resultJObj: JSONObject?) {
                dismissLoadingDialog() //  第三方渠道登錄-成功
                val user = User()
                // The SDK token, account id, user name and global id come from the server
                // response. The channel profile fields come from the channel's own params.
                user.token = resultJObj?.optString("noToken")
                user.accountId = resultJObj?.optString("aid")
                user.userName = resultJObj?.optString("uname")
                user.loginChannel = channelId
                user.channelUserName = (userInfo["user_name"] as String?) ?: ""
                user.channelUserIconUrl = (userInfo["user_icon_url"] as String?) ?: ""
                user.channelUserFirstName = (userInfo["user_first_name"] as String?) ?: ""
                user.channelUserLastName = (userInfo["user_last_name"] as String?) ?: ""
                user.channelUserId = openUserId
                user.channelUserAccount = (userInfo["user_account"] as String?) ?: ""
                user.globalId = resultJObj?.optString("gid")
                BiLogger.addCommonParam("channel", user.loginChannel)
                BiLogger.addCommonParam("sdk_account_id", user.accountId)
                BiLogger.addCommonParam("gid", user.globalId)
                BiLogger.logSdkEventWithParams("auth_channel_success", EventParams.channelParams(channelId))
                // The response's box array replaces popBoxes before onLoginSuccess reads box 1.
                popBoxes = PopBoxBean.format(resultJObj?.optJSONArray("box"))
                onLoginSuccess(user)
            }

            override fun onFailure(errorCode: Int, errorInfo: String) {
                BiLogger.logSdkEventWithParams("auth_channel_fail", EventParams.channelCodeMessageParams(channelId, errorCode, errorInfo))
                dismissLoadingDialog() //  第三方渠道登錄-失敗
                LogUtils.d("验证token：code = $errorCode, msg = $errorInfo")
                LogUtils.e("渠道登录验证token失败：" + ErrorCodes.formatError(errorCode, errorInfo))
                // This toast is shown on every failure. With loginInProgress true, showLoginError
                // may add a second toast.
                ToastUtils.showToast(activity, LanguageUtils.getString(R.string.n_sdk_login_fail))
                showLoginError(errorCode, errorInfo)
            }
        })
    }

    /**
     * token 登入(自動登入)
     */
    private fun autoLoginWithToken(token: String, lastLoginPlatform: Int, callback: (Int, String) -> Unit) {
        // The callback is invoked only on failure. Success goes to onLoginSuccess.
        BiLogger.logSdkEventWithParams("auto_login", EventParams.channelParams(lastLoginPlatform))
        showLoadingDialog()
        LogUtils.d("LastLoginPlatform is " + ChannelType.getChannelText(lastLoginPlatform) + ", token = " + token)
        SdkApiRequests.tokenLogin(lastLoginPlatform, token, object : SdkApiRequests.ResultCallback {
            override fun onSuccess2(resultJObj: JSONObject?) {
                dismissLoadingDialog()
                popBoxes = PopBoxBean.format(resultJObj?.optJSONArray("box"))
                val user = User()
                // optString returns an empty string for a missing key, so the fallback to the old
                // token applies only when the response object itself is null.
                user.token = resultJObj?.optString("noToken") ?: token
                user.accountId = resultJObj?.optString("aid")
                user.globalId = resultJObj?.optString("gid")
                user.userName = resultJObj?.optString("uname")
                user.loginChannel = lastLoginPlatform
                // The channel profile fields are the values saved at the last successful login,
                // not fresh data from the channel.
                user.channelUserId = UserDataStore.getInstance().getChannelUserId()
                user.channelUserAccount = UserDataStore.getInstance().getChannelUserAccount()
                // Guests carry no channel user name, matching the guest branch of the shared
                // callback.
                user.channelUserName = if (lastLoginPlatform == ChannelType.LOGIN_GUEST.channelId) "" else UserDataStore.getInstance().getChannelUserName()
                user.channelUserFirstName = UserDataStore.getInstance().getChannelUserFirstName()
                user.channelUserLastName = UserDataStore.getInstance().getChannelUserLastName()
                user.channelUserIconUrl = UserDataStore.getInstance().getChannelUserIconUrl()
                BiLogger.addCommonParam("channel", user.loginChannel)
                BiLogger.addCommonParam("sdk_account_id", user.accountId)
                BiLogger.addCommonParam("gid", user.globalId)
                BiLogger.logSdkEventWithParams("auto_login_success", EventParams.channelParams(lastLoginPlatform))
                onLoginSuccess(user)
                // The channel is resolved after onLoginSuccess so it can refresh profile data
                // afterwards. A disabled channel resolves to null, and then nothing is refreshed.
                val lastLoginChannel = resolveChannelLogin(ChannelType.getChannel(lastLoginPlatform))
                if (authCancelListener != null && lastLoginChannel != null) {
                    lastLoginChannel.setAuthCancelListener(authCancelListener!!)
                }
                // Only non-null fields are written back to UserDataStore. The User already handed
                // to the game is not changed.
                lastLoginChannel?.setUserInfoCallback(LoginChannel.UserInfoCallback { map ->
                    LogUtils.d("Update channel user info. $map")
                    if (map != null) {
                        var userInfoValue = map["user_name"] as String?
                        if (userInfoValue != null) {
                            UserDataStore.getInstance().setChannelUserName(userInfoValue)
                        }
                        userInfoValue = map["user_first_name"] as String?
                        if (userInfoValue != null) {
                            UserDataStore.getInstance().setChannelUserFirstName(userInfoValue)
                        }
                        userInfoValue = map["user_last_name"] as String?
                        if (userInfoValue != null) {
                            UserDataStore.getInstance().setChannelUserLastName(userInfoValue)
                        }
                        userInfoValue = map["user_icon_url"] as String?
                        if (userInfoValue != null) {
                            UserDataStore.getInstance().setChannelUserIconUrl(userInfoValue)
                        }
                    }
                })
            }

            override fun onFailure(errorCode: Int, errorInfo: String) {
                dismissLoadingDialog()
                LogUtils.e("自动登录失败：code = $errorCode, msg = $errorInfo")
                var errMsg = errorInfo
                // Example: code 10006 keeps the cached token, so the next login can replay it. Any
                // other code, such as a rejected token, clears the token, so the next login goes
                // straight to a channel or the dialog.
                if (errorCode == NETWORK_ERROR) {
                    LogUtils.d("网络层出现的错误，不清空缓存，如果下次登录还可以自动登录")
                    errMsg = "Network error."
                } else {
                    LogUtils.d("不是网络层出现的错误，业务错误，服务器返回的错误，清空登录缓存")
                    UserDataStore.getInstance().setToken("")
                }
                BiLogger.logSdkEventWithParams("auto_login_fail", EventParams.channelCodeMessageParams(lastLoginPlatform, errorCode, errMsg))
                // The callback gets the raw errorInfo. Only the analytics event uses the rewritten
                // network text.
                callback(errorCode, errorInfo)
            }
        })
    }

    /**
     * Writes every User field to UserDataStore, then keeps the stored guest-id-to-account mapping
     * consistent with this login.
     */
    private fun saveUserData(user: User) {
        UserDataStore.getInstance().setToken(user.token)
        UserDataStore.getInstance().setLoginChannel(user.loginChannel)
        UserDataStore.getInstance().setUser(user)
        UserDataStore.getInstance().setChannelUserName(user.channelUserName)
        UserDataStore.getInstance().setChannelUserFirstName(user.channelUserFirstName)
        UserDataStore.getInstance().setChannelUserLastName(user.channelUserLastName)
        UserDataStore.getInstance().setChannelUserIconUrl(user.channelUserIconUrl)
        UserDataStore.getInstance().setChannelUserId(user.channelUserId)
        UserDataStore.getInstance().setChannelUserAccount(user.channelUserAccount)
        UserDataStore.getInstance().setGlobalId(user.globalId)
        UserDataStore.getInstance().setAccountId(user.accountId)
        // With login channel 0, the current guest id is mapped to this account id in shared
        // preferences under the key GuestID- followed by the guest id.
        if (user.getLoginChannel() == 0) {
            LogUtils.d("Save the GuestID[" + UserDataStore.getInstance().getGuestId() + "] with accountId[" + user.accountId + "]")
            SpUtils.putString(activity, "GuestID-" + UserDataStore.getInstance().getGuestId(), user.accountId)
        } else {
            // Example: guest id g1 is mapped to account 42, and a channel login then returns
            // account 42. The guest id, the guest account id and the g1 mapping are all cleared.
            val guestId = UserDataStore.getInstance().getGuestId()
            if (SpUtils.getString(activity, "GuestID-$guestId") == user.accountId) {
                LogUtils.d("The guestId[" + guestId + "]'s accountId[" + user.accountId + "] equal to channel[" + ChannelType.getChannel(user.loginChannel) + "-" + user.channelUserAccount + "]")
                LogUtils.d("Remove the guestId[$guestId]")
                UserDataStore.getInstance().setGuestId("")
                UserDataStore.getInstance().setGuestAccountId("")
                SpUtils.putString(activity, "GuestID-$guestId", "")
            }
        }
    }

    /**
     * Channels are created on first use and cached. The result is null for an unsupported type or
     * a channel disabled in GameConfig, and a disabled channel is looked up again on each call.
     * Guest is always available. Google Play, Facebook and Wellevex get the delegate fragment for
     * activity results; guest and SnapChat get the activity.
     */
    private fun resolveChannelLogin(channelType: ChannelType?): LoginChannel? {
        var channelLogin: LoginChannel? = null
        when (channelType) {
            ChannelType.LOGIN_GUEST -> {
                if (guestLoginChannel == null) {
                    guestLoginChannel = GuestLogin(activity)
                }
                channelLogin = guestLoginChannel
            }
            ChannelType.LOGIN_GOOGLE_PLAY -> {
                if (googleLoginChannel == null) {
                    if (!GameConfig.isEnableGoogleLogin) {
                        LogUtils.e("没有开启谷歌登录")
                    } else {
                        googleLoginChannel = GooglePlayLoginDispatcher(delegateFragment)
                    }
                }
                channelLogin = googleLoginChannel
            }
            ChannelType.LOGIN_FACE_BOOK -> {
                if (facebookLoginChannel == null) {
                    if (!GameConfig.isEnableFacebookLogin) {
                        LogUtils.e("没有开启Fb登录")
                    } else {
                        facebookLoginChannel = FacebookLoginChannel(delegateFragment)
                    }
                }
                channelLogin = facebookLoginChannel
            }
            ChannelType.LOGIN_WELLEVEX_163 -> {
                if (wellevex163LoginChannel == null) {
                    if (!GameConfig.isEnableWellevex163Login) {
                        LogUtils.e("没有开启美泰登录")
                    } else {
                        wellevex163LoginChannel = WellevexLoginChannel(delegateFragment)
                    }
                }
                channelLogin = wellevex163LoginChannel
            }
            ChannelType.LOGIN_SNAP_CHAT -> {
                if (snapChatLoginChannel == null) {
                    if (!GameConfig.isEnableSnapChatLogin) {
                        LogUtils.e("没有开启Bitmoji登录")
                    } else {
                        snapChatLoginChannel = SnapChatLogin(activity)
                    }
                }
                channelLogin = snapChatLoginChannel
            }
            else -> {
                LogUtils.e("不支持的渠道！")
            }
        }
        return channelLogin
    }

    /**
     * Silent mode suppresses the loading UI entirely.
     */
    private fun showLoadingDialog() {
        if (GameConfig.isSilentMode) {
            return
        }
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(activity)
        }
        // The same instance is shown each time, so repeated calls never stack dialogs.
        loadingDialog?.show()
    }

    private fun dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    /**
     * Each call creates a new dialog and overwrites the reference. Picking a channel in it calls
     * startChannelLogin.
     */
    internal fun showLoginDialog() {
        LogUtils.d("showLoginView")
        loginDialog = LoginDialog(activity) { channelType -> startChannelLogin(channelType) }
        loginDialog!!.setBackListener(object : LoginDialog.BackListener {
            // loginInProgress is cleared first so that showLoginError reports the cancel to the
            // game instead of reopening the dialog.
            override fun onBack() {
                loginInProgress = false
                val errorMsg = LanguageUtils.getString(R.string.n_sdk_login_cancel)
                showLoginError(LOGIN_CANCEL_ERROR, errorMsg)
                LogUtils.d("用户取消登录")
                loginDialog = null
            }
        })
        loginDialog?.show()
    }

    /**
     * Routes a failure either to the game or back to the dialog. PARAM_ERROR always goes to the
     * game. Otherwise, while loginInProgress is true, the user stays in the dialog: 10004 shows no
     * toast, 10006 shows the network text, and any other code shows the generic failure text. When
     * loginInProgress is false, the game's onFailure gets the raw code and message.
     */
    internal fun showLoginError(errorCode: Int, errorMsg: String) {
        if (errorCode == SDK_CALLBACK_CODES.PARAM_ERROR) {
            loginCallback?.onFailure(errorCode, errorMsg)
        } else {
            var toastText: String?
            if (loginInProgress) {
                when (errorCode) {
                    LOGIN_CANCEL_ERROR -> toastText = null
                    NETWORK_ERROR -> toastText = LanguageUtils.getString(R.string.n_sdk_network_error)
                    else -> toastText = LanguageUtils.getString(R.string.n_sdk_login_fail)
                }
                if (toastText != null) {
                    ToastUtils.showToast(activity, toastText)
                }
                // A dialog still on screen is re-animated. Otherwise a new dialog is created,
                // which also happens after a channel failure that followed the dialog's dismissal.
                if (loginDialog != null && loginDialog!!.isShowing) {
                    loginDialog!!.showWithAnimation()
                } else {
                    showLoginDialog()
                }
            } else {
                loginCallback?.onFailure(errorCode, errorMsg)
            }
        }
        // In debug builds the error message is logged to the debug view.
        if (GameConfig.debug) {
            DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.LOGIN_INIT, errorMsg)
        }
    }

    // 谷歌登陆未升级安卓新版处理
    private fun checkGoogleLoginTips(user: User) {
        // Only runs below API 21, and only for a Google Play login.
        if (Build.VERSION.SDK_INT < 21) { // 安卓5.0以下
            if (user.loginChannel != ChannelType.LOGIN_GOOGLE_PLAY.channelId) { // 当前为谷歌登录
                return
            }
            LogUtils.d("checkGoogleLoginTips")
            // Queries the account's linked channels through a new ChannelManager created for this
            // one request.
            ChannelManager(activity).getLinkChannelUserInfo(object : ChannelManager.LinkChannelListener {
                override fun onSuccess(linkChannelUserInfoMaps: Map<Int, ChannelUserInfo>) {
                    if (linkChannelUserInfoMaps.keys.isEmpty()) {
                        LogUtils.d("checkGoogleLoginTips failed, linkChannelUserInfoMaps is null")
                        return
                    }
                    var hasOtherChannel = false
                    // Example: linked channels {guest, Google Play} leave hasOtherChannel false,
                    // so the tip shows. Adding Facebook sets it to true and suppresses the tip.
                    for (channel in linkChannelUserInfoMaps.keys) {
                        if (channel == ChannelType.LOGIN_GUEST.channelId) {
                            continue
                        } else {
                            if (channel == ChannelType.LOGIN_GOOGLE_PLAY.channelId) {
                                continue
                            } else {
                                hasOtherChannel = true
                            }
                        }
                    }
                    LogUtils.d("checkGoogleLoginTips success, need show tips: " + !hasOtherChannel)
                    if (!hasOtherChannel) {
                        BiLogger.logSdkStep("gatip_popup")
                        // The dialog cannot be cancelled, so the user must pick a button. OK opens
                        // the personal center; cancel only logs.
                        AlertDialog.Builder(activity, R.style.NosdkTipsDialogTheme)
                                .setMessage(LanguageUtils.getString(R.string.n_sdk_google_login_tips))
                                .setPositiveButton(LanguageUtils.getString(R.string.n_sdk_sure)) { dialog, which ->
                                    BiLogger.logSdkStep("gatip_popup_ok")
                                    dialog.dismiss()
                                    OmniSdkApiManager.getInstance().showPersonalCenter()
                                }
                                .setNegativeButton(LanguageUtils.getString(R.string.n_sdk_cancel)) { dialog, which ->
                                    BiLogger.logSdkStep("gatip_popup_cancel")
                                    dialog.dismiss()
                                }
                                .setCancelable(false)
                                .show()
                    }
                }

                override fun onFailure(code: Int, msg: String) {
                    // A failed query is logged only, and no tip is shown.
                    LogUtils.d("checkGoogleLoginTips failed, getAccountInfo failed: $msg")
                    // ignore
                }
            })
        }
    }

    private fun showLoginSuccessPopup(user: User) {
        LogUtils.d("showLoginSuccessPopView")
        // Silent mode shows no success popup.
        if (GameConfig.isSilentMode) {
            LogUtils.d("静默模式，不显示登录效果")
            return
        }
        val popView = PopupWindow(activity)
        val layout = LayoutInflater.from(activity).inflate(R.layout.n_sdk_pop_view_login_success_tips, null)
        // 渠道icon
        var res = 0
        // Guest and unknown channels leave res at 0, so the layout's default icon stays.
        val channelType = ChannelType.getChannel(user.loginChannel)
        when (channelType) {
            ChannelType.LOGIN_GOOGLE_PLAY -> res = R.drawable.n_sdk_channel_google_icon
            ChannelType.LOGIN_FACE_BOOK -> res = R.drawable.n_sdk_channel_facebook_icon
            ChannelType.LOGIN_WELLEVEX_163 -> res = R.drawable.n_sdk_channel_wellevex_icon
            ChannelType.LOGIN_SNAP_CHAT -> res = R.drawable.n_sdk_channel_snapchat_icon
            else -> {
            }
        }
        if (res != 0) {
            layout.findViewById<ImageView>(R.id.iv_channel_icon).setImageResource(res)
        }
        // tip文本
        val tvContent = layout.findViewById<TextView>(R.id.tv_content)
        // Guests are shown their account id; channel users are shown their channel user name.
        val tips = if (user.getLoginChannel() == ChannelType.LOGIN_GUEST.channelId) user.accountId else user.channelUserName
        tvContent.text = LanguageUtils.getString(R.string.n_sdk_logged_in_as) + " " + tips
        popView.contentView = layout
        // A background drawable of color 0 (transparent) is set.
        popView.setBackgroundDrawable(ColorDrawable(0))
        popView.animationStyle = R.style.TopInAndOutStyle
        popView.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popView.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val x = 0
        var y = 0
        val isPortrait: Boolean = !DeviceUtils.isLandscape(activity)
        // Only in portrait, when RomUtils.isOppoOrVivo and NotchUtils.hasNotchInScreen both report
        // true, is the popup pushed down by the status bar height. Elsewhere it sits at y 0.
        if (isPortrait && RomUtils.isOppoOrVivo() && NotchUtils.hasNotchInScreen(activity)) {
            y = DeviceUtils.getStatusBarHeight(activity)
        }
        popView.showAtLocation(activity.window.decorView, Gravity.TOP, x, y)
        // The decor view's handler dismisses the popup after 2000 ms.
        activity.window.decorView.postDelayed(Runnable { popView.dismiss() }, 2000L)
    }

    /**
     * Null is ignored and the previous mode is kept. The default is platform login.
     */
    fun setLoginMode(loginMode: LoginMode?) {
        LogUtils.d("setLoginMode, loginMode = " + loginMode?.toString())
        if (loginMode != null) {
            this.loginMode = loginMode
        }
    }

    /**
     * Only the first listener is kept; later calls are ignored.
     */
    fun setAuthCancelListener(listener: OnLoginChannelAuthCancelListener) {
        if (authCancelListener == null) {
            authCancelListener = LoginChannel.AuthCancelListener { channelType, code, msg -> listener.onAuthCancel(channelType, code, msg) }
        }
    }

    private fun onSnapChatLogout() {
        LogUtils.d("SnapChat logout callback.")
    }

    /**
     * 用户同意隐私协议
     */
    fun userAgreePrivacy() {
        // Completes the save that onLoginSuccess held back. With a pending bean and a cached user
        // it saves user info, marks allow-sell upload as forbidden on the bean, and runs the
        // privacy flow. A second call does nothing because the bean has been cleared.
        LogUtils.d("Call userAgreePrivacy")
        val privacyBean = gamePrivacyBean
        if (privacyBean == null) {
            LogUtils.d("GameUsePrivacyBean is null.Has save privacy sate.")
            return
        }
        val user = UserDataStore.getInstance().getUser()
        if (user == null) {
            LogUtils.d("Cache user is null.")
            return
        }
        gamePrivacyBean = null
        UserManager.saveUserInfo3(user.token, user.loginChannel, user.channelUserAccount)
        privacyBean.setForbidUploadAllowSell(true)
        runPrivacyFlow(user, privacyBean)
    }

    /**
     * 登錄
     */
    fun login(callback: SdkLoginCallback) {
        // The finishing check uses PARAM_ERROR and calls the callback directly, before
        // loginCallback is replaced.
        if (activity.isFinishing) {
            callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Game MainActivity has already finish!")
            return
        }
        loginCallback = callback
        GlobalScope.launch(Dispatchers.Main) {
            // Suspends on the main thread until the age gate resolves. An adult gets
            // loginInProgress true, so later failures return to the dialog. A minor gets false, so
            // failures go to the game.
            val isAdult = AgeGateChecker.checkAgeSuspend(activity)
            loginInProgress = isAdult
            val lastToken = UserDataStore.getInstance().getToken()
            val tips: String?
            if (lastToken != null && !lastToken.isEmpty()) {
                LogUtils.d("token不为空，直接用token进行登录")
                val lastLoginPlatform = UserDataStore.getInstance().getLoginChannel()
                val lastLoginChannel = resolveChannelLogin(ChannelType.getChannel(lastLoginPlatform))
                // A cached token is replayed against the server only when that channel's own
                // session has not expired or the channel is unavailable. If the channel reports its
                // session expired, a fresh channel login runs instead.
                if (lastLoginChannel == null || !lastLoginChannel.isSessionExpired) {
                    // LoginResultHandler receives the age result and the game's callback, and
                    // handles the failure case of the token replay.
                    autoLoginWithToken(lastToken, lastLoginPlatform, LoginResultHandler(isAdult, this@LoginManager2, callback))
                } else {
                    startChannelLogin(ChannelType.getChannel(lastLoginPlatform))
                }
            } else {
                LogUtils.d("token 失效或不存在")
                // Minors are limited to guest login whatever loginMode says.
                if (!isAdult) {
                    tips = "用户未成年，只能用游客登录"
                    LogUtils.d(tips)
                    startChannelLogin(ChannelType.LOGIN_GUEST)
                } else if (loginMode == LoginMode.GUEST_AUTO_LOGIN_MODE) {
                    // Guest auto login sends failures straight to the game rather than to the
                    // dialog.
                    loginInProgress = false
                    startChannelLogin(ChannelType.LOGIN_GUEST)
                } else { // 平台登录模式，需要弹框
                    // The activity may have finished while the age check was suspended.
                    if (activity.isFinishing) {
                        showLoginError(SDK_CALLBACK_CODES.PARAM_ERROR, "Activity is null or finishing!")
                        return@launch
                    }
                    showLoginDialog()
                }
            }
        }
    }

    /**
     * 用渠道登录
     */
    fun loginWithChannel(channelType: ChannelType?, callback: SdkLoginCallback) {
        // Unlike login, this skips the age gate and the dialog. With loginInProgress false, every
        // failure goes straight to the game.
        if (channelType == null) {
            callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "ChannelType is null.")
            return
        }
        if (activity.isFinishing) {
            callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Game MainActivity has already finish!")
            return
        }
        loginInProgress = false
        loginCallback = callback
        val lastLoginPlatform = UserDataStore.getInstance().getLoginChannel()
        val lastToken = UserDataStore.getInstance().getToken()
        // The token is tried only for the same channel that saved it and only when that channel's
        // session has not expired; a channel that cannot be resolved counts as not expired.
        val canTryTokenLogin = !TextUtils.isEmpty(lastToken) && lastLoginPlatform == channelType.channelId && !(resolveChannelLogin(ChannelType.getChannel(lastLoginPlatform))?.isSessionExpired ?: false)
        if (canTryTokenLogin) {
            LogUtils.d("token不为空，且最后一次的登录渠道和当前登录渠道是同一个，所以尝试用token登录")
            autoLoginWithToken(lastToken!!, lastLoginPlatform) { code, msg ->
                LogUtils.d("Token自动登录失败，使用渠道登录, code = $code, msg = $msg")
                // A deleted account ends the attempt. Any other token failure falls back to a
                // fresh login with the requested channel.
                if (code == SDK_CALLBACK_CODES.AUTH_ACCOUNT_NOT_EXIST) {
                    LogUtils.d("账号被删除了，token登录失败，直接回调登录失败")
                    showLoginError(SDK_CALLBACK_CODES.AUTH_ACCOUNT_NOT_EXIST, msg)
                } else {
                    startChannelLogin(channelType)
                }
            }
        } else {
            LogUtils.d("token为空，或者最后一次登录的渠道和当前渠道不是同一个，直接调用渠道登录")
            startChannelLogin(channelType)
        }
    }

    fun loginWithTransferCode(transferCode: String?, callback: SdkLoginCallback) {
        // A null or blank code fails at once with TRANSFER_CODE_IS_BLANK. Otherwise accountLogin
        // runs in a coroutine on the main thread, and failures go to the game.
        if (transferCode == null || transferCode.isBlank()) {
            callback.onFailure(SDK_CALLBACK_CODES.TRANSFER_CODE_IS_BLANK, "TransferCode is null.")
            return
        }
        loginInProgress = false
        loginCallback = callback
        GlobalScope.launch(Dispatchers.Main, block = { accountLogin(this@LoginManager2, transferCode) })
    }

    fun setPrivacyViewListener(listener: OnSdkSingleCallback<Any?>?) {
        LogUtils.d("call setOnShowPrivacyViewListener")
        privacyViewListener = listener
    }

    /**
     * 退出登录
     */
    fun logout() {
        // Marks the store as logged out. Facebook and Google get a null logout callback, and
        // SnapChat gets one that only logs.
        UserDataStore.getInstance().setLogout(true)
        if (facebookLoginChannel != null) {
            facebookLoginChannel!!.setLogoutCallback(null)
        }
        if (googleLoginChannel != null) {
            googleLoginChannel!!.setLogoutCallback(null)
        }
        if (snapChatLoginChannel != null) {
            snapChatLoginChannel!!.setLogoutCallback { onSnapChatLogout() }
        }
        if (GameConfig.debug) {
            DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.LOGIN_INIT, "登出")
        }
    }

    /**
     * 取消登录
     */
    fun cancelLogin() {
        // Does nothing unless the dialog is showing. loginInProgress is cleared before the error
        // is raised, so the cancel reaches the game instead of reopening the dialog.
        if (loginDialog != null && loginDialog!!.isShowing) {
            loginDialog!!.dismiss()
            loginInProgress = false
            val errorMsg = LanguageUtils.getString(R.string.n_sdk_login_cancel)
            showLoginError(LOGIN_CANCEL_ERROR, errorMsg)
        }
    }

    /**
     * 重試彈窗
     */
    internal fun showRetryDialog(activity: Activity,
                                onCancel: () -> Unit,
                                onRetry: () -> Unit) {
        // The dialog cannot be cancelled, so the user must choose retry or cancel. It is shown on
        // the activity passed in, not the manager's own activity.
        DialogUtils.showConfirmDialog(
                activity,
                cancelable = false,
                title = null,
                message = getLocalizedString(R.string.n_sdk_network_error),
                positiveText = getLocalizedString(R.string.n_sdk_try_again),
                positiveButtonClickListener = onRetry,
                negativeText = getLocalizedString(R.string.n_sdk_cancel),
                negativeButtonClickListener = onCancel
        )
    }

    /**
     * 輔助方法：從資源中獲取字符串
     */
    private fun getLocalizedString(resId: Int): String {
        return LanguageUtils.getString(resId)
    }

    /**
     * When needInsert is true, the pop-box history insert is launched first. UploadPopBoxTask then
     * runs through a ScheduledRunnable configured with a base time of 1, a multiple of 2 and a max
     * of 120, all in seconds.
     */
    internal fun runPrivacyFlow(user: User, popBox: PopBoxBean, needInsert: Boolean = true) {
        if (needInsert) {
            // Launched on GlobalScope's default dispatcher without being awaited, so the upload
            // below does not wait for the insert.
            GlobalScope.launch(block = { insertPopBoxHistory(user, popBox) })
        }
        ScheduledRunnable.Builder()
                .setBaseScheduledTime(1.0f).setScheduledMultiple(2.0f).setMaxScheduledTime(120L)
                .setTimeUnit(TimeUnit.SECONDS)
                .setRunnable(UploadPopBoxTask(user, popBox)).build().run()
    }


    /**
     * 非成年用户查询年龄信息
     */
    private fun reportAdultAgeGate(user: User) {
        // Only a stored age item that is not adult triggers an age-info query. No item, or an
        // adult item, does nothing.
        val ageGateItem = UserDataStore.getInstance().getAgeGateItem()
        if (ageGateItem != null) {
            if (!ageGateItem.isAdult()) {
                SdkApiRequests.getAgeInfo(user.token, AgeQueryCallback(ageGateItem))
            }
        }
    }

    /**
     * 上傳年齡信息到服務器
     */
    private fun uploadAgeGateStatus(user: User) {
        // An account whose age state was already uploaded only runs the age query. Any other
        // account uploads the local age item.
        if (UserDataStore.getInstance().hasUploadedAgeState(user.accountId)) {
            LogUtils.d("该账号已经上传过年龄状态了，不需要再上传")
            reportAdultAgeGate(user)
        } else {
            LogUtils.d("该账号需要上传年龄状态")
            val itemData = UserDataStore.getInstance().getAgeGateItem()
            // The lambda is invoked immediately, so the fallback item with type -1 is built only
            // when no item is stored.
            val item = itemData ?: {
                LogUtils.e("本地没有年龄数据，传给服务器为UNKNOWN状态")
                AgeGateItem().apply { setType(-1) }
            }()
            SdkApiRequests.saveAgeInfo(user.token, item, AgeInfoUploadCallback(user))
        }
    }

    /**
     * 第三方渠道授权
     */
    fun authorizeChannel(channelType: ChannelType, callback: OnSdkCallback<JSONObject>) {
        // Reuses the login channel but listens only for success, and its params go to the game
        // unchanged. The callback hears only that success or the unsupported case.
        val authChannel = resolveChannelLogin(channelType)
        if (authChannel == null) {
            callback.onFailed(SDK_CALLBACK_CODES.NO_SUPPORT, "The channel not support.")
        } else {
            authChannel.setLoginSuccessListener { _, params ->
                callback.onSuccess(
                        params
                )
            }
        }
    }

    /**
     * Dismisses both dialogs and removes the delegate fragment, so activity results stop reaching
     * the channels. The channel fields and loginCallback are kept.
     */
    fun release() {
        loginDialog?.dismiss()
        loadingDialog?.dismiss()
        delegateFragment?.let { activity.fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
        delegateFragment = null
        loginDialog = null
        loadingDialog = null
    }

    fun queryFacebookFriends(tag: Int, userId: String?, callback: SdkQueryFacebookFriendsCallback?) {
        if (facebookLoginChannel == null) {
            facebookLoginChannel = FacebookLoginChannel(delegateFragment)
        }
        facebookLoginChannel?.queryFriends(tag, userId, callback)
    }

    fun loginForChannelData(channelType: ChannelType?, onSdkCallback: OnSdkCallback<ChannelLoginData>) {
        // The channel is given a ChannelLoginCallback instead of the shared handler, so its result
        // goes to onSdkCallback without the server exchange or onLoginSuccess.
        val channelLogin = resolveChannelLogin(channelType)
        if (channelLogin == null) {
            onSdkCallback.onFailed(SDK_CALLBACK_CODES.INTERNAL_ERROR, "No support login channel.")
            return
        }
        val channelId = channelType?.channelId ?: -1
        channelLogin.setLoginResultCallback(ChannelLoginCallback(channelId, onSdkCallback))
    }

    // 判断渠道token是否过期：-1 不支持，0 未过期，1 已过期
    fun getChannelTokenStatus(channelType: ChannelType?): Int {
        var tokenStatus = ChannelTokenStatus.STATUS_UNKNOWN
        // Only Google Play, Facebook and SnapChat are checked. Guest, Wellevex and disabled channels
        // report -1.
        if (channelType == ChannelType.LOGIN_GOOGLE_PLAY || channelType == ChannelType.LOGIN_FACE_BOOK || channelType == ChannelType.LOGIN_SNAP_CHAT) {
            val channelLogin = resolveChannelLogin(channelType)
            if (channelLogin != null) {
                tokenStatus = if (channelLogin.isSessionExpired) ChannelTokenStatus.STATUS_EXPIRED else ChannelTokenStatus.STATUS_NOT_EXPIRED
            }
        }
        return tokenStatus
    }

    companion object {
        /**
         * 10006 keeps the cached token after a failed auto login and shows the network text. 10004
         * marks a user cancel, for which no toast is shown.
         */
        private const val NETWORK_ERROR = 10006
        private const val LOGIN_CANCEL_ERROR = 10004
    }
}
