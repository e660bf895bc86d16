/*
 * Runs one interstitial ad request at a time and relays its outcome to the app's AdListener.
 * loadAd marks the loader busy and asks AdApi for an ad with a callback wrapping this loader;
 * onSuccess checks the data and hands it to AdImagePreloader, and onFailure reports the error.
 * Every path that ends a load clears isLoading before notifying forwardingListener, which passes
 * events on to listener when one is set. Closing an ad clears the held ad and view and starts the
 * next load with the last needIcon value.
 */
package com.wellevex.crosspromotion.ad.interstitial.impl

import android.os.Build
import com.wellevex.crosspromotion.ad.interstitial.view.InterstitialAdView
import com.wellevex.crosspromotion.bean.BaseAdSourceData
import com.wellevex.crosspromotion.bean.InterstitialAdSourceData
import com.wellevex.crosspromotion.bi.BiReporter
import com.wellevex.crosspromotion.listener.AdListener
import com.wellevex.crosspromotion.model.DataCallback
import com.wellevex.crosspromotion.model.InterstitialAdSourceCallback
import com.wellevex.crosspromotion.model.ModelConstants
import com.wellevex.crosspromotion.network.AdApi
import com.wellevex.crosspromotion.utils.CrossPromotionLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class InterstitialAdLoader : DataCallback<InterstitialAdSourceData> {

    /**
     * Null means forwarded events are dropped.
     */
    var listener: AdListener? = null
    /**
     * Set by AdImagePreloader only after all required images are cached; cleared on close and on
     * failures other than code 1.
     */
    var adSourceData: InterstitialAdSourceData? = null
    var adView: InterstitialAdView? = null
    /**
     * Set by loadAd and cleared at every end of a load, including inside AdImagePreloader.
     */
    var isLoading = false
    /**
     * Kept so the reload after a close asks for the same icon setting.
     */
    var needIcon = false
    val requestHolder = ModelConstants()


    override fun onSuccess(data: InterstitialAdSourceData) {
        val adSourceData = data as InterstitialAdSourceData
        val adType = adSourceData.adType
        BiReporter.logEvent("ad_get_success",
            hashMapOf("ad_type" to adType,
                "show_icon" to adSourceData.targetIcon))
        // Data that fails the legality check is reported with code 4 before any image download
        // starts.
        if (!adSourceData.isAdSourceLegal()) {
            isLoading = false
            forwardingListener.onAdFailedToLoad(1,
                4,
                "Not ad source from request.")
            return
        }
        CrossPromotionLog.printer.logDebug(adSourceData.toString())
        // Display type 2 (YouTube) needs API 17 or higher
        if (adSourceData.displayType == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            CrossPromotionLog.printer.logError("YouTube库不支持播放视频")
            isLoading = false
            forwardingListener.onAdFailedToLoad(1,
                7,
                "Android SDK version is to low.")
            return
        }
        // Runs in GlobalScope on the main dispatcher, so it is not cancelled with any caller;
        // preload moves the blocking waits to IO.
        @Suppress("DeferredResultUnused")
        GlobalScope.launch(Dispatchers.Main) {
            AdImagePreloader(adSourceData, this@InterstitialAdLoader).preload()
        }
    }

    fun loadAd(needIcon: Boolean) {
        // A call while busy is not queued: the listener gets a code 5 failure now, and the running
        // load still reports its own result later.
        if (isLoading) {
            CrossPromotionLog.printer.logDebug("InterstitialAd is loading.Call load action is ignored.")
            forwardingListener.onAdFailedToLoad(1,
                5,
                "InterstitialAd is loading.Call load action is ignored.")
            return
        }
        isLoading = true
        this.needIcon = needIcon
        BiReporter.logEvent("ad_get",
            hashMapOf(Pair("ad_type", 1), Pair("need_icon", if (needIcon) 1 else 0)))
        AdApi.instance.requestAd(1, needIcon, InterstitialAdSourceCallback(this))
    }

    /**
     * Error code 1 is passed on as 1 and keeps any held ad; every other code is reported as 4 and
     * drops adSourceData.
     */
    override fun onFailure(errorCode: Int, msg: String) {
        isLoading = false
        if (errorCode == 1) {
            forwardingListener.onAdFailedToLoad(1,
                1,
                msg)
        } else {
            adSourceData = null
            forwardingListener.onAdFailedToLoad(1,
                4,
                msg)
        }
        BiReporter.logEvent("ad_get_fail",
            hashMapOf(Pair("ad_type", 1),
                Pair("error_code", errorCode),
                Pair("error_msg", msg)))
    }

    private inner class ForwardingAdListener : AdListener {
        override fun onAdLoaded(interstitialAdSourceData: BaseAdSourceData) {
            listener?.onAdLoaded(interstitialAdSourceData)
        }

        override fun onAdFailedToLoad(
            adType: Int,
            errorCode: Int,
            errorMsg: String
        ) {
            listener?.onAdFailedToLoad(adType, errorCode, errorMsg)
        }

        override fun onAdFailedToShow(
            adType: Int,
            errorCode: Int,
            errorMsg: String
        ) {
            listener?.onAdFailedToShow(adType, errorCode, errorMsg)
        }

        override fun onAdShowed(interstitialAdSourceData: BaseAdSourceData) {
            listener?.onAdShowed(interstitialAdSourceData)
        }

        /**
         * Example: after a close, adView and adSourceData become null, then loadAd(needIcon) runs;
         * if a load is still in progress, it is refused with code 5 through the listener.
         */
        override fun onAdClosed(interstitialAdSourceData: BaseAdSourceData) {
            adView = null
            adSourceData = null
            listener?.onAdClosed(interstitialAdSourceData)
            BiReporter.logEvent("ad_load", hashMapOf(Pair("ad_type", 1)))
            loadAd(needIcon)
        }

        override fun onAdClicked(interstitialAdSourceData: BaseAdSourceData) {
            listener?.onAdClicked(interstitialAdSourceData)
        }
    }

    /**
     * Initialised during construction, so it exists before loadAd or any callback can use it.
     */
    val forwardingListener: AdListener = ForwardingAdListener()

}
