package com.wellevex.nosdk

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.AppOnlineTimeManager
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.SdkLoginCallback

internal class TransferAccountCallback(
    private val account: String,
    private val callback: SdkLoginCallback
) : SdkLoginCallback {
    /**
     * Called when a login attempt fails; logs a BI event with a typed error payload and forwards the failure to the external callback.
     *
     * @param errorCode The numeric error code describing the failure.
     * @param errorDescription A human-readable description of the failure.
     */
    override fun onFailure(errorCode: Int, errorDescription: String?) {
        // The failure is logged before forwarding, so the BI event is recorded even if the
        // external callback throws. "API" is the type tag for both outcomes.
        BiLogger.logSdkEventWithParams(
            "transfer_account_fail",
            EventParams.typedErrorParams(
                account,
                "API",
                errorCode,
                errorDescription
            )
        )
        callback.onFailure(errorCode, errorDescription)
    }

    /**
     * Called when a login attempt succeeds.
     *
     * Logs a "transfer_account_suc" BI event and forwards the user to the external callback.
     *
     * @param user The successfully authenticated user, or `null` if no details are available.
     */
    override fun onSuccess(user: User?) {
        BiLogger.logSdkEventWithParams(
            "transfer_account_suc",
            EventParams.typedParams(account, "API")
        )
        if (user != null) {
            LogUtils.d("登录成功 " + user)
            val appOnlineTime = AppOnlineTimeManager.getAppOnlineTime2()
            // Zero means nothing is pending. Otherwise the earlier session's time is logged as
            // online_time and then cleared so it is not sent twice.
            if (appOnlineTime.getOnlineTime() != 0) {
                LogUtils.d("上报上个用户的在线时长")
                BiLogger.logSdkEvent(
                    "online_time",
                    EventParams.onlineTimeParams(appOnlineTime),
                    true
                )
                AppOnlineTimeManager.clearLocalData()
            }
        }
        // The login's own callback (OmniSdkApiManager2's) starts the new user's online time, so it
        // runs only after any earlier time has been reported and cleared. It also runs for a null
        // user.
        callback.onSuccess(user)
    }
}
