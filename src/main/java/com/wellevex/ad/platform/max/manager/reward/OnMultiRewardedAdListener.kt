package com.wellevex.ad.platform.max.manager.reward

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.WellevexRewardItem

/**
 * The events of one MultiRewardedAd, for the ad unit that stands for all its placements.
 */
interface OnMultiRewardedAdListener {
    fun onAdLoaded(adData: AdData)
    fun onAdLoadFailed(adData: AdData, adError: WellevexAdError)
    fun onAdShow(adData: AdData)
    fun onAdShowFailed(adData: AdData, adError: WellevexAdError)
    fun onAdClicked(adData: AdData)
    fun onUserRewarded(adData: AdData, rewardItem: WellevexRewardItem)
    fun onAdClose(adData: AdData)
    fun onAdValue(adData: AdData, adValueData: AdValueData)
}
