package com.wellevex.ad.log.facebook

import android.content.Context
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.wellevex.ad.config.OptOutConfig
import com.wellevex.ad.utils.ClassCheckUtils
import com.wellevex.ad.utils.LogUtils

object FacebookLogEventManager {

    /**
     * Stays null unless init finds the class and an initialized SDK, so logEvent calls made before
     * or without init are silently dropped.
     */
    private var appEventsLogger: AppEventsLogger? = null

    @JvmStatic
    fun init(context: Context) {
        // Checks the class first so the Facebook dependency can be absent at runtime.
        val isExist = ClassCheckUtils.classIsExist("com.facebook.appevents.AppEventsLogger")
        if (isExist) {
            // The logger is created only after the SDK reports it is initialized; otherwise an
            // error is logged and logging stays disabled.
            if (FacebookSdk.isInitialized()) {
                appEventsLogger = AppEventsLogger.newLogger(context)
            } else {
                LogUtils.e("FacebookLogEventManager, Make sure set the facebook com.facebook.sdk.ApplicationId in the AndroidManifest.xml!")
            }
        }
        LogUtils.d("The facebook appEventsLogger lib is exist: $isExist")
    }

    /**
     * Logging a facebook event
     *
     * @param event Analytics facebook event name
     */
    @JvmStatic
    fun logEvent(event: String) {
        appEventsLogger?.logEvent(event)
    }

    /**
     * Logging a facebook event
     *
     * @param event The event name
     * @param param The values with key-value pairs
     */
    @JvmStatic
    fun logEvent(event: String, param: Bundle?) {
        appEventsLogger?.logEvent(event, param)
    }

    /**
     * Like the AppsFlyer and Firebase forms: a null context drops the event, and so does the
     * user's opt-out.
     */
    @JvmStatic
    fun logEvent(context: Context?, event: String, param: Bundle?) {
        if (context != null) {
            if (OptOutConfig.isOptOut(context) || OptOutConfig.isDoNotSell(context)) {
                LogUtils.d("Disable facebook's logevent because of optout.")
                return
            }

            appEventsLogger?.logEvent(event, param)
        }
    }
}
