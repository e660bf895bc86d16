/*
 * Lets one app launch another with marker extras, and hands the launch data that arrives to a
 * listener. If no listener is set yet, it holds one payload. It also asks the server for an
 * account transfer code for the logged-in user, and redeems such a code, which updates the stored
 * user and the analytics parameters. On the sending side, openApp packs the bundle. On the
 * receiving side, handleOpenAppIntent reads that bundle and either delivers it or buffers it in
 * pendingOpenAppData until setOpenAppListener flushes it. The listener fields are plain singleton
 * state.
 */
package com.wellevex.nosdk.manager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.OpenAppData
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.OnOpenAppListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnTransferAccountListener
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

/**
 * 处理上层应用间的相互转跳
 */
object AppTransferManager {
    /**
     * Receiver of incoming launch data; null until setOpenAppListener is called.
     */
    private var openAppListener: OnOpenAppListener? = null
    /**
     * Holds at most one payload that arrived before a listener existed; a later arrival overwrites
     * an earlier one.
     */
    private var pendingOpenAppData: OpenAppData? = null

    @JvmStatic
    fun setOpenAppListener(listener: OnOpenAppListener?) {
        this.openAppListener = listener
        // The buffered payload is replayed once and then cleared. Passing null while a payload is
        // buffered discards it without delivery.
        if (pendingOpenAppData != null) {
            openAppListener?.onOpenAppData(pendingOpenAppData!!)
            pendingOpenAppData = null
        }
    }

    @JvmStatic
    fun openApp(context: Context, targetPkgName: String, extraData: String): Boolean {
        val bundle = Bundle()
        // handleOpenAppIntent on the receiving side looks for this flag; without it the launch is
        // ignored there.
        bundle.putBoolean("IsOmniSdk", true)
        bundle.putString("FromPkgName", context.packageName)
        bundle.putString("ExtraData", extraData)
        return AppUtils.openApp(context, targetPkgName, bundle)
    }

    @JvmStatic
    fun handleOpenAppIntent(intent: Intent?) {
        val bundle: Bundle? = intent?.extras
        // A null intent, missing extras or a missing flag all give false, so unmarked launches are
        // skipped silently.
        val isOmniSdk = bundle?.getBoolean("IsOmniSdk", false) == true

        if (isOmniSdk) {
            val openAppData = OpenAppData()
            // Missing strings become "", so OpenAppData fields are never null here.
            openAppData.fromAppPkg = bundle?.getString("FromPkgName", "") ?: ""
            openAppData.extraData = bundle?.getString("ExtraData", "") ?: ""
            if (openAppListener != null) {
                openAppListener?.onOpenAppData(openAppData)
            } else {
                pendingOpenAppData = openAppData
            }
        }
    }

    /**
     * 获取账号迁移码
     * @param callback
     */
    @JvmStatic
    fun getTransferCode(callback: OnSdkCallback<String>) {
        // Logs the step before any check, so it is recorded even when the user is not logged in.
        BiLogger.logSdkStep("get_transfercode")

        val user = UserDataStore.get().currentUser()
        // With no stored user, no request is sent; analytics records code 10011 and the caller
        // gets ERROR_REQUIRE_LOGIN.
        if (user == null) {
            BiLogger.logSdkEventWithParams("get_transfercode_fail", EventParams.codeMessageParams(
                10011, "require login"))

            callback.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
            return
        }

        SdkApiRequests.createTransferCode(user.token, object : SdkApiRequests.ResultCallback{
            override fun onSuccess2(data: JSONObject?) {
                val transferCode: String? = data?.optString("transferCode")
                // optString gives "" for a missing key and the safe call gives null for null data;
                // both count as blank and fail with INTERNAL_ERROR.
                if (transferCode.isNullOrBlank()) {
                    BiLogger.logSdkEventWithParams("get_transfercode_fail", EventParams.codeMessageParams(
                        10003, "Server return transferCode is null or blank"))

                    callback.onFailed(SDK_CALLBACK_CODES.INTERNAL_ERROR, "Server return transferCode is null or blank.")
                    return
                }

                BiLogger.logSdkEventWithParams("get_transfercode_suc", EventParams.transferCodeParams(transferCode))
                callback.onSuccess(transferCode)
            }

            override fun onFailure(code: Int, msg: String?) {
                // Server failures go to analytics and to the caller with the same code and
                // message.
                BiLogger.logSdkEventWithParams("get_transfercode_fail", EventParams.codeMessageParams(code, msg))
                callback.onFailed(code, msg)
            }
        })
    }

    @JvmStatic
    fun transferAccount(transferCode: String, callback: OnSdkCallback<String>) {
        // Unlike getTransferCode, this path logs no analytics events.
        val user = UserDataStore.get().currentUser()
        if (user == null) {
            callback.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
            return
        }

        SdkApiRequests.transferAccount(
            user.token,
            transferCode,
            object : SdkApiRequests.ResultCallback {
                override fun onSuccess2(data: JSONObject?) {
                    val aid: String? = data?.optString("aid")
                    val userBefore = UserDataStore.get().currentUser()
                    // The user is read again after the reply. If its login channel is the guest
                    // channel, the stored channel user name is cleared.
                    if (userBefore != null && userBefore.loginChannel == ChannelType.LOGIN_GUEST.channelId) {
                        //账号迁移前的账号为游客账号,需要替换channelUserName
                        LogUtils.d("账号迁移前的账号为游客账号，需要替换channelUserName")
                        UserDataStore.get().setChannelUserName("")
                    }

                    val currentUser = UserDataStore.get().currentUser()
                    // A null aid stays null on the user object, but becomes "" for the analytics
                    // parameter and the callback.
                    currentUser?.accountId = aid
                    //保存aid
                    BiLogger.addCommonParam("sdk_account_id", aid ?: "")

                    callback.onSuccess(aid ?: "")
                }

                override fun onFailure(code: Int, msg: String?) {
                    callback.onFailed(code, msg)
                }
            }
        )
    }

    /**
     * Separate from transferAccount. It fires only when notifyTransferAccount is called.
     */
    private var transferAccountListener: OnTransferAccountListener? = null
    @JvmStatic
    fun setTransferAccountListener(listener: OnTransferAccountListener?) {
        transferAccountListener = listener
    }
    @JvmStatic
    fun notifyTransferAccount(aid: String?) {
        // Without a listener this does nothing.
        transferAccountListener?.onTransferAccount(aid)
    }
}
