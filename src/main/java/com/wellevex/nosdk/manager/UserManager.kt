/*
 * Wraps user-related server calls: saving a channel mail address, reading the mail-allow value,
 * and setting and reading the allow-sell value. Each public method checks its inputs locally
 * first: opt-out state, channel, login, or value. On a failed check it returns early, either with
 * a log line or with a failure callback. Otherwise it passes a nested ResultCallback that turns
 * the JSON reply into an OnSdkCallback result. saveUserInfo3 takes no caller callback, so its
 * outcome is only logged.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.ChannelTypeChecks
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

class UserManager {
    companion object {
        /**
         * Only logs the result, so the caller of saveUserInfo3 never learns whether the save
         * worked.
         */
        class SaveUserInfoCallback: SdkApiRequests.ResultCallback{
            override fun onSuccess2(data: JSONObject?) {
                LogUtils.d("saveUserInfo success, data=$data")
            }

            override fun onFailure(code: Int, msg: String?) {
                LogUtils.e("saveUserInfo fail, code = $code, msg = $msg")
            }
        }

        //保存用户邮箱
        @JvmStatic
        fun saveUserInfo3(
            omniSdkToken: String?,
            channelId: Int,
            channelUserMail: String?
        ) {
            // The opt-out check runs first, so an opted-out user causes no request whatever the
            // other arguments are.
            if (PrivacyManager.isOptOut(OmniCommonToolInitProvider.getAppContext())) {
                LogUtils.d("user optOut don't saveUserInfo(mail)")
                return
            }
            // channels whose mail is saved
            if (channelId != 1
                && channelId != 5
                && channelId != 2) {
                LogUtils.d("saveUserInfo, channelId=$channelId, ignore.")
                return
            }

            // A null or blank token, or a null or blank mail, ends the call with only a log line.
            if (omniSdkToken.isNullOrBlank()) {
                LogUtils.e("saveUserInfo, omni sdk token is null.Ignore.")
                return
            }
            if (channelUserMail.isNullOrBlank()) {
                LogUtils.d("saveUserInfo, channelUserMail is null or blank.Ignore.")
                return
            }
            LogUtils.d("saveUserInfo, channelId=$channelId, mail=$channelUserMail")
            SdkApiRequests.saveUserInfo(
                omniSdkToken,
                channelId,
                channelUserMail,
                SaveUserInfoCallback()
            )
        }

        class GetAllowMailCallback(private val callback: OnSdkCallback<Int>) : SdkApiRequests.ResultCallback {
            override fun onSuccess2(data: JSONObject?) {
                // A missing key and null data both give 0, so 0 is also what the caller sees when
                // the reply lacks the field.
                val allowMail = data?.optInt("allowMail") ?: 0
                callback.onSuccess(allowMail)
            }

            override fun onFailure(code: Int, msg: String?) {
                callback.onFailed(code, msg)
            }
        }

        //单机是否允许发送邮件
        @JvmStatic
        fun getAllowMail(callback: OnSdkCallback<Int>) {
            // getMailAllowState receives the whole User, while the allow-sell calls pass only
            // user.token.
            val user: User? = UserDataStore.get().currentUser()
            if (user == null) {
                callback.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
                return
            }

            SdkApiRequests.getMailAllowState(
                user,
                GetAllowMailCallback(
                    callback
                )
            )
        }

        class SetAllowSellCallback(private val callback: OnSdkCallback<Any>) : SdkApiRequests.ResultCallback {
            override fun onSuccess2(data: JSONObject?) {
                // Success carries no payload (Unit). Any data in the reply is dropped.
                callback.onSuccess(Unit)
            }

            override fun onFailure(code: Int, msg: String?) {
                callback.onFailed(code, msg)
            }
        }

        //单机是否允许卖出数据
        @JvmStatic
        fun setAllowSell(allowSell: Int, callback: OnSdkCallback<Any>) {
            // The value is checked before login, so an unsupported value reports PARAM_ERROR even
            // when no user is logged in.
            if (!ChannelTypeChecks.isSupportedType(allowSell)) {
                val logMsg = "setAllowSellState: $allowSell, is illegal."
                callback.onFailed(SDK_CALLBACK_CODES.PARAM_ERROR, logMsg)
                return
            }

            val user: User? = UserDataStore.get().currentUser()
            if (user != null) {
                SdkApiRequests.setAllowSell(
                    user.token,
                    allowSell,
                    SetAllowSellCallback(
                        callback
                    )
                )
            } else {
                callback.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
            }
        }

        //单机是否允许卖出数据
        @JvmStatic
        fun getAllowSell(callback: OnSdkCallback<Int>) {
            // Without a stored user the caller gets ERROR_REQUIRE_LOGIN and no request is sent.
            val user: User? = UserDataStore.get().currentUser()
            if (user != null) {
                SdkApiRequests.getAllowSellState(
                    user.token,
                    GetAllowSellCallback(
                        callback
                    )
                )
            } else {
                callback.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
            }
        }

        class GetAllowSellCallback(private val callback: OnSdkCallback<Int>) : SdkApiRequests.ResultCallback {
            override fun onSuccess2(data: JSONObject?) {
                // As with allowMail, a missing key or null data yields 0.
                val allowSell = data?.optInt("allowSell") ?: 0
                callback.onSuccess(allowSell)
            }

            override fun onFailure(code: Int, msg: String?) {
                callback.onFailed(code, msg)
            }
        }
    }
}
