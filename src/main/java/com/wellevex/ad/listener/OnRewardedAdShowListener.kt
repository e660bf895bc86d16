/*
 * Full-screen ad callbacks plus rewarded-video progress and the reward grant, where ad data and
 * reward item may be null.
 */
package com.wellevex.ad.listener

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexRewardItem

interface OnRewardedAdShowListener : OnFullScreenContentCallback {
    fun onRewardedVideoStarted(adData: AdData)
    fun onRewardedVideoCompleted(adData: AdData)
    fun onUserEarnedReward(adData: AdData?, rewardItem: WellevexRewardItem?)
}
