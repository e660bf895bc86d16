/*
 * Loads a Google Mobile Ads interstitial for a mediation custom event and relays its events to the
 * mediation listener. requestInterstitialAd checks the ad unit id, keeps the context as an
 * Activity along with the listener, and starts a load. The load callback stores the ad and
 * attaches a full-screen callback that reports open and close to the stored listener.
 * showInterstitial then shows the stored ad on the stored Activity, so it has an effect only after
 * a successful load. Dismissal, a failed show and onDestroy each drop the held ad.
 */
package com.wellevex.ad.customevent

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import com.wellevex.ad.utils.LogUtils

/**
 * 自定义插页广告
 */

class CustomEventInterstitialAd : CustomEventInterstitial {
    private val tag = "CustomEventInterstitialAd"

    // 插页广告
    internal var interstitialAd: InterstitialAd? = null
    /**
     * Replaced on each request; the forwarding callbacks read it when an event fires, so a later
     * request redirects events of an ad loaded earlier.
     */
    internal var customEventInterstitialListener: CustomEventInterstitialListener? = null
    /**
     * Precondition: the request context must be an Activity, or the cast below throws
     * ClassCastException.
     */
    private var activity: Activity? = null


    // 请求插页
    override fun requestInterstitialAd(
        context: Context,
        listener: CustomEventInterstitialListener,
        adUnitId: String?,
        mediationAdRequest: MediationAdRequest,
        bundle: Bundle?
    ) {
        // 检验请求广告和尝试加载的广告id
        if (adUnitId.isNullOrBlank()) {
            // A null or blank id fails with code -1 and an empty domain before any field changes,
            // so state from an earlier request is kept.
            listener.onAdFailedToLoad(
                LoadAdError(
                    -1,
                    "AdUnitId is null",
                    "", null, null
                )
            )
            return
        }
        activity = context as Activity

        LogUtils.d("$tag, requestInterstitialAd, adUnitId = $adUnitId")
        customEventInterstitialListener = listener
        // The request is a default AdRequest; mediationAdRequest and bundle are not read.
        InterstitialAd.load(
            context, adUnitId, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    LogUtils.d("$tag, onAdLoaded")
                    interstitialAd = ad
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Cleared so that another showInterstitial does nothing until a new
                            // request loads an ad.
                            interstitialAd = null
                            customEventInterstitialListener?.onAdClosed()
                            LogUtils.d("$tag, onAdDismissedFullScreenContent")
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                            // A show failure clears the ad and logs; the listener gets no call
                            // here.
                            interstitialAd = null
                            LogUtils.d("$tag, AdFailedToShowFullScreenContent")
                        }

                        override fun onAdShowedFullScreenContent() {
                            customEventInterstitialListener?.onAdOpened()
                            LogUtils.d("$tag, onAdShowedFullScreenContent")
                        }
                    }
                    // Success is reported only after the full-screen callback is attached, so the
                    // ad is ready to show.
                    listener.onAdLoaded()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    LogUtils.d("$tag, onAdFailedToLoad, $loadAdError")
                    interstitialAd = null
                    listener.onAdFailedToLoad(loadAdError)
                }
            })
    }

    // 展示插页广告
    override fun showInterstitial() {
        LogUtils.d("$tag, showInterstitial, adUnitId = ${interstitialAd?.adUnitId}")
        // Does nothing when no Activity is stored or no ad is held.
        activity?.let {
            interstitialAd?.show(activity!!)
        }
    }

    override fun onDestroy() {
        // Only the ad reference is dropped; the Activity and listener stay set.
        interstitialAd = null
    }

    override fun onPause() {
    }

    override fun onResume() {
    }
}
