/*
 * Relays the Google Mobile Ads full-screen callbacks for one shown ad to an optional wrapper
 * listener, attaching an AdData snapshot to each event. A caller fills the snapshot with
 * updateAdData before the ad is shown, so every callback reports the matching unit and response
 * details.
 */
package com.wellevex.ad.platform.admob.manager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.ResponseInfo
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.listener.OnFullScreenContentCallback
import com.wellevex.ad.platform.admob.utils.TransUtils

internal open class FullScreenContentListener<AdType>(private val listener: OnFullScreenContentCallback?) :
    FullScreenContentCallback() {

    /**
     * Created once with an empty unit id and overwritten in place by updateAdData, so listeners
     * receive the same instance on every event.
     */
    val adData: AdData = AdData("")
    var ad: AdType? = null

    fun updateAdData(
        ad: AdType?,
        adUnitId: String,
        mediationAdapterClassName: String,
        responseInfo: ResponseInfo?
    ) {
        this.ad = ad
        adData.adUnitId = adUnitId
        adData.realPlacementId = adUnitId
        adData.mediationAdapterClassName = mediationAdapterClassName
        adData.currentAdapterResponseInfo = TransUtils.transResponseInfo(responseInfo)
        adData.responseId = responseInfo?.responseId
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener?.onAdFailedToShowFullScreenContent(adData, WellevexAdError(adError.code, adError.message))
        // Failure to show and dismissal both end the display, so only these two callbacks clear
        // the stored ad, after notifying the listener.
        ad = null
    }

    override fun onAdShowedFullScreenContent() {
        listener?.onAdShowedFullScreenContent(adData)
    }

    override fun onAdDismissedFullScreenContent() {
        listener?.onAdDismissedFullScreenContent(adData)
        ad = null
    }

    override fun onAdImpression() {
        listener?.onAdImpression(adData)
    }

    override fun onAdClicked() {
        listener?.onAdClick(adData)
    }
}
