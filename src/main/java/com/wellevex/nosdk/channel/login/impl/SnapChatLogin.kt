/*
 * Runs a Snapchat login channel on top of Snap Kit. If a session already exists, it fetches the
 * user's data; otherwise it starts a token grant and waits for a login-state change. Login
 * outcomes pass through LoginResultRelay, which detaches the login-state listener and the activity
 * lifecycle watcher before forwarding to the caller's callback. Each user-data fetch is turned
 * into a suspend call, run on the main dispatcher, and serialized by a Mutex. Logout clears the
 * token and reports through a self-removing state listener, and user-info requests reuse the same
 * fetch, raising auth-cancel on status 401.
 */
package com.wellevex.nosdk.channel.login.impl

import android.app.Activity
import android.content.ComponentName
import android.os.Bundle
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.utils.ActivityLifecycleAdapter
import com.snapchat.kit.sdk.SnapKitActivity
import com.snapchat.kit.sdk.SnapLogin
import com.snapchat.kit.sdk.core.controller.LoginStateController
import com.snapchat.kit.sdk.login.models.UserData
import com.snapchat.kit.sdk.login.models.UserDataResponse
import com.snapchat.kit.sdk.login.networking.FetchUserDataCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SnapChatLogin(private val activity: Activity) : LoginChannel {
    /**
     * Set when a fresh token grant starts; every later success or failure analytics event reports
     * the time elapsed since this value.
     */
    private var loginStartTime: Long = 0

    /**
     * Only built when Snapchat login is enabled in GameConfig; otherwise it stays null and is
     * never registered, because setLoginResultCallback returns early.
     */
    private var loginStateListener: LoginStateController.OnLoginStateChangedListener? = null

    /**
     * Built once, on the first logout that has a callback, and re-added on later logouts; it
     * removes itself after each onLogout.
     */
    private var logoutListener: LoginStateController.OnLoginStateChangedListener? = null

    private var loginListener: LoginChannel.LoginResultCallback? = null

    private var logoutCallback: LoginChannel.LogoutCallback? = null

    private var authListener: LoginChannel.AuthCancelListener? = null

    /**
     * Becomes true when an activity matching snapKitComponent is created and goes back to false on
     * the next resume of the game activity. A game resume while it is false is taken as a
     * cancelled login.
     */
    private var gameActivityOpened = false

    /**
     * Serializes user-data fetches: a second launch suspends on lock() until the running fetch has
     * called its callbacks and unlocked.
     */
    private val fetchMutex: Mutex = Mutex()

    private val loginResultRelay = LoginResultRelay()

    private val lifecycleWatcher = ActivityLifecycleWatcher()

    /**
     * Stays null when Snapchat login is disabled, so the watcher's creation check can never match.
     */
    private var snapKitComponent: ComponentName? = null

    init {
        if (GameConfig.isEnableSnapChatLogin) {
            loginStateListener = object : LoginStateController.OnLoginStateChangedListener {
                override fun onLoginFailed() {
                    LogUtils.d("SnapChat login failed callback")
                    loginResultRelay.onLoginFailure(
                        ChannelType.LOGIN_SNAP_CHAT,
                        SDK_CALLBACK_CODES.LOGIN_FAIL, "Login failed."
                    )
                    BiLogger.logSdkEventWithParams(
                        "platform_login_fail", EventParams.installTimeMessageParams(
                            ChannelType.LOGIN_SNAP_CHAT.channelId,
                            System.currentTimeMillis() - loginStartTime,
                            AppUtils.checkAppInstalled(activity, "com.snapchat.android"),
                            "login failed."
                        )
                    )
                }

                override fun onLoginSucceeded() {
                    LogUtils.d("SnapChat login success callback.")
                    // The relay reports success only if the follow-up fetch returns non-empty
                    // data; otherwise it reports LOGIN_FAIL. The success analytics event below is
                    // logged at once, before that fetch finishes.
                    launchUserDataFetch({
                        loginResultRelay.onLoginSuccess(
                            ChannelType.LOGIN_SNAP_CHAT, it
                        )
                    }, {
                        loginResultRelay.onLoginFailure(
                            ChannelType.LOGIN_SNAP_CHAT,
                            SDK_CALLBACK_CODES.LOGIN_FAIL,
                            "Fetch user data fail."
                        )
                    })
                    BiLogger.logSdkEventWithParams(
                        "platform_login_success", EventParams.installTimeParams(
                            ChannelType.LOGIN_SNAP_CHAT.channelId,
                            System.currentTimeMillis() - loginStartTime,
                            AppUtils.checkAppInstalled(activity, "com.snapchat.android")
                        )
                    )
                }

                // Logout is handled by the separate listener built in setLogoutCallback.
                override fun onLogout() {
                }
            }
            snapKitComponent = ComponentName(activity, SnapKitActivity::class.java)
        }
    }

    override fun setAuthCancelListener(listener: LoginChannel.AuthCancelListener) {
        authListener = listener
    }

    override fun setLoginResultCallback(callback: LoginChannel.LoginResultCallback?) {
        if (!GameConfig.isEnableSnapChatLogin) {
            // When the channel is disabled, the callback is answered directly and not stored, so
            // no later relay output reaches it.
            callback?.onLoginFailure(
                ChannelType.LOGIN_SNAP_CHAT,
                SDK_CALLBACK_CODES.LOGIN_FAIL,
                "Disable the SnapChat login."
            )
            return
        }
        loginListener = callback
        // An existing session skips the token grant: nothing is registered, and the relay's
        // removal and unregister calls have nothing to detach.
        if (SnapLogin.isUserLoggedIn(activity)) {
            launchUserDataFetch({
                loginResultRelay.onLoginSuccess(
                    ChannelType.LOGIN_SNAP_CHAT, it
                )
            }, {
                loginResultRelay.onLoginFailure(
                    ChannelType.LOGIN_SNAP_CHAT,
                    SDK_CALLBACK_CODES.LOGIN_FAIL,
                    "Fetch user data fail."
                )
            })
        } else {
            // Reset before the watcher is registered, so a true value left from an earlier flow
            // cannot hide a cancel.
            gameActivityOpened = false
            // The watcher and state listener are attached before startTokenGrant, so the SnapKit
            // activity creation and the resulting state change are both observed.
            activity.application.registerActivityLifecycleCallbacks(lifecycleWatcher)
            SnapLogin.getLoginStateController(activity).addOnLoginStateChangedListener(loginStateListener)
            SnapLogin.getAuthTokenManager(activity).startTokenGrant()
            loginStartTime = System.currentTimeMillis()
            BiLogger.logSdkEventWithParams(
                "platform_login", EventParams.installParams(
                    ChannelType.LOGIN_SNAP_CHAT.channelId,
                    AppUtils.checkAppInstalled(activity, "com.snapchat.android")
                )
            )
        }
    }

    /**
     * Resumes the coroutine exactly once on each callback path. On success the map always holds
     * seven keys, three of them empty strings. On failure the code is either LOGIN_FAIL (missing
     * response, data or me) or Snap Kit's HTTP status code.
     */
    private suspend fun fetchUserData(): Result2<Map<String, Any>> =
        suspendCoroutine {
            LogUtils.d("Start to fetch snap chat user data.")
            val result = Result2<Map<String, Any>>()
            SnapLogin.fetchUserData(
                activity,
                "{me{bitmoji{avatar},displayName,externalId}}",
                null,
                object : FetchUserDataCallback {
                    override fun onSuccess(userDataResponse: UserDataResponse?) {
                        // Any missing level of the response is treated as a failed fetch, not as
                        // empty user data.
                        if ((userDataResponse == null) || (userDataResponse.data == null) || (userDataResponse.data.me == null)) {
                            result.code = SDK_CALLBACK_CODES.LOGIN_FAIL
                            result.message = "Fetch user data fail."
                            it.resume(result)
                        } else {
                            val userData = userDataResponse.data as UserData?
                            val hashMap: MutableMap<String, Any> = HashMap<String, Any>()
                            hashMap["user_id"] = userData!!.me.externalId
                            hashMap["user_icon_url"] = userData.me.bitmojiData.avatar
                            hashMap["user_name"] = userData.me.displayName
                            hashMap["token"] = SnapLogin.getAuthTokenManager(activity).accessToken
                            hashMap["user_first_name"] = ""
                            hashMap["user_last_name"] = ""
                            hashMap["user_account"] = ""

                            // The map minus the "token" key is a copy without the access token, so
                            // the token is left out of this log line.
                            LogUtils.e("Login Data = ${hashMap - "token"}")

                            result.success = true
                            result.data = hashMap
                            it.resume(result)
                        }
                    }

                    override fun onFailure(isNetworkError: Boolean, statusCode: Int) {
                        LogUtils.e("FetchUserData fail, isNetworkError = $isNetworkError statusCode = $statusCode")

                        // This status code reaches launchUserDataFetch's onFailure, where
                        // setUserInfoCallback compares it against 401.
                        result.code = statusCode
                        result.message =
                            "FetchUserData fail, isNetworkError = $isNetworkError statusCode = $statusCode"
                        it.resume(result)
                    }
                })
        }

    /**
     * Launched in GlobalScope on the main dispatcher, so the fetch is not cancelled with the
     * activity. Success needs both result.success and non-null, non-empty data. For example, a
     * network failure with status 500 leaves success false and calls onFailure(500).
     */
    private fun launchUserDataFetch(
        onSuccess: (Map<String, Any>) -> Unit,
        onFailure: (Int) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            // Taken before the try and released in finally, so a throwing callback still frees the
            // lock for the next fetch.
            fetchMutex.lock()
            try {
                val result = fetchUserData()
                LogUtils.d("finish fetch snap chat user data, success = ${result.success}")
                result.data.let {
                    val userInfoSucceed = result.success && (it != null && it.isNotEmpty())
                    if (userInfoSucceed && (it != null)) {
                        onSuccess(it)
                    } else {
                        onFailure(result.code)
                    }
                }
            } finally {
                fetchMutex.unlock()
            }
        }
    }

    /**
     * The callback is stored even when null. With no session it is answered immediately; otherwise
     * the token is cleared, and with a null callback that happens without any notification.
     */
    override fun setLogoutCallback(callback: LoginChannel.LogoutCallback?) {
        logoutCallback = callback
        if (!SnapLogin.isUserLoggedIn(activity)) {
            logoutCallback?.onLogout()
            return
        }
        if (logoutCallback != null) {
            if (logoutListener == null) {
                logoutListener = object : LoginStateController.OnLoginStateChangedListener {
                    override fun onLoginSucceeded() {
                    }

                    override fun onLoginFailed() {
                    }

                    override fun onLogout() {
                        LogUtils.d("SnapChat logout callback")
                        logoutCallback?.onLogout()
                        // Removing itself keeps repeated logouts from piling up notifications on
                        // the shared controller.
                        SnapLogin.getLoginStateController(activity).removeOnLoginStateChangedListener(this)
                    }
                }
            }
            // Added before clearToken so the logout state change caused by clearing is observed.
            SnapLogin.getLoginStateController(activity).addOnLoginStateChangedListener(logoutListener)
        }
        SnapLogin.getAuthTokenManager(activity).clearToken()
    }

    /**
     * A session counts as expired whenever Snap Kit reports no logged-in user.
     */
    override fun isSessionExpired(): Boolean = !SnapLogin.isUserLoggedIn(activity)

    override fun setUserInfoCallback(callback: LoginChannel.UserInfoCallback) {
        // With no session no fetch is made, and the callback gets null at once.
        if (isSessionExpired()) {
            callback.onUserInfo(null)
            return
        }

        launchUserDataFetch({
            callback.onUserInfo(it)
        }, {
            callback.onUserInfo(null)
            // Only status 401 from the fetch counts as lost authorization; the callback still
            // receives null first.
            if (it == 401) {
                authListener?.onAuthCancel(
                    ChannelType.LOGIN_SNAP_CHAT, it, "fetch user data fail."
                )
            }
        })
    }

    override fun setLoginSuccessListener(listener: LoginChannel.LoginSuccessListener?) {
        super.setLoginSuccessListener(listener)
    }

    companion object {
    }

    /**
     * Every login outcome is routed through here so the state listener and lifecycle watcher are
     * detached before the caller is told, which keeps each grant's registrations from carrying
     * into the next one.
     */
    private inner class LoginResultRelay : LoginChannel.LoginResultCallback {
        override fun onLoginSuccess(type: ChannelType?, data: Map<String, Any>?) {
            SnapLogin.getLoginStateController(activity)
                .removeOnLoginStateChangedListener(loginStateListener)
            activity.application.unregisterActivityLifecycleCallbacks(lifecycleWatcher)
            loginListener?.onLoginSuccess(type, data)
        }

        override fun onLoginFailure(type: ChannelType?, code: Int, message: String?) {
            SnapLogin.getLoginStateController(activity)
                .removeOnLoginStateChangedListener(loginStateListener)
            activity.application.unregisterActivityLifecycleCallbacks(lifecycleWatcher)
            loginListener?.onLoginFailure(type, code, message)
        }
    }

    /**
     * Reports the login as cancelled when the game activity resumes without the SnapKit
     * activity having been created since the login started.
     */
    private inner class ActivityLifecycleWatcher : ActivityLifecycleAdapter() {

        /**
         * Compares component names, so any instance of SnapKitActivity created while the watcher
         * is registered sets the flag.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            snapKitComponent?.let { componentName ->
                if (activity.componentName == componentName) {
                    gameActivityOpened = true
                }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Only resumes of the activity this channel was built with count; other activities
            // resuming are ignored.
            if (this@SnapChatLogin.activity.componentName == activity.componentName) {
                LogUtils.d("Game Activity onResume")
                if (gameActivityOpened) {
                    // The sequence SnapKit created, then game resumed, just resets the flag and
                    // leaves the watcher registered for the rest of the flow.
                    gameActivityOpened = false
                } else {
                    LogUtils.d("Abnormal snapChat login flow.")
                    // Performs the same cleanup as the relay, but reports LOGIN_CANCEL straight to
                    // loginListener.
                    SnapLogin.getLoginStateController(this@SnapChatLogin.activity)
                        .removeOnLoginStateChangedListener(loginStateListener)
                    this@SnapChatLogin.activity.application.unregisterActivityLifecycleCallbacks(this)
                    loginListener?.onLoginFailure(
                        ChannelType.LOGIN_SNAP_CHAT,
                        SDK_CALLBACK_CODES.LOGIN_CANCEL,
                        "SnapChat abnormal login flow.Login cancel."
                    )
                    BiLogger.logSdkEventWithParams(
                        "platform_login_fail", EventParams.installTimeMessageParams(
                            ChannelType.LOGIN_SNAP_CHAT.channelId,
                            System.currentTimeMillis() - loginStartTime,
                            AppUtils.checkAppInstalled(this@SnapChatLogin.activity, "com.snapchat.android"),
                            "abnormal failed."
                        )
                    )
                }
            }
        }
    }
}
