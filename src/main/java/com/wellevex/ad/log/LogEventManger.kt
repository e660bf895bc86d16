/*
 * Sends one ad-revenue record to several analytics back ends: AppsFlyer, Facebook and Firebase,
 * each gated by an AdConfig flag, plus a BI tracker that has no flag. init should run first so
 * that appContext is set; until then the loggers receive a null context and the UDID lookup is
 * skipped. The public logAdValue moves its work to a worker thread, fetches the UDID once and
 * caches it, and then the private overload builds and sends each payload. Revenue is valueMicros
 * divided by one million in every payload, so 1,500,000 micros becomes 1.5.
 */
package com.wellevex.ad.log

import android.content.Context
import android.os.Bundle

import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.RemoteAdValueConfig
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.log.appsflyer.AppsFlyerManager
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.log.facebook.FacebookLogEventManager
import com.wellevex.ad.log.firebase.FirebaseLogEventManager
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.TimeUtils
import com.wellevex.common.utils.ThreadHelper

import kotlin.jvm.JvmStatic

object LogEventManger {
    /**
     * Holds the application context set by init; it is null until then and is passed unchanged to
     * every logger.
     */
    private var appContext: Context? = null
    /**
     * Null means the UDID has not been fetched yet, so the next logAdValue call looks it up and
     * caches it.
     */
    private var udid: String? = null

    /**
     * 初始化
     */
    @JvmStatic
    fun init(context: Context) {
        // Storing the application context rather than the caller's keeps this singleton from
        // holding on to an Activity.
        appContext = context.applicationContext
        AppsFlyerManager.init(context)
        FacebookLogEventManager.init(context)
        FirebaseLogEventManager.init(context)
    }

    /**
     * 广告收益值
     */
    @JvmStatic
    fun logAdValue(adValue: AdValueData) {
        ThreadHelper.postWorkThread {
            // Without init, appContext is null and execution takes the else branch, which logs
            // with an empty UDID.
            if (udid == null && appContext != null) {
                DeviceInfoManager.getUDID(appContext!!) {
                    // Cached so that later calls skip the asynchronous lookup and log directly.
                    udid = it
                    logAdValue(it, adValue)
                }
            } else {
                logAdValue(udid ?: "", adValue)
            }
        }
    }

    /**
     * Log amount of incentive video(rewarded video) and interstitial ads revenue records to Firebase.
     * @param adType 插屏：1, 激励视频：2
     * @param adValue  pam上返回的广告数据
     */
    @JvmStatic
    fun logFirebasePAMAdValue(adType: Int, adValue: AdValueData) {
        // Only Firebase receives PAM events, so the method does nothing while the Firebase flag is
        // off.
        if (!AdConfig.getInstance().isEnableFirebaseLogEvent) {
            return
        }
        val bundle = Bundle().apply {
            putString(LogEventKey.AD_VALUE_MEDIATION, adValue.mediation)
            putString(LogEventKey.AD_TYPE, adValue.type)
        }
        val eventName: String
        val valueKey: String
        // Type 1 selects the interstitial event and key, 2 the rewarded ones; any other value
        // returns before anything is logged.
        when (adType) {
            1 -> {
                eventName = LogEvent.PAM_INTERSTITIAL_AD_IMPRESSION
                valueKey = LogEventKey.INTERSTITIAL_AD_IMPRESSION_VALUE
            }

            2 -> {
                eventName = LogEvent.PAM_REWARDED_AD_IMPRESSION
                valueKey = LogEventKey.REWARDED_AD_IMPRESSION_VALUE
            }

            else -> return
        }
        // Converts micros to currency units under the type-specific key; for example, 250000
        // micros is logged as 0.25.
        bundle.putFloat(valueKey, adValue.valueMicros / 1000_000f)
        FirebaseLogEventManager.logEvent(appContext, eventName, bundle)
        LogUtils.d("logFirebasePAMAdValue, event=${eventName}, param=" + bundle)
    }

    @JvmStatic
    fun logPreAdValue(config: RemoteAdValueConfig?, level: Int, mediation: String) {
        val map = HashMap<String, Any>()
        map[LogEventKey.AD_VALUE_INT_ID] = config?.adUnitId ?: ""
        map[LogEventKey.AD_VALUE_INT_LEVEL] = level
        // A null config gives an empty ad unit id and a value of -1.
        map[LogEventKey.AD_VALUE_INT_VALUE] = config?.adValue ?: -1
        map[LogEventKey.AD_VALUE_MEDIATION] = mediation
        LogUtils.d("logPreAdValue, $mediation, $config, level = $level")
        // No config flag is checked here, so BI logging happens on every call.
        BILogTrack.log("pre_ad_value", map)
    }

    private fun logAdValue(udid: String, adValue: AdValueData) {
        // This is an empty string when the OmniSdk library or its user info is absent.
        val sdkPlayId = DeviceInfoManager.sdkAccountId
        val time = TimeUtils.getCurrentFormatTime()
        if (AdConfig.getInstance().isEnableAppsFlyerLog) {
            val af = hashMapOf<String, Any>(
                LogEventKey.AF_UDID to udid,
                LogEventKey.AF_PLAYER_ID to sdkPlayId,
                LogEventKey.AF_TIME to time,
                LogEventKey.AF_CURRENCY to adValue.currencyCode,
                LogEventKey.AF_REVENUE to (adValue.valueMicros / 1000_000f),
                LogEventKey.AD_VALUE_MEDIATION to adValue.mediation,
                LogEventKey.AD_TYPE to adValue.type,
            )
            LogUtils.d("AfLogAdValue, $af")
            AppsFlyerManager.logEvent(appContext, LogEvent.AF_AD_VALUE, af)
        }

        // Facebook and Firebase share one bundle; it is null when both flags are off, which the
        // null-safe calls below rely on.
        val fbOrFirebaseParams = if (AdConfig.getInstance().isEnableFacebookLogEvent || AdConfig.getInstance().isEnableFirebaseLogEvent) Bundle().apply {
            this.putString(LogEventKey.UDID, udid)
            this.putString(LogEventKey.PLAYER_ID, sdkPlayId)
            this.putString(LogEventKey.TIME, time)
            this.putString(LogEventKey.CURRENCY, adValue.currencyCode)
            this.putFloat(LogEventKey.REVENUE, adValue.valueMicros / 1000_000f)
            this.putString(LogEventKey.AD_VALUE_MEDIATION, adValue.mediation)
            this.putString(LogEventKey.AD_TYPE, adValue.type)
        } else null

        if (AdConfig.getInstance().isEnableFacebookLogEvent) {
            LogUtils.d("FacebookLogAdValue, $fbOrFirebaseParams")
            // Facebook is sent before the Firebase edits below, so it receives REVENUE rather than
            // VALUE.
            FacebookLogEventManager.logEvent(appContext, LogEvent.AD_VALUE, fbOrFirebaseParams)
        }

        if (AdConfig.getInstance().isEnableFirebaseLogEvent) {
            // Firebase 使用 value 代替 revenue
            fbOrFirebaseParams?.remove(LogEventKey.REVENUE)
            fbOrFirebaseParams?.putFloat(LogEventKey.VALUE, adValue.valueMicros / 1000_000f)
            LogUtils.d("FirebaseLogAdValue, $fbOrFirebaseParams")
            FirebaseLogEventManager.logEvent(appContext, LogEvent.AD_VALUE, fbOrFirebaseParams)
        }

        // 广告展示事件埋点
        if (AdConfig.getInstance().isEnableAdImpressionEvent) {
            val aiImpressionParams = Bundle()
            // Any mediation other than admob, max or levelplay leaves ad_platform unset.
            when (adValue.mediation) {
                "admob" -> {
                    aiImpressionParams.putString("ad_platform", "admob")
                }
                "max" -> {
                    aiImpressionParams.putString("ad_platform", "appLovin")
                }
                "levelplay" -> {
                    aiImpressionParams.putString("ad_platform", "ironSource")
                }
            }
            aiImpressionParams.putString("ad_unit_name", adValue.adUnitName)
            aiImpressionParams.putString("ad_format", adValue.formatLabel)
            aiImpressionParams.putString("ad_source", adValue.adSource)
            aiImpressionParams.putFloat(LogEventKey.VALUE, adValue.valueMicros / 1000_000f)
            // The currency is fixed to USD here, whatever adValue.currencyCode holds.
            aiImpressionParams.putString("currency", "USD")
            LogUtils.d("FirebaseLogAdImpression, $aiImpressionParams")
            FirebaseLogEventManager.logEvent(appContext, LogEvent.AD_IMPRESSION, aiImpressionParams)
        }

        // BI上报
        BILogTrack.log(
            LogEvent.AD_VALUE,
            hashMapOf<String, Any>(
                LogEventKey.REVENUE to (adValue.valueMicros / 1000_000f),
                LogEventKey.CURRENCY to adValue.currencyCode,
                LogEventKey.AD_VALUE_MEDIATION to adValue.mediation,
                LogEventKey.AD_TYPE to adValue.type,
            )
        )
    }
}
