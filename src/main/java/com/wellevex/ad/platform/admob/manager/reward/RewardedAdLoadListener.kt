/*
 * Does for rewarded ad loads what the interstitial load listener does. It builds AdData from the
 * result, maps any LoadAdError, hands both to an optional listener, and then logs an
 * sdk_adloadinner success or failure event with the placement's ad session id.
 */
package com.wellevex.ad.platform.admob.manager.reward

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.admob.utils.TransUtils
import com.wellevex.ad.utils.AdSessionIDManager

internal open class RewardedAdLoadListener(
    private val adUnitId: String,
    private val listener: OnRewardedAdLoadListener?
) : RewardedAdLoadCallback() {

    /**
     * The ad type label is resolved once, when the listener is created.
     */
    private val adTypeInBI = BIDataUtils.getAdType(2)

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        super.onAdLoaded(rewardedAd)
        // A loaded ad carries non-null response info, so only the response id needs a fallback
        // here.
        val adData =
            AdData(
                rewardedAd.adUnitId,
                rewardedAd.responseInfo.mediationAdapterClassName,
                TransUtils.transResponseInfo(rewardedAd.responseInfo),
                rewardedAd.responseInfo.responseId ?: ""
            )
        listener?.onRewardedAdLoaded(adData)

        BILogTrack.log(
            "sdk_adloadinner",
            BIDataUtils.getAdLoadInnerSuccessData(
                adTypeInBI,
                adData,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId)
            )
        )
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // The failure path takes the unit id from the constructor argument because the error's
        // response info can be null.
        val adData =
            AdData(
                adUnitId,
                loadAdError.responseInfo?.mediationAdapterClassName ?: "",
                TransUtils.transResponseInfo(loadAdError.responseInfo),
                loadAdError.responseInfo?.responseId ?: ""
            )
        val error = TransUtils.transLoadAdError(loadAdError)
        listener?.onRewardedAdFailedToLoaded(adData, error)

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
}
