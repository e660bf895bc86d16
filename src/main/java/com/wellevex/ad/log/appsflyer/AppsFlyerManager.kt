/*
 * Sends ad events to the AppsFlyer SDK, but only when the library is on the classpath and the user
 * has not opted out. init must run first. It looks the library up by class name and keeps its
 * singleton. Until then, logEvent silently drops every event.
 */
package com.wellevex.ad.log.appsflyer

import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.wellevex.ad.config.OptOutConfig
import com.wellevex.ad.utils.ClassCheckUtils
import com.wellevex.ad.utils.LogUtils

object AppsFlyerManager {

    private var appsFlyerLib: AppsFlyerLib? = null

    private var appContext: Context? = null

    /**
     * 初始化 AppsFlyer SDK。
     */
    @JvmStatic
    fun init(context: Context) {
        // The class is looked up by name so that AppsFlyerLib is only touched when it can be
        // found.
        if (ClassCheckUtils.classIsExist("com.appsflyer.AppsFlyerLib")) {
            appsFlyerLib = AppsFlyerLib.getInstance()
        }
        appContext = context.applicationContext
        LogUtils.d("The AppsFlyerLib is exist: ${appsFlyerLib != null}")
    }

    /**
     * 上报广告事件给AppsFlyer。
     *
     * @param context 若用户发起了 opt out，则不会上报广告事件。
     */
    @JvmStatic
    fun logEvent(context: Context?, eventType: String?, eventValue: Map<String, Any>?) {
        if (context != null) {
            if (OptOutConfig.isOptOut(context) || OptOutConfig.isDoNotSell(context)) {
                LogUtils.d("Disable appsflyer's logevent because of optout.")
                return
            }

            appsFlyerLib?.logEvent(context, eventType, eventValue)
        }

    }

}
