/*
 * Wraps a caller's interstitial ad listener so that each ad lifecycle event is first recorded
 * through BILogTrack and then forwarded via ThreadHelper.postGameMainThread. Every override
 * follows the same order: it builds a BI payload from adData with BIDataUtils, logs it under an
 * event name, then posts the forwarded call. Show, dismiss and click events also attach the
 * session ID that AdSessionIDManager returns for the ad's realPlacementId, so those records share
 * state keyed by placement. Load events carry no session ID. A null wrapped listener still gets
 * the logging, because only the forwarding uses a safe call.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.common.utils.ThreadHelper

/**
 * adTypeInBI is resolved once per instance from type code 1 and reused in every payload this class
 * builds.
 */
class OnInterstitialAdListenerImpl(private val listener: OnInterstitialAdListener?) :
    OnInterstitialAdListener {

    // 1 is the interstitial ad type
    private val adTypeInBI: String = BIDataUtils.getAdType(1)

    override fun onAdLoaded(adData: AdData) {
        // BILogTrack.log runs on the thread that delivered the event, before postGameMainThread is
        // called, so the record does not depend on the forwarded callback running.
        BILogTrack.log("sdk_adload", BIDataUtils.getAdLoadSuccessData(adTypeInBI, adData))
        ThreadHelper.postGameMainThread { listener?.onAdLoaded(adData) }
    }

    override fun onAdFailedToLoad(adData: AdData, loadAdError: WellevexAdError?) {
        BILogTrack.log(
            "sdk_adload",
            BIDataUtils.getAdLoadFailedData(adTypeInBI, adData, loadAdError)
        )
        ThreadHelper.postGameMainThread { listener?.onAdFailedToLoad(adData, loadAdError) }
    }

    override fun onAdFailedToShowFullScreenContent(adData: AdData, adError: WellevexAdError) {
        val realPlacementId = adData.realPlacementId
        // Successful and failed shows share the sdk_adplay name; only the failure payload receives
        // adError.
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
        // Impressions are only forwarded; no BI event is logged for them.
        ThreadHelper.postGameMainThread { listener?.onAdImpression(adData) }
    }

    override fun onAdClick(adData: AdData) {
        val realPlacementId = adData.realPlacementId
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
