/*
 * Wraps a rewarded-ad show listener. Show, dismiss, click and reward events are logged through
 * BILogTrack before each callback is forwarded via ThreadHelper.postGameMainThread. Each logged
 * event attaches the session ID that AdSessionIDManager returns for the ad's realPlacementId, so
 * records from one placement carry the same ID. Video start, video completion and impression are
 * forwarded without logging. The wrapped listener may be null, in which case events are still
 * logged but not forwarded.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.WellevexRewardItem
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.common.utils.ThreadHelper

class OnRewardedAdShowListenerImpl(private val listener: OnRewardedAdShowListener?) :
    OnRewardedAdShowListener {

    // 2 is the rewarded ad type
    private val adTypeInBI: String = BIDataUtils.getAdType(2)

    override fun onUserEarnedReward(adData: AdData?, rewardItem: WellevexRewardItem?) {
        // Unlike the other callbacks here, adData may be null. The session lookup then uses an
        // empty placement key instead of failing, and the null adData still goes to the payload
        // builder and the listener.
        BILogTrack.log("sdk_adwillreward",
            BIDataUtils.getAdWillReward(adTypeInBI, adData, AdSessionIDManager.getAdSessionID(adData?.realPlacementId ?: "")))
        ThreadHelper.postGameMainThread { listener?.onUserEarnedReward(adData, rewardItem) }
    }

    /**
     * Start and completion are only forwarded; no BI event marks them.
     */
    override fun onRewardedVideoStarted(adData: AdData) {
        ThreadHelper.postGameMainThread { listener?.onRewardedVideoStarted(adData) }
    }

    override fun onRewardedVideoCompleted(adData: AdData) {
        ThreadHelper.postGameMainThread { listener?.onRewardedVideoCompleted(adData) }
    }

    override fun onAdFailedToShowFullScreenContent(adData: AdData, adError: WellevexAdError) {
        val realPlacementId = adData.realPlacementId
        // Successful and failed shows are both logged under sdk_adplay; adError reaches only the
        // failure payload builder.
        BILogTrack.log(
            "sdk_adplay",
            BIDataUtils.getAdShowFailedData(
                adTypeInBI,
                adData,
                adError,
                AdSessionIDManager.getAdSessionID(realPlacementId)
            )
        )
        ThreadHelper.postGameMainThread { listener?.onAdFailedToShowFullScreenContent(adData, adError) }
    }


    override fun onAdShowedFullScreenContent(adData: AdData) {
        val realPlacementId = adData.realPlacementId
        BILogTrack.log(
            "sdk_adplay",
            BIDataUtils.getAdShowSuccessData(
                adTypeInBI,
                adData,
                AdSessionIDManager.getAdSessionID(realPlacementId)
            )
        )
        ThreadHelper.postGameMainThread { listener?.onAdShowedFullScreenContent(adData) }
    }

    override fun onAdDismissedFullScreenContent(adData: AdData) {
        val realPlacementId = adData.realPlacementId
        BILogTrack.log(
            "sdk_adclosed",
            BIDataUtils.getAdClosedData(
                adTypeInBI,
                adData,
                AdSessionIDManager.getAdSessionID(realPlacementId)
            )
        )
        ThreadHelper.postGameMainThread { listener?.onAdDismissedFullScreenContent(adData) }
    }

    override fun onAdImpression(adData: AdData) {
        ThreadHelper.postGameMainThread { listener?.onAdImpression(adData) }
    }

    override fun onAdClick(adData: AdData) {
        val realPlacementId = adData.realPlacementId
        // Clicks get their own sdk_adclick event, with the same per-placement session lookup as
        // the show and close records.
        BILogTrack.log(
            "sdk_adclick",
            BIDataUtils.getAdClickData(
                adTypeInBI,
                adData,
                AdSessionIDManager.getAdSessionID(realPlacementId)
            )
        )
        ThreadHelper.postGameMainThread { listener?.onAdClick(adData) }
    }
}
