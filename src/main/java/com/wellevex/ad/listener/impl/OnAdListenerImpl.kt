/*
 * Wraps a caller's banner ad listener. Load results and clicks are first logged to BI, then
 * forwarded. Every other callback skips logging and is only forwarded. Each forward runs inside a
 * lambda passed to ThreadHelper.postGameMainThread, with the arguments unchanged, nulls included.
 * A null wrapped listener is allowed, and then only the BI records are produced.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.listener.OnAdListener
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.common.utils.ThreadHelper

class OnAdListenerImpl(private val onAdListener: OnAdListener?) : OnAdListener {
    /**
     * Computed once from the banner type code, so every BI record from this wrapper carries the
     * same ad type.
     */
    private val adTypeInBI: String = BIDataUtils.getAdType(OnAdPaidEventListener.AD_TYPE_BANNER_AD)
    override fun onAdLoaded(adData: AdData?) {
        // Logged before the forward is posted, so a load record is written even when onAdListener
        // is null.
        BILogTrack.log("sdk_adload", BIDataUtils.getAdLoadSuccessData(adTypeInBI, adData))
        ThreadHelper.postGameMainThread { onAdListener?.onAdLoaded(adData) }
    }

    override fun onAdFailedToLoad(adData: AdData?, loadAdError: WellevexAdError?) {
        BILogTrack.log(
            "sdk_adload",
            BIDataUtils.getAdLoadFailedData(adTypeInBI, adData, loadAdError)
        )
        ThreadHelper.postGameMainThread { onAdListener?.onAdFailedToLoad(adData, loadAdError) }
    }

    override fun onAdOpened(adData: AdData?) {
        ThreadHelper.postGameMainThread { onAdListener?.onAdOpened(adData) }
    }

    override fun onAdClosed(adData: AdData?) {
        ThreadHelper.postGameMainThread { onAdListener?.onAdClosed(adData) }
    }

    override fun onAdClicked(adData: AdData?) {
        // Banner clicks carry no session ID here, so null is passed where the full-screen wrappers
        // pass a looked-up ID.
        BILogTrack.log(
            "sdk_adclick",
            BIDataUtils.getAdClickData(adTypeInBI, adData, null)
        )
        ThreadHelper.postGameMainThread { onAdListener?.onAdClicked(adData) }
    }

    override fun onAdImpression(adData: AdData?) {
        ThreadHelper.postGameMainThread { onAdListener?.onAdImpression(adData) }
    }

    override fun onAdExpanded(adData: AdData?) {
        ThreadHelper.postGameMainThread { onAdListener?.onAdExpanded(adData) }
    }

    override fun onAdCollapsed(adData: AdData?) {
        ThreadHelper.postGameMainThread { onAdListener?.onAdCollapsed(adData) }
    }

    override fun onAdShowFailed(adData: AdData?, adError: WellevexAdError?) {
        ThreadHelper.postGameMainThread { onAdListener?.onAdShowFailed(adData, adError) }
    }
}
