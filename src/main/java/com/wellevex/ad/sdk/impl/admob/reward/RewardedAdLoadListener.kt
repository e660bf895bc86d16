/*
 * Forwards AdMob's rewarded-ad load result to an OnRewardedAdLoadListener as AdData, adding a
 * WellevexAdError with the error's code, message and response info when loading fails; a null
 * listener drops both events.
 */
package com.wellevex.ad.sdk.impl.admob.reward

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.listener.OnRewardedAdLoadListener

class RewardedAdLoadListener(private val adUnitId: String, private val listener: OnRewardedAdLoadListener?) :
    RewardedAdLoadCallback() {

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        super.onAdLoaded(rewardedAd)
        // The unit id and adapter name are read from the loaded ad and its own response info.
        listener?.onRewardedAdLoaded(
            AdData(
                rewardedAd.adUnitId,
                rewardedAd.responseInfo.mediationAdapterClassName,
                rewardedAd.responseInfo
            )
        )
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // LoadAdError carries no unit id, so the constructor's one is reported; a missing response
        // info yields an empty adapter name.
        listener?.onRewardedAdFailedToLoaded(
            AdData(
                adUnitId,
                loadAdError.responseInfo?.mediationAdapterClassName ?: "",
                loadAdError.responseInfo,
            ),
            WellevexAdError(loadAdError.code, loadAdError.message, loadAdError.responseInfo)
        )
    }

}
