package com.wellevex.crosspromotion

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import com.wellevex.common.bi.OmniCommonBIManager
import com.wellevex.common.utils.UDIDUtils
import com.wellevex.crosspromotion.ad.h5.H5AdManager
import com.wellevex.crosspromotion.ad.interstitial.impl.InterstitialAdLoader
import com.wellevex.crosspromotion.ad.interstitial.view.InterstitialAdDialog
import com.wellevex.crosspromotion.ad.reward.impl.RewardAdLoader
import com.wellevex.crosspromotion.config.SdkConfig
import com.wellevex.crosspromotion.constant.ApiUrl
import com.wellevex.crosspromotion.listener.AdListener
import com.wellevex.crosspromotion.utils.AdEventReporter
import com.wellevex.crosspromotion.utils.CrossPromotionLog
import com.wellevex.crosspromotion.utils.DownloadCacheManager

/**
 * Entry of the cross-promotion module. SkipBoApplication starts it; the game loads and shows its
 * interstitial (type 1), reward (type 2) and H5 (type 3) ads through it. Every ad event passes
 * through AdEventReporter (BI and the server's action upload) before it reaches the game's
 * listener.
 *
 * Settings, from the application's meta-data: `com.wellevex.nosdk.config.GameID` and `.GameKey`
 * (the key that signs requests), `com.wellevex.crosspromotion.baseUrl` (the ad server, default
 * ApiUrl.baseUrl) and `com.wellevex.crosspromotion.bi.sdkAction` (BI upload action).
 */
object CrossPromotionManager {

    private const val BI_TAG = "cross_promotion_sdk"

    internal val interstitialAdLoader = InterstitialAdLoader()

    internal val rewardAdLoader = RewardAdLoader()

    internal val h5AdManager = H5AdManager()

    init {
        setAdListener(null)
    }

    @JvmStatic
    fun onApplicationCreate(app: Application) {
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            ?: Bundle()
        SdkConfig.context = app
        SdkConfig.gameId = meta.getInt("com.wellevex.nosdk.config.GameID")
        SdkConfig.signKey = meta.getString("com.wellevex.nosdk.config.GameKey", "")
        meta.getString("com.wellevex.crosspromotion.baseUrl")?.also { ApiUrl.baseUrl = it.trimEnd('/') }
        DownloadCacheManager.initDownloadDir(app)
        OmniCommonBIManager.addTagUploadAction(
            BI_TAG, meta.getString("com.wellevex.crosspromotion.bi.sdkAction", "sdk.crosspromotion")
        )
        UDIDUtils.getUDID(app) { SdkConfig.udid = it }
        // The showing interstitial follows its activity's pause and resume.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                interstitialAdLoader.adView?.onActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                interstitialAdLoader.adView?.onActivityPaused(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        CrossPromotionLog.logDebug("CrossPromotion init, gameId = ${SdkConfig.gameId}, server = ${ApiUrl.baseUrl}")
    }

    /** The game's listener for all three ad types; null keeps only the reporting. */
    @JvmStatic
    fun setAdListener(listener: AdListener?) {
        AdEventReporter(listener).also {
            interstitialAdLoader.listener = it
            rewardAdLoader.adListener = it
            h5AdManager.listener = it
        }
    }

    /** The player's account id, sent with every request. */
    @JvmStatic
    fun setAid(aid: String) {
        SdkConfig.aid = aid
    }

    @JvmStatic
    fun loadInterstitialAd(needIcon: Boolean) {
        interstitialAdLoader.loadAd(needIcon)
    }

    /** Shows the loaded interstitial over the activity; with none loaded, the show fails with 4. */
    @JvmStatic
    fun showInterstitialAd(activity: Activity) {
        activity.runOnUiThread {
            val data = interstitialAdLoader.adSourceData
            if (data == null) {
                interstitialAdLoader.forwardingListener.onAdFailedToShow(1, 4, "Not ad source.")
                return@runOnUiThread
            }
            InterstitialAdDialog(activity).also {
                interstitialAdLoader.adView = it
                it.setAdListener(interstitialAdLoader.forwardingListener)
                it.setAdData(data)
                it.showAd()
            }
        }
    }

    @JvmStatic
    fun loadRewardAd() {
        rewardAdLoader.loadAd()
    }

    @JvmStatic
    fun loadH5Ad() {
        h5AdManager.loadAd()
    }

    @JvmStatic
    fun showH5Ad(activity: Activity) {
        activity.runOnUiThread { h5AdManager.showAd(activity) }
    }
}
