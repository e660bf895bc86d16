/*
 * Loads one reward ad source through AdApi and passes the result to an AdListener. loadAd sets
 * isLoading, logs an ad_get event, and hands itself to the request wrapped in a
 * RewardAdSourceCallback. The response comes back through onSuccess or onFailure. Both clear
 * isLoading, update adSourceData, notify the listener and log a matching BI event. Because
 * isLoading is only cleared in these callbacks, a request that never reports back blocks every
 * later loadAd.
 */
package com.wellevex.crosspromotion.ad.reward.impl

import com.wellevex.crosspromotion.bean.RewardAdSourceData
import com.wellevex.crosspromotion.bi.BiReporter
import com.wellevex.crosspromotion.listener.AdListener
import com.wellevex.crosspromotion.model.DataCallback
import com.wellevex.crosspromotion.model.ModelConstants
import com.wellevex.crosspromotion.model.RewardAdSourceCallback
import com.wellevex.crosspromotion.network.AdApi
import com.wellevex.crosspromotion.utils.CrossPromotionLog

internal class RewardAdLoader : DataCallback<RewardAdSourceData> {
    /**
     * True from loadAd until onSuccess or onFailure runs. While it is set, loadAd is rejected.
     */
    var isLoading = false
    val eventBus = ModelConstants()
    var adListener: AdListener? = null
    /**
     * The last source that loaded. It is cleared only by failures other than error code 1.
     */
    var adSourceData: RewardAdSourceData? = null

    /**
     * Requests one reward ad source (ad type 2). A second call while one is in flight is rejected
     * with error 5, as the other loaders do.
     */
    fun loadAd() {
        if (isLoading) {
            adListener?.onAdFailedToLoad(2, 5, "RewardAd is loading.Call load action is ignored.")
            return
        }
        isLoading = true
        BiReporter.logEvent("ad_get", hashMapOf(Pair("ad_type", 2), Pair("need_icon", 0)))
        AdApi.instance.requestAd(2, false, RewardAdSourceCallback(this))
    }

    override fun onSuccess(data: RewardAdSourceData) {
        BiReporter.logEvent(
            "ad_get_success",
            HashMap<String, Any>().also {
                // The event carries show_icon but not need_icon, and its values come from the
                // returned data, not from the request.
                it["ad_type"] = data.adType
                it["show_icon"] = data.targetIcon
            },
        )
        isLoading = false
        adSourceData = data
        adListener?.onAdLoaded(data)
        CrossPromotionLog.logDebug(data.toString())
    }

    override fun onFailure(errorCode: Int, msg: String) {
        isLoading = false
        // Error code 1 is passed to the listener unchanged and keeps any earlier adSourceData.
        // Every other code is reported as 4 and clears it. For example, a failure with code 3
        // reaches the listener as (2, 4, msg).
        when (errorCode) {
            1 -> {
                adListener?.onAdFailedToLoad(
                    2,
                    1,
                    msg
                )
            }
            else -> {
                adSourceData = null
                adListener?.onAdFailedToLoad(
                    2,
                    4,
                    msg
                )
            }
        }
        // The fail event keeps the raw errorCode, so BI can still see codes that the listener only
        // sees as 4.
        BiReporter.logEvent(
            "ad_get_fail",
            HashMap<String, Any>().also {
                it["ad_type"] = 2
                it["error_code"] = errorCode
                it["error_msg"] = msg
            },
        )
    }

}
