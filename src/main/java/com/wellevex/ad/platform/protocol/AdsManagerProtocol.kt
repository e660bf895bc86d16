/*
 * Defines the contract each ad-platform manager implements: banner, interstitial and rewarded
 * operations plus logging, privacy, test-device and user-tag settings. Only init and fetchAd have
 * default bodies.
 */
package com.wellevex.ad.platform.protocol

import android.app.Activity
import android.content.Context
import com.wellevex.ad.bean.InitParams
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.listener.OnSdkInitCompleteListener
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.platform.protocol.manager.IBannerAdManager
import com.wellevex.ad.platform.protocol.manager.IInterstitialAdManager
import com.wellevex.ad.platform.protocol.manager.IRewardedAdManager

interface AdsManagerProtocol: IBannerAdManager, IInterstitialAdManager, IRewardedAdManager {
    fun enableLog(context: Context, enable: Boolean)
    fun getAdLoadedStatus(adUnitId: String?, adType: Int): Int
    fun setIsAgeRestrictedUser(context: Context, underAge: Boolean)
    fun setPrivacyConsent(ctx: Context, consent: Boolean)
    fun openTestSuite(context: Context)
    fun setTestDeviceId(testDeviceId: String?)
    fun setDebugMode(context: Context)


    fun asyncUpdateUserAdsTags(context: Context)

    /**
     * The default body sets up the shared ad config and event logging with the activity and never
     * calls the listener; an override that does not call it skips both setups.
     */
    fun init(activity: Activity, initParams: InitParams?, listener: OnSdkInitCompleteListener) {
        AdConfig.getInstance().init(activity)
        LogEventManger.init(activity)
    }

    fun fetchAd(context: Context, adUnitId: String, callback: OnCallback<Any>?) {}
}
