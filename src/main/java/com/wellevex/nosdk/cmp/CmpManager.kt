/*
 * Shows a consent page dialog, decides whether the locally stored vendor consent must be renewed,
 * preloads the consent web resources and stores a consent value. showCmpDialog checks
 * WebResourceCache for the page in the game language and falls back to English when the lookup
 * returns null. preloadCmpWeb puts resources into that same cache, but only when SdkConfigStore
 * reports the GDPR region and the cmp switch is 1. needsConsentUpdate treats missing consent, or
 * consent older than 13 months by server time, as needing the dialog again. storeCmpValue saves
 * the value before the analytics loggers read it.
 */
package com.wellevex.nosdk.cmp

import android.app.Activity
import android.content.Context
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.iabtcf.TCFStringManager
import com.wellevex.iabtcf.consent.implementation.v2.VendorConsent
import com.wellevex.nosdk.bean.CmpConfig
import com.wellevex.nosdk.bean.GameLanguage
import com.wellevex.nosdk.callback.OnAgreePrivacyListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.constants.LawRegions
import com.wellevex.nosdk.logevent.appsflyer.AppsFlyerLogger
import com.wellevex.nosdk.logevent.firebase.FirebaseEventManager
import com.wellevex.nosdk.net.ServerTime
import com.wellevex.nosdk.utils.CmpConsentUtils
import com.wellevex.nosdk.view.dialog.CmpHomeDialog
import com.wellevex.nosdk.web.cache.PreloadConfig
import com.wellevex.nosdk.web.cache.WebResourceCache
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object CmpManager {

    @JvmStatic
    fun showCmpDialog(
        cmpConfig: CmpConfig,
        activity: Activity,
        listener: OnAgreePrivacyListener?,
        isAccountCenter: Boolean
    ) {
        // With no game language configured, English is used, so the pages fall back to the "en"
        // locale code.
        val gameLanguage: GameLanguage = GameConfig.gameLanguage ?: GameLanguage.EN
        val language = GameLanguage.getLocale(gameLanguage).language
        GlobalScope.launch(Dispatchers.Main) {
            WebResourceCache.initialize(activity.applicationContext)
            // The page name is the base URL followed by the language code and ".html", so for
            // language "fr" it becomes cmpPageUrl + "fr.html".
            var cmpUrl = cmpConfig.cmpPageUrl + language + ".html"
            var cmpConsentUrl = cmpConfig.cmpConsentPageUrl + language + ".html"
            LogUtils.d("CmpManager, the game lang = $language, cmpUrl[$cmpUrl], cmpConsentUrl[$cmpConsentUrl]")
            // The returned resource is only tested for null, so a miss means the localized page is
            // not cached. The English fallback URL is not checked itself.
            var assets = WebResourceCache.interceptRequest("", "", cmpUrl)
            if (assets == null) {
                val defaultCmpUrl = cmpConfig.cmpPageUrl + "en.html"
                LogUtils.d("CmpManager,the cmpUrl[$cmpUrl] is not found. Open the defaultCmpUrl[$defaultCmpUrl]")
                cmpUrl = defaultCmpUrl
            }
            // The same variable is reused for the second page's cache check. Each page falls back
            // to English on its own, so one page can be localized while the other is English.
            assets = WebResourceCache.interceptRequest("", "", cmpConsentUrl)
            if (assets == null) {
                val defaultCmpConsentUrl = cmpConfig.cmpConsentPageUrl + "en.html"
                LogUtils.d("CmpManager, the cmpConsentUrl[$cmpConsentUrl] is not found. Open the defaultCmpUrl[$defaultCmpConsentUrl]")
                cmpConsentUrl = defaultCmpConsentUrl
            }
            val cmpHomeDialog = CmpHomeDialog(activity)
            val orientation: String =
                if (DeviceUtils.isLandscape(activity)) "landscape" else "portrait"
            // The query string is added after any fallback, giving for example
            // "...en.html?platform=android&orientation=landscape".
            cmpHomeDialog.setCmpUrls(
                "$cmpUrl?platform=android&orientation=$orientation",
                "$cmpConsentUrl?platform=android&orientation=$orientation"
            )
            cmpHomeDialog.setOnAgreePrivacyListener(listener)
            // Only the account-center entry gets its page extras replaced with the stored consent
            // info. The login entry keeps whatever extras the dialog already has.
            if (isAccountCenter) {
                // 设置额外信息
                cmpHomeDialog.replacePageExtras(getCmpExtraInfo(activity))
                cmpHomeDialog.setOrigin("accountcenter")
            } else {
                cmpHomeDialog.setOrigin("login")
            }
            cmpHomeDialog.show()
        }
    }

    @JvmStatic
    fun getCmpExtraInfo(context: Context): JSONObject? {
        return CmpConsentUtils.getCmpExtraInfo(
            context
        )
    }

    /**
     * 是否需要用户确认
     */
    @JvmStatic
    fun needsConsentUpdate(context: Context): Boolean {
        // A null result, meaning no consent stored on this device, is handled the same as an
        // expired one.
        val vendorConsent: VendorConsent? =
            TCFStringManager.getLocalVendorConsent(context)
        return if (vendorConsent == null || isConsentExpired(vendorConsent.lastUpdatedMills)) {
            LogUtils.d("CmpManager, local tcfString is null or lastUpdatedMills is expired.")
            true
        } else {
            LogUtils.d("CmpManager, local tcfString is not null, and is not expired.")
            false
        }
    }

    @JvmStatic
    fun preloadCmpWeb(context: Context) {
        val configStore = SdkConfigStore
        // 1 = GDPR
        if (configStore.lawRegion != LawRegions.LAW_REGION_GDPR) {
            LogUtils.d("CmpManager, the lawRegion is not GDPR.")
            return
        }

        val cmpConfig = configStore.cmpConfig
        // A missing config and a cmpSwitch other than 1 both skip the preload.
        if (cmpConfig == null || cmpConfig.cmpSwitch != 1) {
            LogUtils.d("CmpManager, the cmpSwitch is close.")
            return
        }
        LogUtils.d("CmpManager, Check cmp web updated.CmpPreloadUrl = " + configStore.cmpConfig?.cmpPreloadUrl)
        // The outcome is only logged. A failed preload does not stop anything here, and later
        // lookups simply miss the cache.
        WebResourceCache.preloadWeb(
            context, configStore.cmpConfig?.cmpPreloadUrl,
            object : OnSdkCallback<PreloadConfig> {
                override fun onSuccess(preloadConfig: PreloadConfig) {
                    LogUtils.d("CmpManager, preload cmp web resource success")
                }

                override fun onFailed(errorCode: Int, msg: String?) {
                    LogUtils.e("CmpManager, preload cmp web resource fail, $msg")
                }
            })
    }

    @JvmStatic
    fun storeCmpValue(context: Context, cmpValue: String?) {
        CmpConsentUtils.storeCmpValue(
            context,
            cmpValue
        )
        // The analytics SDKs follow the consent just stored (AppsFlyer waits for it in GDPR regions).
        FirebaseEventManager.updateConsentModeStatus(context)
        AppsFlyerLogger.updateConsentMode(context)
    }


    /**
     * 判断是否过期
     */
    private fun isConsentExpired(lastUpdate: Long): Boolean {
        // lastUpdate is read as epoch milliseconds, and 13 calendar months are added in the
        // device's default calendar. Consent updated at time T counts as expired only once server
        // time is strictly past T plus 13 months. Exactly equal is still valid.
        val date = Date(lastUpdate)
        val calendar = Calendar.getInstance()
        calendar.setTime(date)
        calendar.add(Calendar.MONTH, 13)
        // Expiry is judged against ServerTime rather than the device clock.
        return ServerTime.getServerTime() > calendar.getTimeInMillis()
    }
}
