/*
 * Logs a player in as a guest. Setting the result callback starts the flow: it obtains a guest id
 * (cached, supplied by the game through a listener, or generated), shows a loading dialog unless
 * silent mode is on, and sends the guest login request with the age-gate item. The request answers
 * through onSuccess2 or onFailure, which dismiss the dialog and pass a result map or an error to
 * the stored listener. Only a successful login saves the id as the guest id, which
 * isSessionExpired later compares with the stored user id.
 */
package com.wellevex.nosdk.channel.login.impl

import android.app.Activity
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.compatible.GuestIdCompatible
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import com.wellevex.nosdk.utils.SafeContinuation2
import com.wellevex.nosdk.view.dialog.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

class GuestLogin(private val activity: Activity) : LoginChannel, SdkApiRequests.ResultCallback {

    private var loginListener: LoginChannel.LoginResultCallback? = null
    private var loadingDialog: LoadingDialog? = null

    /**
     * Filled inside the coroutine before the request is sent, so onSuccess2 saves the id that was
     * actually used for the login.
     */
    private var guestId: String = ""

    override fun onSuccess2(`object`: JSONObject?) {
        dismissLoading()
        val resultData = HashMap<String, Any?>()
        // A null response still reports success, but with an empty map.
        if (`object` != null) {
            val token: String = `object`.optString("noToken")
            resultData["token"] = token
            val userName: String = `object`.optString("uname")
            resultData["user_name"] = userName
            val userId: String = `object`.optString("aid")
            resultData["user_id"] = userId
            val boxArray: JSONArray? = `object`.optJSONArray("box")
            // A missing "box" array becomes an empty JSONArray, so box_data is never null.
            resultData["box_data"] = boxArray ?: JSONArray()
            val globalId: String = `object`.optString("gid") // 全局ID
            resultData["global_id"] = globalId
        }
        UserDataStore.getInstance().saveGuestId(guestId)
        loginListener?.onLoginSuccess(ChannelType.LOGIN_GUEST, resultData)
    }


    private fun showLoading() {
        if (GameConfig.isSilentMode) {
            LogUtils.d("静默模式，不显示loading")
            return
        }
        // The dialog is created once and reused by later logins on this instance.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(activity)
        }
        loadingDialog?.show()
    }

    private fun dismissLoading() {
        loadingDialog?.dismiss()
    }

    override fun onFailure(code: Int, msg: String?) {
        dismissLoading()

        var message = msg
        // 网络异常
        if (code == SDK_CALLBACK_CODES.NETWORK_ERROR) {
            message = "Network error."
        }

        loginListener?.onLoginFailure(ChannelType.LOGIN_GUEST, code, message)
    }


    override fun isSessionExpired(): Boolean {
        // Reports expiry when the stored user id differs from the stored guest id, for example
        // after another login has stored a different user id.
        return UserDataStore.getInstance().getUserId() != UserDataStore.getInstance().getGuestId()
    }

    override fun setLoginResultCallback(listener: LoginChannel.LoginResultCallback?) {
        // Runs on the main thread because fetching the id may suspend while waiting for the game;
        // the listener and dialog are set up only after an id exists.
        GlobalScope.launch(Dispatchers.Main) {
            guestId = GuestIdHelper.getOrCreateGuestId()
            this@GuestLogin.loginListener = listener
            showLoading()
            SdkApiRequests.guestLogin(
                guestId,
                UserDataStore.getInstance().getAgeGateItem(),
                this@GuestLogin,
            )
        }
    }

    /**
     * Guest logout needs no request, so the listener is notified at once.
     */
    override fun setLogoutCallback(listener: LoginChannel.LogoutCallback?) {
        // 直接通知登出
        listener?.onLogout()
    }

    companion object GuestIdHelper {

        /**
         * Turns the game's answer into the resumed value of the suspended coroutine; a blank
         * result or a failure falls back to a generated id, so both paths resume exactly once.
         */
        class GuestIdCallback internal constructor(private val resultContinuation: SafeContinuation2<String>) : OnSdkCallback<String> {

            override fun onSuccess(result: String) {
                if (result.isNullOrBlank()) {
                    LogUtils.d("游戏传过来的游客id为空，使用SDK自动创建游客id")
                    resultContinuation.resume(generateGuestId())
                    return
                }
                LogUtils.d("游戏传过来的游客id = $result")
                resultContinuation.resume(result)
            }

            override fun onFailed(errorCode: Int, errorMsg: String?) {
                LogUtils.d("让游戏传游客id过来时，游戏回调了失败回调，使用SDK自动创建游客id完成游客登录")
                resultContinuation.resume(generateGuestId())
            }
        }

        @JvmStatic
        suspend fun getOrCreateGuestId(): String {
            // A blank cached id counts as missing; a new id is cached here but is saved as the
            // guest id only after login succeeds.
            var guestID = UserDataStore.getInstance().getGuestId()
            if (guestID.isNullOrBlank()) {
                LogUtils.d("GuestID 为空，需要创建一个游客ID")
                guestID = requestGuestId()
                LogUtils.d("将GuestID = $guestID 保存到缓存中")
                UserDataStore.getInstance().cacheGuestId(guestID)
            }
            LogUtils.d("GuestID = $guestID")
            return guestID
        }

        /**
         * When the game has registered a listener, the coroutine stays suspended until the game
         * answers through GuestIdCallback; otherwise it resumes at once with a generated id.
         */
        private suspend fun requestGuestId() = suspendCoroutine { cont: Continuation<String> ->
            val resultContinuation = SafeContinuation2(cont)
            val onCreateGuestIdListener = GuestIdCompatible.onCreateGuestIdListener
            if (onCreateGuestIdListener != null) {
                LogUtils.d("游戏设置了创建游客id的监听，通知游戏传入游客id，挂起，等待游戏返回游客id")
                onCreateGuestIdListener.onCreateGuestId(GuestIdCallback(resultContinuation))
                return@suspendCoroutine
            }

            LogUtils.d("SDK自动创建游客id")
            // 缓存中没有游客ID，需要创建一个，使用SDK自动创建
            resultContinuation.resume(generateGuestId())
        }

        @JvmStatic
        fun generateGuestId(): String {
            // The random UUID and the current time in milliseconds are joined into one string, and
            // its MD5 hash becomes the id.
            val randomUUID = UUID.randomUUID()
            val currentTimeMillis = System.currentTimeMillis()

            val text = "$randomUUID$currentTimeMillis"

            val md5 = SecurityUtils.MD5(text)

            LogUtils.d("text = $text, md5 = $md5")

            return md5!!
        }
    }
}
