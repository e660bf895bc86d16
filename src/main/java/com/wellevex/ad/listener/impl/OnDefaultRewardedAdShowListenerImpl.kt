/*
 * Wraps a rewarded-ad listener. It logs BI records for show, reward, close and click, each tagged
 * with a fixed "mediation" entry. A show generates and saves a session ID under the ad's
 * realPlacementId. The reward, close and click records look the ID up with that key, so all
 * records of one viewing share it. Show, reward and dismiss are forwarded through
 * ThreadHelper.postGameMainThread, with nulls passed through. Video start and completion, show
 * failure and impression have empty bodies.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.WellevexRewardItem
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.common.utils.ThreadHelper

class OnDefaultRewardedAdShowListenerImpl(private val listener: OnRewardedAdShowListener?) : OnRewardedAdShowListener {
    /**
     * The rewarded type code is mapped once for every record this wrapper logs.
     */
    private val adTypeInBI: String = BIDataUtils.getAdType(OnAdPaidEventListener.AD_TYPE_REWARDED_AD)
    /**
     * Video progress callbacks have empty bodies: nothing is logged or forwarded.
     */
    override fun onRewardedVideoStarted(adData: AdData) {}
    override fun onRewardedVideoCompleted(adData: AdData) {}
    /**
     * Here adData is nullable. When it is null, the session lookup uses an empty placement key and
     * getAdWillReward receives null adData. The reward is logged and forwarded even when
     * rewardItem is null.
     */
    override fun onUserEarnedReward(adData: AdData?, rewardItem: WellevexRewardItem?) {
        BILogTrack.log(
            "sdk_adwillreward",
            BIDataUtils.getAdWillReward(
                adTypeInBI, adData,
                AdSessionIDManager.getAdSessionID(adData?.realPlacementId ?: ""),
            ).apply { put("mediation", "wellevex163") },
        )
        ThreadHelper.postGameMainThread { listener?.onUserEarnedReward(adData, rewardItem) }
    }

    /**
     * This is the only callback that creates a session ID; the reward, close and click records
     * depend on it having run first for the placement.
     */
    override fun onAdShowedFullScreenContent(adData: AdData) {
        BILogTrack.log(
            "sdk_adplay",
            BIDataUtils.getAdShowSuccessData(
                adTypeInBI, adData,
                AdSessionIDManager.generateAndSaveAdSessionID(adData.realPlacementId),
            ).apply { put("mediation", "wellevex163") },
        )
        ThreadHelper.postGameMainThread { listener?.onAdShowedFullScreenContent(adData) }
    }

    override fun onAdFailedToShowFullScreenContent(adData: AdData, adError: WellevexAdError) {}
    override fun onAdDismissedFullScreenContent(adData: AdData) {
        BILogTrack.log(
            "sdk_adclosed",
            BIDataUtils.getAdClosedData(
                adTypeInBI, adData,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId),
            ).apply { put("mediation", "wellevex163") },
        )
        ThreadHelper.postGameMainThread { listener?.onAdDismissedFullScreenContent(adData) }
    }

    override fun onAdImpression(adData: AdData) {}
    override fun onAdClick(adData: AdData) {
        BILogTrack.log(
            "sdk_adclick",
            BIDataUtils.getAdClickData(
                adTypeInBI, adData,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId),
            ).apply { put("mediation", "wellevex163") },
        )
    }
}
