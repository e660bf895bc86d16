/*
 * Holds calls made to the ad SDK before its platform manager is ready, so they can be applied to
 * it in one pass. handleTempSdkState applies the settings first, then the listeners, and the
 * ads-tag update last.
 */
package com.wellevex.ad.platform.protocol

import android.app.Activity
import com.wellevex.ad.listener.OnAdListener
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener

/**
 * Settings and listeners given before init, replayed onto the platform manager once it exists. A
 * null field was never set; a null manager (the platform could not be created) gets nothing.
 */
class TempSdkState {
    var testDeviceId: String? = null
    var enableLog: Boolean? = null
    var privacyConsent: Boolean? = null
    var underAge: Boolean? = null
    /**
     * These are plain booleans rather than nullable ones: only true is replayed, and false just
     * means the call was not requested.
     */
    var callAsyncUpdateUserAdsTags: Boolean = false
    var debugMode: Boolean = false

    var bannerAdListener: OnAdListener? = null
    var interstitialAdListener: OnInterstitialAdListener? = null
    var rewardedAdLoadListener: OnRewardedAdLoadListener? = null
    var rewardedAdShowListener: OnRewardedAdShowListener? = null
    var onPaidEventListener: OnAdPaidEventListener? = null

    fun handleTempSdkState(activity: Activity, adSdk: AdsManagerProtocol?) {
        if (adSdk == null) return
        testDeviceId?.let { adSdk.setTestDeviceId(it) }
        enableLog?.let { adSdk.enableLog(activity, it) }
        privacyConsent?.let { adSdk.setPrivacyConsent(activity, it) }
        underAge?.let { adSdk.setIsAgeRestrictedUser(activity, it) }
        // setDebugMode takes no flag, so it is called only when debugMode is true.
        if (debugMode) adSdk.setDebugMode(activity)

        // Each listener is applied only when set, so the manager's setters are never called with
        // null.
        bannerAdListener?.let { adSdk.setBannerAdListener(it) }
        interstitialAdListener?.let { adSdk.setInterstitialAdListener(it) }
        onPaidEventListener?.let { adSdk.setOnPaidEventListener(it) }
        rewardedAdLoadListener?.let { adSdk.setRewardedAdLoadListener(it) }
        rewardedAdShowListener?.let { adSdk.setRewardedAdShowListener(it) }

        // Runs after every setting and listener has been applied to the manager.
        if (callAsyncUpdateUserAdsTags) adSdk.asyncUpdateUserAdsTags(activity)
    }
}
