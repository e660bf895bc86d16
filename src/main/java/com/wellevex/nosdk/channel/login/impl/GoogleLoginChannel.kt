/*
 * Implements the Google Play login channel on top of Google Sign-In. The constructor reads game
 * configuration through the fragment's activity. Only when Google login is enabled and a web
 * client ID is configured does it build the sign-in options that later sign-in, sign-out and
 * client calls rely on. Calling setLoginResultCallback starts a login: first a silent sign-in,
 * then the interactive sign-in intent with request code 2001, whose result the host must pass to
 * onActivityResult. Both paths end in handleSignInAccount, which turns the account into a map for
 * the stored result callback. The intent path also reports analytics events timed from
 * loginStartTime.
 */
package com.wellevex.nosdk.channel.login.impl

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.drive.Drive
import com.google.android.gms.tasks.Task
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.config.GameConfig

/**
 * @Description 谷歌登录渠道处理类
 */
class GoogleLoginChannel(private val fragment: Fragment?) : LoginChannel {

    /**
     * Set by setLoginResultCallback and read by every success and failure path, so a login started
     * before it is set reports to nobody.
     */
    private var loginCallback: LoginChannel.LoginResultCallback? = null
    private var stateListener: LoginChannel.AuthCancelListener? = null
    /**
     * Built only at the end of initGoogleSignIn. When googleLoginEnabled is false it may be
     * uninitialized, which is why the login and logout entry points check that flag before
     * touching it.
     */
    private lateinit var mGoogleSignInOptions: GoogleSignInOptions
    private var loginActivity: Activity? = null
    /**
     * True only after initGoogleSignIn passed the activity, config and web client ID checks. It
     * therefore also guarantees that loginActivity is non-null and mGoogleSignInOptions is built.
     */
    private var googleLoginEnabled = false
    private var activity: Activity? = null
    /**
     * Set when the sign-in intent is launched. Result handling subtracts it from the current time,
     * so a start at 1000 ms and a result at 4500 ms give useTime 3500.
     */
    private var loginStartTime: Long = 0L
    /**
     * Starts true and is cleared only when the Play Services check fails. The options are still
     * built in that case, so logout and account lookups keep working.
     */
    private var playServicesAvailable = true

    init {
        initGoogleSignIn(fragment?.activity)
    }

    private fun initGoogleSignIn(activity: Activity?) {
        // With no activity, every field keeps its default, so googleLoginEnabled stays false and
        // login requests fail immediately.
        activity ?: return
        loginActivity = activity

        googleLoginEnabled = GameConfig.isEnableGoogleLogin
        if (!googleLoginEnabled) {
            LogUtils.d("GoogleLogin is close.")
            return
        }
        val webClientId = GameConfig.manifestConfig.googleWebClientID
        LogUtils.d("webClientId = $webClientId")
        // Returns before the builder runs, so mGoogleSignInOptions stays uninitialized; clearing
        // googleLoginEnabled keeps other methods from reading it.
        if (webClientId.isBlank()) {
            LogUtils.e("请先在Manifest中正确配置com.wellevex.nosdk.google.WEB_CLIENT_ID")
            googleLoginEnabled = false
            LogUtils.e("该游戏关闭了谷歌登录功能！无法进行谷歌登录！")
            return
        }
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .requestProfile()
        // 是否开启云存档
        if (GameConfig.isEnableGoogleSavedGames) {
            LogUtils.d("开启了云存档功能，申请云存档的权限~")
            // Adds the Drive app-folder scope, so the signed-in account also grants access to the
            // app's saved-games folder.
            builder.requestScopes(Drive.SCOPE_APPFOLDER)
        }
        // 检测设备上是否安装了谷歌服务
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS
        ) {
            LogUtils.e("谷歌服务无法使用")
            playServicesAvailable = false
        }
        // Reached even when Play Services is unavailable; setLoginResultCallback is what refuses
        // to log in in that case.
        mGoogleSignInOptions = builder.build()
    }

    private fun startSignInIntent() {
        loginStartTime = System.currentTimeMillis()
        // Records whether the Play Games app is installed, together with the channel ID, in the
        // platform_login event sent before the intent opens.
        val installGames = AppUtils.checkAppInstalled(
            loginActivity,
            "com.google.android.play.games"
        )
        BiLogger.logSdkEventWithParams(
            "platform_login",
            EventParams.installParams(
                ChannelType.LOGIN_GOOGLE_PLAY.getChannelId(),
                installGames
            )
        )
        val currentActivity = activity
        if (currentActivity != null) {
            val signInClient = GoogleSignIn.getClient(currentActivity, mGoogleSignInOptions)
            signInClient.signInIntent?.let {
                currentActivity.startActivityForResult(it, 2001)
            }
        } else {
            // Launching from the fragment makes the result arrive in the fragment's
            // onActivityResult, which must forward it to this class with request code 2001.
            fragment?.let { currentFragment ->
                val signInClient = GoogleSignIn.getClient(currentFragment.activity, mGoogleSignInOptions)
                signInClient.signInIntent?.let {
                    currentFragment.startActivityForResult(it, 2001)
                }
            }
        }
    }

    private fun silentSignIn() {
        // Safe to force-unwrap only because setLoginResultCallback calls this after confirming
        // googleLoginEnabled, which implies loginActivity was set.
        val activity = loginActivity!!
        val signInClient = GoogleSignIn.getClient(activity, mGoogleSignInOptions)
        val silentSignInTask = signInClient.silentSignIn()
        // Binding the listener to the activity ties it to that activity's lifecycle. A silent
        // success goes straight to handleSignInAccount, skipping the analytics events; any failure
        // falls back to the interactive intent.
        silentSignInTask.addOnCompleteListener(activity) {
            LogUtils.d("Google silentSignIn complete.")
            if (it.isSuccessful) {
                LogUtils.d("Google静默登录成功")
                handleSignInAccount(it.result)
            } else {
                LogUtils.d("需要使用intent进行登录")
                startSignInIntent()
            }
        }
    }

    override fun setAuthCancelListener(authCancelListener: LoginChannel.AuthCancelListener) {
        stateListener = authCancelListener
    }

    /**
     * Starts a login as soon as the callback is set. A disabled channel reports INTERNAL_ERROR,
     * and missing Play Services reports LOGIN_FAIL, both without touching the sign-in client.
     */
    override fun setLoginResultCallback(loginResultCallback: LoginChannel.LoginResultCallback?) {
        loginCallback = loginResultCallback
        // 关闭了谷歌登录功能
        if (!googleLoginEnabled) {
            loginResultCallback?.onLoginFailure(
                ChannelType.LOGIN_GOOGLE_PLAY,
                SDK_CALLBACK_CODES.INTERNAL_ERROR,
                "Disable the google login."
            )
            return
        }
        // 谷歌服务不能使用
        if (!playServicesAvailable) {
            loginResultCallback?.onLoginFailure(
                ChannelType.LOGIN_GOOGLE_PLAY,
                SDK_CALLBACK_CODES.LOGIN_FAIL,
                "Google service unavailable."
            )
            return
        }
        silentSignIn()
    }

    /**
     * Every path ends by calling onLogout; the sign-out completion listener runs whether signOut
     * succeeded or failed.
     */
    override fun setLogoutCallback(logoutCallback: LoginChannel.LogoutCallback?) {
        // 如果关闭了谷歌登录功能
        if (!googleLoginEnabled) {
            logoutCallback?.onLogout()
            return
        }
        // 谷歌服务不能使用
        if (!playServicesAvailable) {
            LogUtils.e("谷歌服务无法使用")
            logoutCallback?.onLogout()
            return
        }

        val activity = loginActivity
        if (activity == null) {
            logoutCallback?.onLogout()
            return
        }
        GoogleSignIn.getClient(activity, mGoogleSignInOptions).signOut()
            .addOnCompleteListener {
                LogUtils.d("谷歌logout成功")
                logoutCallback?.onLogout()
            }
    }

    /**
     * Reports expired when there is no activity, no cached Google account, or the cached account's
     * token has expired.
     */
    override fun isSessionExpired(): Boolean {
        val activity = loginActivity ?: return true
        val googleAccount = GoogleSignIn.getLastSignedInAccount(activity)
        return googleAccount == null || googleAccount.isExpired
    }

    override fun setUserInfoCallback(onGetChannelUserInfoCallback: LoginChannel.UserInfoCallback) {
        // Delivers a null map when there is no activity or no valid cached account; otherwise it
        // delivers only the display name and the photo URL, with an empty string when there is no
        // photo.
        val activity = loginActivity ?: return onGetChannelUserInfoCallback.onUserInfo(null)
        val googleAccount =
            GoogleSignIn.getLastSignedInAccount(activity)
        if (googleAccount == null || googleAccount.isExpired) {
            onGetChannelUserInfoCallback.onUserInfo(null)
            return
        }
        val userInfo = HashMap<String, Any?>()
        userInfo["user_name"] = googleAccount.displayName
        userInfo["user_icon_url"] = googleAccount.photoUrl?.toString() ?: ""
        onGetChannelUserInfoCallback.onUserInfo(userInfo)
    }

    /**
     * 登录回调
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Intents with any other request code are ignored. Null data yields a failed task, which
        // ends in the ApiException branch.
        if (2001 == requestCode) {
            LogUtils.d("谷歌登录收到onActivityResult回调")
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException for a failed task. The success callback fires before
            // the platform_login_success event is logged.
            handleSignInAccount(completedTask.getResult(ApiException::class.java))
            val useTime = System.currentTimeMillis() - loginStartTime
            val installGames = AppUtils.checkAppInstalled(
                loginActivity,
                "com.google.android.play.games"
            )
            BiLogger.logSdkEventWithParams(
                "platform_login_success",
                EventParams.installTimeParams(
                    ChannelType.LOGIN_GOOGLE_PLAY.getChannelId(),
                    useTime,
                    installGames
                )
            )
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            val errorMsg = GoogleSignInStatusCodes.getStatusCodeString(e.statusCode)
            LogUtils.e("signInResult:failed code= ${e.statusCode}, msg = $errorMsg")
            // Passes the Google status code itself as the failure code, with its readable name as
            // the message.
            loginCallback?.onLoginFailure(ChannelType.LOGIN_GOOGLE_PLAY, e.statusCode, errorMsg)
            val useTime = System.currentTimeMillis() - loginStartTime
            LogUtils.d("Use time = $useTime")
            val installGames = AppUtils.checkAppInstalled(
                loginActivity,
                "com.google.android.play.games"
            )
            LogUtils.d("InstallGames = $installGames")
            BiLogger.logSdkEventWithParams(
                "platform_login_fail",
                EventParams.installTimeMessageParams(
                    ChannelType.LOGIN_GOOGLE_PLAY.getChannelId(),
                    useTime,
                    installGames,
                    errorMsg
                )
            )
        }
    }

    /**
     * 谷歌登录成功，处理账号信息。
     */
    private fun handleSignInAccount(account: GoogleSignInAccount?) {

        // A null account becomes LOGIN_FAIL instead of an empty success map.
        if (account == null) {
            loginCallback?.onLoginFailure(
                ChannelType.LOGIN_GOOGLE_PLAY,
                SDK_CALLBACK_CODES.LOGIN_FAIL,
                "Account is null."
            )
            return
        }
        // 有账号
        LogUtils.d("谷歌登录成功")
        val map = HashMap<String, Any?>()
        map["token"] = account.idToken
        map["user_id"] = account.id
        // First and last name are always empty strings for this channel; the display name goes
        // under user_name.
        map["user_first_name"] = ""
        map["user_last_name"] = ""
        map["user_account"] = account.email
        map["user_name"] = account.displayName
        map["user_icon_url"] = account.photoUrl?.toString() ?: ""
        // 日志中不输出token
        LogUtils.d("result = ${map - "token"}")
        loginCallback?.onLoginSuccess(ChannelType.LOGIN_GOOGLE_PLAY, map)
    }

    /**
     * Only defers to the LoginChannel default; this class keeps no reference to the listener.
     */
    override fun setLoginSuccessListener(listener: LoginChannel.LoginSuccessListener?) {
        super.setLoginSuccessListener(listener)
    }

}
