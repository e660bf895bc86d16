/*
 * Forwards rewarded-ad load results from Google Mobile Ads to an optional listener, packing the ad
 * unit id and mediation adapter class name into AdData; with a null listener nothing is reported.
 */
package com.wellevex.ad.sdk.impl.reward

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.listener.OnRewardedAdLoadListener

open class RewardedAdLoadListener(
    private val adUnitId: String,
    private val listener: OnRewardedAdLoadListener?
) : RewardedAdLoadCallback() {

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        super.onAdLoaded(rewardedAd)
        listener?.onRewardedAdLoaded(
            AdData(
                rewardedAd.adUnitId,
                rewardedAd.responseInfo.mediationAdapterClassName
            )
        )
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // No ad exists on failure, so the constructor's ad unit id is used, and missing response
        // info gives an empty adapter name.
        listener?.onRewardedAdFailedToLoaded(
            AdData(
                adUnitId,
                loadAdError.responseInfo?.mediationAdapterClassName ?: ""
            ), loadAdError
        )
    }
}
