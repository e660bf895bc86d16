/*
 * Configures Sentry for Android and reports non-fatal exceptions. init installs a beforeSend hook
 * that tags each outgoing event with login state, account id, foreground state, online time, app
 * version and the game flag and time. The flag and time are read when an event is sent, so setter
 * calls affect later events. Only reportException checks GameConfig.enableSentry; init does not.
 */
package com.wellevex.nosdk.security

import android.content.Context
import com.wellevex.common.utils.AppFrontDeskStateManager
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.AppOnlineTimeManager
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid

object SentryReporter {
    /**
     * Both game values stay "unknown" until their setters are called.
     */
    private var gameFlag = "unknown"
    private var gameTime = "unknown"
    private var appVersion = ""

    fun setGameFlag(flag: String) {
        gameFlag = flag
    }

    fun setGameTime(time: String) {
        gameTime = time
    }

    @JvmStatic
    fun init(context: Context) {
        // The app version is read once here and reused for every later event.
        appVersion = DeviceUtils.getVersionName(context)
        LogUtils.e("Enable the sentry, init sentry.")
        SentryAndroid.init(context) { options ->
            options.beforeSend = SentryOptions.BeforeSendCallback { event, hint ->
                if (hint.toString().contains("SendCachedEventHint")) {
                    return@BeforeSendCallback event
                }
                event.environment = context.packageName
                event.setTag("OMNI-LoginState", (UserDataStore.getInstance().user != null).toString())
                event.setTag("OMNI-LoginChannel", UserDataStore.getInstance().user?.loginChannel.toString())
                event.setTag("OMNI-AppActiveTime", UserDataStore.getInstance().activeTime.toString())
                event.setTag("OMNI-FrontDesk", AppFrontDeskStateManager.isFrontDesk.toString())
                event.setTag("OMNI-OnlineTime", AppOnlineTimeManager.getAppOnlineTime2().onlineTime.toString() + " s")
                // The account id comes from the current user first, then from the saved id when it
                // is not blank, and otherwise falls back to "unknown".
                event.setTag("OMNI-AID", UserDataStore.getInstance().user?.accountId ?: kotlin.run {
                    if (UserDataStore.getInstance().savedAccountId.isNullOrBlank()) "unknown" else UserDataStore.getInstance().savedAccountId
                })
                event.setTag("OMNI-SDK-VERSION", "1.21.0.1")
                event.setTag("OMNI-GAME-VERSION", appVersion)
                event.setTag("OMNI-GAME-FLAG", gameFlag)
                event.setTag("OMNI-GAME-TIME", gameTime)
                event
            }
        }
    }

    /**
     * event report to sentry
     * @param exception : the throwable to report
     */
    @JvmStatic
    fun reportException(exception: Throwable) {
        // When Sentry is disabled in GameConfig, the exception is only logged and nothing is
        // captured.
        if (!GameConfig.enableSentry) {
            LogUtils.e("Disable the sentry, sendEvent failed.")
            return
        }
        val event = SentryEvent()
        event.throwable = exception
        //non-fatal error
        event.level = SentryLevel.INFO
        Sentry.captureEvent(event)
    }
}
