/*
 * Adapts the ad library's interstitial load callback to the app's listener, wrapping each outcome
 * in AdData with a unit id and the mediation adapter class name.
 */
package com.wellevex.ad.sdk.impl.interstitial

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.listener.OnInterstitialAdListener

/**
 * 插屏广告加载监听
 */
open class InterstitialAdLoadListener(
    private val adUnitId: String,
    private val listener: OnInterstitialAdListener?
) :
    InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // A failed load may carry no response info, so the adapter name falls back to an empty
        // string.
        val mediationAdapterClassName = loadAdError.responseInfo?.mediationAdapterClassName ?: ""
        listener?.onAdFailedToLoad(AdData(adUnitId, mediationAdapterClassName), loadAdError)
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        super.onAdLoaded(interstitialAd)
        // On success the unit id comes from the loaded ad itself, not from the constructor's
        // adUnitId.
        listener?.onAdLoaded(
            AdData(
                interstitialAd.adUnitId,
                interstitialAd.responseInfo.mediationAdapterClassName
            )
        )
    }
}
