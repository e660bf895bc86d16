/*
 * Holds SDK settings and ad listeners as nullable values and replays them onto an
 * AdsManagerProtocol through handleTempSdkState. A field stays null until it is assigned, and null
 * fields are skipped, so only supplied values are applied. The replay order is fixed: test device,
 * logging, privacy consent, age restriction, then the banner, interstitial, paid-event and
 * rewarded listeners. Fields are not cleared afterwards, so a second call applies the same values
 * again.
 */
package com.wellevex.ad.sdk.impl

import android.content.Context
import com.wellevex.ad.listener.AdsManagerProtocol
import com.wellevex.ad.listener.OnAdListener
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener

class TempSdkState {
    var testDeviceId: String? = null
    var enableLog: Boolean? = null
    var privacyConsent: Boolean? = null
    var underAge: Boolean? = null

    var bannerAdListener: OnAdListener? = null
    var interstitialAdListener: OnInterstitialAdListener? = null
    var rewardedAdLoadListener: OnRewardedAdLoadListener? = null
    var rewardedAdShowListener: OnRewardedAdShowListener? = null
    var onPaidEventListener: OnAdPaidEventListener? = null

    /**
     * context is used only for the consent and age-restriction calls.
     */
    fun handleTempSdkState(context: Context, adSdk: AdsManagerProtocol) {
        testDeviceId?.let {
            adSdk.setTestDeviceId(it)
        }

        enableLog?.let {
            adSdk.enableLog(it)
        }

        privacyConsent?.let {
            adSdk.setPrivacyConsent(context, it)
        }

        underAge?.let {
            adSdk.setIsAgeRestrictedUser(context, it)
        }

        bannerAdListener?.let {
            adSdk.setBannerAdListener(it)
        }

        interstitialAdListener?.let {
            adSdk.setInterstitialAdListener(it)
        }

        onPaidEventListener?.let {
            adSdk.setOnPaidEventListener(it)
        }

        rewardedAdLoadListener?.let {
            adSdk.setRewardedAdLoadListener(it)
        }

        rewardedAdShowListener?.let {
            adSdk.setRewardedAdShowListener(it)
        }

    }

}
