/*
 * Wraps an interstitial listener to produce BI records for show, close and click, each tagged with
 * a fixed "mediation" entry. A show calls generateAndSaveAdSessionID for the ad's realPlacementId.
 * Close and click look the session ID up with that same key, so their records pair with the show's
 * ID. Show and dismiss are then forwarded through ThreadHelper.postGameMainThread. Load,
 * show-failure and impression callbacks have empty bodies.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.common.utils.ThreadHelper

class OnDefaultInterstitialAdShowListenerImpl(private val listener: OnInterstitialAdListener?) : OnInterstitialAdListener {
    /**
     * The interstitial type code is mapped once and shared by all three record kinds.
     */
    private val adTypeInBI: String = BIDataUtils.getAdType(OnAdPaidEventListener.AD_TYPE_INTERSTITIAL_AD)
    /**
     * Load outcomes have empty bodies: nothing is logged or forwarded for them.
     */
    override fun onAdLoaded(adData: AdData) {}
    override fun onAdFailedToLoad(adData: AdData, loadAdError: WellevexAdError?) {}
    override fun onAdShowedFullScreenContent(adData: AdData) {
        BILogTrack.log(
            "sdk_adplay",
            BIDataUtils.getAdShowSuccessData(
                adTypeInBI,
                adData,
                AdSessionIDManager.generateAndSaveAdSessionID(adData.realPlacementId),
            ).apply { put("mediation", "wellevex163") },
        )
        ThreadHelper.postGameMainThread { listener?.onAdShowedFullScreenContent(adData) }
    }

    override fun onAdFailedToShowFullScreenContent(adData: AdData, adError: WellevexAdError) {}
    /**
     * Uses getAdSessionID rather than generating a new ID, so the close record matches the
     * preceding show.
     */
    override fun onAdDismissedFullScreenContent(adData: AdData) {
        BILogTrack.log(
            "sdk_adclosed",
            BIDataUtils.getAdClosedData(
                adTypeInBI,
                adData,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId),
            ).apply { put("mediation", "wellevex163") },
        )
        ThreadHelper.postGameMainThread { listener?.onAdDismissedFullScreenContent(adData) }
    }

    override fun onAdImpression(adData: AdData) {}
    /**
     * The click record reuses the session ID looked up by the same placement key as the show.
     */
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
