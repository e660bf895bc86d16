/*
 * Bridges AdMob's interstitial load callback to the app's OnInterstitialAdListener, turning each
 * load outcome into an AdData and, on failure, a WellevexAdError built from the error's code,
 * message and response info.
 */
package com.wellevex.ad.sdk.impl.admob.interstitial

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.listener.OnInterstitialAdListener

class InterstitialAdLoadListener(private val adUnitId: String, private val listener: OnInterstitialAdListener?) : InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // The error carries no ad unit, so the constructor's adUnitId is reported; response info
        // can be null, which leaves the adapter name empty.
        listener?.onAdFailedToLoad(
            AdData(
                adUnitId,
                loadAdError.responseInfo?.mediationAdapterClassName ?: "",
                loadAdError.responseInfo,
                ),
            WellevexAdError(loadAdError.code, loadAdError.message, loadAdError.responseInfo)
        )
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        super.onAdLoaded(interstitialAd)
        // On success the unit id comes from the loaded ad itself, not from the constructor.
        listener?.onAdLoaded(
            AdData(
                interstitialAd.adUnitId,
                interstitialAd.responseInfo.mediationAdapterClassName,
                interstitialAd.responseInfo,
                )
        )
    }

}
