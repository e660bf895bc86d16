/*
 * Implements AdsManagerProtocol on AppLovin MAX by holding one banner, one interstitial and one
 * rewarded manager and forwarding each call to the matching one. init must come first: it sets up
 * config and logging, pushes the user id and age setting, then starts the AppLovin SDK and reports
 * completion through the given listener. Load and show calls refresh the user id from
 * DeviceInfoManager before delegating. Banner calls are posted to the main thread. Resumes of the
 * activity passed to init are relayed to the interstitial and rewarded managers.
 */
package com.wellevex.ad.sdk.impl.max

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.facebook.ads.AdSettings
import com.google.android.gms.ads.AdSize
import com.wellevex.ad.bean.InitParams
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.AdsManagerProtocol
import com.wellevex.ad.listener.OnAdListener
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.listener.OnSdkInitCompleteListener
import com.wellevex.ad.log.DeviceInfoManager
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.sdk.impl.max.banner.BannerAdManagerImpl
import com.wellevex.ad.sdk.impl.max.interstitial.InterstitialAdManagerImpl
import com.wellevex.ad.sdk.impl.max.reward.RewardedAdManagerImpl
import com.wellevex.common.utils.LogUtils

class MaxAdsManager : AdsManagerProtocol {

    private val mBannerAdManager = BannerAdManagerImpl()
    private var mInterstitialAdManager = InterstitialAdManagerImpl()
    private var mRewardedAdManager = RewardedAdManagerImpl()

    /**
     * Last id handed to AppLovin; setUserId compares against it so an unchanged id is not pushed
     * again.
     */
    private var userId: String? = null
    /**
     * Component of the activity given to init. onActivityResumed matches against it, and
     * ComponentName equality compares package and class, so any instance of that activity class
     * counts.
     */
    private var mGameActivityComponentName:ComponentName?=null

    /**
     * Main-looper handler used only for banner work, so banner calls run on the UI thread after
     * the caller returns.
     */
    private var mHandler = Handler(Looper.getMainLooper())

    override fun init(
        activity: Activity,
        initParams: InitParams?,
        listener: OnSdkInitCompleteListener
    ) {
        //初始化AdConfig
        AdConfig.getInstance().init(activity)
        LogEventManger.init(activity)
        //设置userId
        setUserId(activity,DeviceInfoManager.getSdkAccountId())
        //设置合规选项 年龄隐私模式
        if (initParams != null) {
            // With null initParams, no age restriction or do-not-sell setting is applied here.
            // Set before the SDK starts, so its first requests carry them.
            setIsAgeRestrictedUser(activity, initParams.isUnderAge)
        }
        //初始化sdk来自不同平台
        initializeMobileAdsSdk(activity, object : OnSdkInitCompleteListener {
            override fun onCompleted() {
                // Reached only from the AppLovin init completion, so the caller hears back once
                // the SDK reports it is ready.
                listener.onCompleted()
            }
        })
    }

    private fun initializeMobileAdsSdk(
        activity: Activity,
        callback: OnSdkInitCompleteListener
    ) {
        //Sets empty data processing options for Facebook's SDK.
        AdSettings.setDataProcessingOptions(arrayOf<String?>())
        // Debugger and mediation provider are set before initializeSdk, so the SDK starts with
        // these settings.
        AppLovinSdk.getInstance(activity).settings.setCreativeDebuggerEnabled(false)
        AppLovinSdk.getInstance(activity).setMediationProvider("max")
        // The completion lambda reports back first and only then logs the country code and consent
        // dialog state.
        AppLovinSdk.getInstance(activity).initializeSdk { configuration: AppLovinSdkConfiguration ->
            callback.onCompleted()
            LogUtils.d("Init sdk success, countryCode = " + configuration.countryCode + ", consentDialogState = " + configuration.consentDialogState)
        }
        // The lifecycle callback is registered right away, without waiting for SDK init, and on
        // the application so it sees every activity.
        mGameActivityComponentName = activity.componentName
        activity.application.registerActivityLifecycleCallbacks(object:
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityStarted(activity: Activity) {

            }

            override fun onActivityResumed(activity: Activity) {
                // Only the init activity's resumes are acted on; the other lifecycle callbacks
                // stay empty.
                if (mGameActivityComponentName == activity.componentName){
                    mInterstitialAdManager.handleGameActivityOnResume()
                    mRewardedAdManager.handleGameActivityOnResume()
                }
            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }
        })
    }

    override fun enableLog(enable: Boolean) {
        LogUtils.setDebug(enable)
    }

    private fun setUserId(context: Context,userId: String?){
        // Null or blank ids are ignored and the previous id stays; for example calls with "u1",
        // null, "u1" push "u1" to AppLovin only once.
        if (!userId.isNullOrBlank() && userId != this.userId){
            this.userId = userId
            LogUtils.e("setUserId = $userId")
            AppLovinSdk.getInstance(context).userIdentifier = userId
        }
    }

    override fun setTestDeviceId(testDeviceId: String?) {

    }

    override fun setPrivacyConsent(context: Context, consent: Boolean) {
        LogUtils.d("setPrivacyConsent : $consent")
        // Consent is passed to AppLovin as given; nothing is stored here.
        AppLovinPrivacySettings.setHasUserConsent(consent,context)
    }

    override fun setIsAgeRestrictedUser(
        context: Context, isAgeRestrictedUser: Boolean
    ) {
        LogUtils.d("setIsAgeRestrictedUser : $isAgeRestrictedUser")
        // One flag drives both settings: true marks the user age-restricted and opts out of sale,
        // false clears both.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrictedUser,context)
        //Opt out of data sale for age-restricted users.
        AppLovinPrivacySettings.setDoNotSell(isAgeRestrictedUser,context)
    }

    override fun getAdLoadedStatus(adUnitId: String?):Int{
        // A null id is replaced by an empty string for both lookups. For example, an interstitial
        // status of 1 is returned as is, while 2 returns whatever the rewarded manager reports for
        // the same id.
        val interstitialStatus = mInterstitialAdManager.getAdLoadedStatus(adUnitId?:"")
        //Fall back to the rewarded ads when the interstitial status is 2.
        if (interstitialStatus != 2){
            return interstitialStatus
        }
        return mRewardedAdManager.getAdLoadedStatus(adUnitId?:"")
    }

    /*------------------------------------Banner---------------------------------------------*/

    override fun setBannerAdListener(adListener: OnAdListener) {
        mBannerAdManager.setBannerAdListener(adListener)
    }

    override fun setOnPaidEventListener(onAdPaidEventListener: OnAdPaidEventListener?) {
        // A null listener is ignored, leaving any earlier one in place; otherwise the same
        // listener goes to all three managers.
        if (onAdPaidEventListener != null) {
            mBannerAdManager.setOnPaidEventListener(onAdPaidEventListener)
            mInterstitialAdManager.setOnPaidEventListener(onAdPaidEventListener)
            mRewardedAdManager.setOnPaidEventListener(onAdPaidEventListener)
        }
    }

    override fun showBannerAd(
        activity: Activity?,
        adUnitId: String?,
        adSize: AdSize?,
        adPosition: Int
    ) {
        // A null activity makes the call do nothing, not even refresh the user id.
        activity?.let {
            setUserId(activity,DeviceInfoManager.getSdkAccountId())
            // Posted rather than run directly, so the banner manager is only touched on the main
            // thread, in call order with the hide calls.
            mHandler.post {  mBannerAdManager.showBannerAd(activity, adUnitId,adSize, adPosition) }
        }
    }

    override fun showBannerAd(
        activity: Activity?, adUnitId: String?, adSize: AdSize?, x: Int, y: Int
    ) {
        activity?.let {
            setUserId(activity,DeviceInfoManager.getSdkAccountId())
            // Same flow as the position overload, but the banner is placed at x and y.
            mHandler.post {  mBannerAdManager.showBannerAd(activity, adUnitId,adSize, x, y) }
        }
    }

    override fun hideBannerAd(adUnitId: String?) {
        // Uses the same handler as the show calls, so a hide issued after a show runs after it.
        mHandler.post {  mBannerAdManager.hideBannerAd(adUnitId) }
    }

    override fun hideAllBannerAd() {
        mHandler.post {  mBannerAdManager.hideAllBannerAd() }
    }

    /*------------------------------------------插页-------------------------------------------*/

    override fun setInterstitialAdListener(loadListener: OnInterstitialAdListener) {
        mInterstitialAdManager.setInterstitialAdListener(loadListener)
    }

    override fun loadInterstitialAd(context: Context, adUnitIds: List<String>) {
        // Unlike banner calls, interstitial and rewarded calls run on the caller's thread; the
        // user id is refreshed first so the request carries the current account.
        setUserId(context,DeviceInfoManager.getSdkAccountId())
        mInterstitialAdManager.loadInterstitialAd(context, adUnitIds)
    }

    override fun showInterstitialAd(activity: Activity, adUnitId: String?) {
        setUserId(activity,DeviceInfoManager.getSdkAccountId())
        mInterstitialAdManager.showInterstitialAd(activity, adUnitId)
    }

    override fun getLoadedInterstitialAdList(): MutableList<String> {
        // No copy is made here; the list comes straight from the interstitial manager.
        return mInterstitialAdManager.getLoadedInterstitialAdList()
    }

    /*------------------------------------------激励视频-------------------------------------------*/

    override fun setRewardedAdLoadListener(loadListener: OnRewardedAdLoadListener) {
        mRewardedAdManager.setRewardedAdLoadListener(loadListener)
    }

    override fun setRewardedAdShowListener(showListener: OnRewardedAdShowListener) {
        mRewardedAdManager.setRewardedAdShowListener(showListener)
    }

    override fun loadRewardedAd(context: Context, adUnitIds: List<String>) {
        setUserId(context,DeviceInfoManager.getSdkAccountId())
        // Mirrors the interstitial path: refresh the user id, then delegate on the caller's
        // thread.
        mRewardedAdManager.loadRewardedAd(context, adUnitIds)
    }

    override fun showRewardedAd(activity: Activity, adUnitId: String?) {
        setUserId(activity,DeviceInfoManager.getSdkAccountId())
        mRewardedAdManager.showRewardedAd(activity, adUnitId)
    }

    override fun getLoadedRewardedAdList(): MutableList<String> {
        return mRewardedAdManager.getLoadedRewardedAdList()
    }

}
