package com.wellevex.ad.listener

import android.app.Activity
import android.content.Context
import com.wellevex.ad.bean.InitParams
import com.wellevex.ad.sdk.manager.IBannerAdManager
import com.wellevex.ad.sdk.manager.IInterstitialAdManager
import com.wellevex.ad.sdk.manager.IRewardedAdManager

/**
 * Single entry point combining the banner, interstitial and rewarded managers with SDK-wide
 * settings. TempSdkState replays stored settings and listeners through these methods.
 */
interface AdsManagerProtocol: IBannerAdManager, IInterstitialAdManager, IRewardedAdManager {

    /**
     * Enable the SDK log if the param is true.
     */
    fun enableLog(enable: Boolean)

    /**
     * Initialization SDK
     */
    fun init(activity: Activity, initParams: InitParams, listener: OnSdkInitCompleteListener)

    /**
     * Set test device Id
     */
    fun setTestDeviceId(testDeviceId: String)

    /**
     * Set privacy consent
     *
     * @param ctx The android app component,such as activity
     * @param consent true - The user has given consent for ads personalization. false - The user has declined ads personalization.
     */
    fun setPrivacyConsent(ctx: Context, consent: Boolean)

    /**
     * Pass in true if you want to indicate that the content should be treated
     * as child-directed for handling of your users' data.
     * Pass in false if you want to indicate that the content should not be
     * treated as child-directed for handling of your users' data.
     *
     * @param underAge true or false
     */
    fun setIsAgeRestrictedUser(context: Context, underAge: Boolean)
}
