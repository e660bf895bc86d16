package com.wellevex.ad.platform.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.utils.LogUtils

/**
 * The load result of an interstitial fetched for the user ad value warm-up; the ad is not shown, so
 * it is destroyed once the result is known.
 */
class FetchAdListener(
    private val interstitialAd: MaxInterstitialAd,
    private val callback: OnCallback<Any>?,
) : MaxAdListener {

    override fun onAdLoaded(ad: MaxAd) {
        interstitialAd.destroy()
        callback?.onSuccess(ad)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        LogUtils.e("Max fetchAd failed, adUnitId = $adUnitId, code = ${error.code}, msg = ${error.message}")
        interstitialAd.destroy()
        callback?.onFailed(error.code, error.message ?: "")
    }

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {}

    override fun onAdClicked(ad: MaxAd) {}

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
}
