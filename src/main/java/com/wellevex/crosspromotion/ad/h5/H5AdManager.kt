/*
 * Drives the load-and-show cycle for H5 ads (ad type 3). loadAd asks AdApi for an ad,
 * requestCallback stores a valid result in adSourceData, and showAd hands that data to a new
 * H5AdDialog. Every dialog and request event passes through internalListener, which forwards it to
 * the public listener and adds its own side effects. On close, internalListener clears the stored
 * ad and starts the next load at once. isLoading lets one request run at a time and is cleared by
 * either callback outcome, and BI events are logged at request, success, failure and reload.
 */
package com.wellevex.crosspromotion.ad.h5

import android.app.Activity
import com.wellevex.crosspromotion.ad.h5.view.H5AdContainer
import com.wellevex.crosspromotion.ad.h5.view.H5AdDialog
import com.wellevex.crosspromotion.bean.BaseAdSourceData
import com.wellevex.crosspromotion.bean.H5AdSourceData
import com.wellevex.crosspromotion.bi.BiReporter
import com.wellevex.crosspromotion.listener.AdListener
import com.wellevex.crosspromotion.model.DataCallback
import com.wellevex.crosspromotion.model.H5AdSourceCallback
import com.wellevex.crosspromotion.model.ModelConstants
import com.wellevex.crosspromotion.network.AdApi
import com.wellevex.crosspromotion.utils.CrossPromotionLog

/**
 * 包含广告加载的逻辑，并将广告的各种回调转发给外部监听
 */
internal class H5AdManager {

    private val requester = ModelConstants()
    private var adSourceData: H5AdSourceData? = null
    private var adView: H5AdContainer? = null
    /**
     * Outside receiver of every forwarded callback; while it is null, events are dropped after
     * internalListener has run its own side effects.
     */
    var listener: AdListener? = null
    private var isLoading = false

    fun loadAd() {
        // A second call during a request is reported as a load failure with sub-code 5 instead of
        // being queued; the running request is not cancelled and still delivers its result.
        if (isLoading) {
            CrossPromotionLog.logDebug("H5Ad is loading.Call load action is ignored.")
            internalListener.onAdFailedToLoad(
                3,
                5,
                "H5Ad is loading.Call load action is ignored."
            )
            return
        }
        isLoading = true
        // 广告类型3为H5广告
        val biData = HashMap<String, Any>()
        biData["ad_type"] = 3
        biData["need_icon"] = 0
        BiReporter.logEvent("ad_get", biData)
        AdApi.instance.requestAd(3, false, H5AdSourceCallback(requestCallback))
    }

    /**
     * Shows the loaded H5 ad in an H5AdDialog over the activity; with none loaded, the show fails
     * with code 4 (no ad source).
     */
    fun showAd(activity: Activity) {
        val data = adSourceData
        if (data == null) {
            internalListener.onAdFailedToShow(3, 4, "Not ad source.")
            return
        }
        // Each show builds a fresh dialog, and internalListener is attached before showAd so the
        // dialog's onAdShowed reaches the outer listener.
        H5AdDialog(activity).also {
            adView = it
            it.setListener(internalListener)
            it.setAdSourceData(data)
            it.showAd()
        }
    }

    private val internalListener: AdListener = object : AdListener {
        override fun onAdLoaded(data: BaseAdSourceData) {
            listener?.onAdLoaded(data)
        }

        override fun onAdFailedToLoad(errorCode: Int, errorSubCode: Int, msg: String) {
            listener?.onAdFailedToLoad(errorCode, errorSubCode, msg)
        }

        override fun onAdFailedToShow(errorCode: Int, errorSubCode: Int, msg: String) {
            listener?.onAdFailedToShow(errorCode, errorSubCode, msg)
        }

        override fun onAdClosed(data: BaseAdSourceData) {
            // State is cleared before forwarding, so a listener that calls showAd inside
            // onAdClosed gets a "Not ad source." failure rather than a replay of the closed ad.
            adView = null
            adSourceData = null
            listener?.onAdClosed(data)
            //广告关闭以后立即读取下一个
            val biData = HashMap<String, Any>()
            biData["ad_type"] = 3
            BiReporter.logEvent("ad_load", biData)
            loadAd()
        }

        override fun onAdClicked(data: BaseAdSourceData) {
            listener?.onAdClicked(data)
        }

        override fun onAdShowed(data: BaseAdSourceData) {
            listener?.onAdShowed(data)
        }
    }

    private val requestCallback = object : DataCallback<H5AdSourceData> {
        override fun onSuccess(data: H5AdSourceData) {
            // Reset first so that a listener reacting to the result can call loadAd again without
            // being rejected as still loading.
            isLoading = false
            val biData = HashMap<String, Any>()
            biData["ad_type"] = data.adType
            biData["show_icon"] = data.targetIcon
            BiReporter.logEvent("ad_get_success", biData)
            // Data that fails isAdSourceLegal is reported with sub-code 4, the same as an empty
            // source, and is not stored.
            if (data.isAdSourceLegal()) {
                CrossPromotionLog.logDebug(data.toString())
                adSourceData = data
                internalListener.onAdLoaded(data)
            } else {
                internalListener.onAdFailedToLoad(
                    3,
                    4,
                    "Not ad source from request."
                )
            }
        }

        override fun onFailure(code: Int, msg: String) {
            isLoading = false
            // Code 1 maps to sub-code 1; every other code, for example 2, maps to sub-code 4 and
            // also drops any previously stored ad.
            if (code == 1) {
                internalListener.onAdFailedToLoad(
                    3,
                    1,
                    msg
                )
            } else {
                //如果请求错误的是不是1，那么认为是广告源为空
                adSourceData = null
                internalListener.onAdFailedToLoad(
                    3,
                    4,
                    msg
                )
            }
            val biData = HashMap<String, Any>()
            biData["ad_type"] = 3
            biData["error_code"] = code
            biData["error_msg"] = msg
            BiReporter.logEvent("ad_get_fail", biData)
        }
    }
}
