/*
 * Converts the result of an interstitial ad load into the wrapper's AdData and error types,
 * forwards it to an optional listener, and then logs an sdk_adloadinner event tagged with the
 * placement's ad session id. Both paths notify the listener first and log second, so a listener
 * that throws skips the log.
 */
package com.wellevex.ad.platform.admob.manager.interstitial

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.admob.utils.TransUtils
import com.wellevex.ad.utils.AdSessionIDManager

internal open class InterstitialAdLoadListener(
    private val adUnitId: String,
    private val listener: OnInterstitialAdListener?
) : InterstitialAdLoadCallback() {

    /**
     * Computed once per listener and reused for both outcomes.
     */
    private val adTypeInBI = BIDataUtils.getAdType(1)

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // On failure responseInfo may be null, so the unit id comes from the constructor, and the
        // adapter name and response id fall back to empty strings.
        val adData =
            AdData(
                adUnitId,
                loadAdError.responseInfo?.mediationAdapterClassName ?: "",
                TransUtils.transResponseInfo(loadAdError.responseInfo),
                loadAdError.responseInfo?.responseId ?: ""
            )
        val error = TransUtils.transLoadAdError(loadAdError)
        listener?.onAdFailedToLoad(adData, error)

        BILogTrack.log(
            "sdk_adloadinner",
            BIDataUtils.getAdLoadInnerFailedData(
                adTypeInBI,
                adData,
                error,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId)
            )
        )
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        super.onAdLoaded(interstitialAd)
        // On success the unit id is read from the loaded ad itself.
        val adData =
            AdData(
                interstitialAd.adUnitId,
                interstitialAd.responseInfo.mediationAdapterClassName,
                TransUtils.transResponseInfo(interstitialAd.responseInfo),
                interstitialAd.responseInfo.responseId ?: ""
            )
        listener?.onAdLoaded(adData)

        BILogTrack.log(
            "sdk_adloadinner",
            BIDataUtils.getAdLoadInnerSuccessData(
                adTypeInBI,
                adData,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId)
            )
        )
    }
}
