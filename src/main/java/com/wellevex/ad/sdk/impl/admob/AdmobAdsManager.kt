/*
 * Adapts the ad protocol onto Google Mobile Ads mediation, splitting work among banner,
 * interstitial and rewarded sub-managers. init writes content-rating and age tags into the global
 * request configuration, then a background thread fetches a bidder token and only afterwards runs
 * doInit, which readies config and event logging, starts Mobile Ads and registers lifecycle
 * callbacks. Consent and age setters push flags to each mediated network and remember them, so the
 * init-complete callback can apply them again. Load, show and hide calls are posted to the
 * main-thread handler; listener setters and status queries run on the caller's thread.
 */
package com.wellevex.ad.sdk.impl.admob

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import com.ironsource.mediationsdk.IronSource
import com.wellevex.ad.bean.InitParams
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.AdsManagerProtocol
import com.wellevex.ad.listener.OnAdListener
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.listener.OnSdkInitCompleteListener
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.sdk.AdRequestCreator
import com.wellevex.ad.sdk.impl.admob.banner.BannerAdManager
import com.wellevex.ad.sdk.impl.admob.interstitial.InterstitialAdManager
import com.wellevex.ad.sdk.impl.admob.reward.RewardedAdManager
import com.wellevex.ad.utils.LogUtils
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.unity3d.ads.metadata.MetaData
import com.vungle.warren.Vungle

import java.util.Arrays

class AdmobAdsManager : AdsManagerProtocol {

    /**
     * Set in doInit from the activity passed to init; lifecycle callbacks compare each resumed or
     * paused activity against it, so only that one activity drives IronSource resume and pause.
     */
    private var mGameActivityComponentName: ComponentName? = null

    private var mBannerAdManager = BannerAdManager()
    private var mInterstitialAdManager = InterstitialAdManager()
    private var mRewardedAdManager = RewardedAdManager()

    /**
     * Bound to the main looper, so every posted banner, interstitial and rewarded call runs on the
     * UI thread whatever thread called in.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * -1 until setPrivacyConsent runs, then 1 for consent and 0 for refusal; read in the
     * init-complete callback to apply the choice again.
     */
    private var gdprConsent = -1;

    /**
     * Same three states as gdprConsent, written by setIsAgeRestrictedUser: -1 unset, 1 under age,
     * 0 not.
     */
    private var isUnderAge = -1;

    override fun init(
        activity: Activity,
        initParams: InitParams?,
        listener: OnSdkInitCompleteListener
    ) {

        if (initParams != null) {
            val requestConfiguration = MobileAds.getRequestConfiguration()
                .toBuilder().setMaxAdContentRating(initParams.maxAdContentRating)
                .run {
                    // Region 1 sets the child-directed tag; any other region sets the
                    // under-age-of-consent tag instead, never both. For example region 1 with
                    // isUnderAge true yields child-directed 1 and leaves the consent-age tag
                    // unchanged.
                    if (initParams.region == 1) {
                        setTagForChildDirectedTreatment(if (initParams.isUnderAge) 1 else 0)
                    } else {
                        setTagForUnderAgeOfConsent(if (initParams.isUnderAge) 1 else 0)
                    }
                }
                .build()
            MobileAds.setRequestConfiguration(requestConfiguration)
        }

        // doInit runs on the token thread once the token call returns, so every step in it, Mobile
        // Ads start included, happens off the caller's thread.
        getFbBidderToken(activity) { doInit(activity, listener) }

    }

    private fun getFbBidderToken(context: Context, runnable: Runnable) {
        val applicationContext = context.applicationContext
        FbBidderTokenThread(applicationContext, runnable).start()
    }

    private fun doInit(activity: Activity, listener: OnSdkInitCompleteListener?) {
        AdConfig.getInstance().init(activity)
        LogEventManger.init(activity)
        AppLovinSdk.getInstance(activity).settings.setCreativeDebuggerEnabled(false)
        val requestConfiguration = MobileAds.getRequestConfiguration()
        // Logs the configuration written by init; an empty rating prints the unspecified constant
        // name, and each tag prints its unspecified name or whether it equals the TRUE constant.
        LogUtils.d("MaxAdContentRating = " + if (TextUtils.isEmpty(requestConfiguration.maxAdContentRating)) "MAX_AD_CONTENT_RATING_UNSPECIFIED" else requestConfiguration.maxAdContentRating)
        LogUtils.d("TagForChildDirectedTreatment = " + if (requestConfiguration.tagForChildDirectedTreatment == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED) "TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED" else requestConfiguration.tagForChildDirectedTreatment == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
        LogUtils.d("TagForUnderAgeOfContent = " + if (requestConfiguration.tagForUnderAgeOfConsent == RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED) "TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED" else requestConfiguration.tagForUnderAgeOfConsent == RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        // The listener hears completion first; then any consent or age flag set before this point
        // is pushed to the networks a second time.
        MobileAds.initialize(activity) { initializationStatus: InitializationStatus ->
            LogUtils.d("init complete = " + initializationStatus.adapterStatusMap)
            listener?.onCompleted()
            if (gdprConsent != -1) {
                setPrivacyConsent(activity, gdprConsent == 1);
            }
            if (isUnderAge != -1) {
                setIsAgeRestrictedUser(activity, isUnderAge == 1);
            }
        }
        // Remembered right after initialize is requested; the callback below is registered anew on
        // each doInit call.
        mGameActivityComponentName = activity.componentName
        activity.application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Resume of the remembered activity forwards to IronSource and lets both
                // full-screen managers react; resumes of other activities are ignored.
                if (activity.componentName == mGameActivityComponentName) {
                    IronSource.onResume(activity)
                    if (mRewardedAdManager != null) {
                        mRewardedAdManager.handleGameActivityOnResume()
                    }
                    if (mInterstitialAdManager != null) {
                        mInterstitialAdManager.handleGameActivityOnResume()
                    }
                }
            }

            override fun onActivityPaused(activity: Activity) {
                if (activity.componentName == mGameActivityComponentName) {
                    IronSource.onPause(activity)
                }
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun enableLog(enable: Boolean) {
        LogUtils.setDebug(enable)
    }

    /**
     * Applies one GDPR choice to each network in turn, using the application context, and records
     * it last so the init-complete callback can repeat it.
     */
    override fun setPrivacyConsent(ctx: Context, consent: Boolean) {
        LogUtils.d("setPrivacyConsent: $consent")
        val ctxApp = ctx.applicationContext
        AppLovinPrivacySettings.setHasUserConsent(consent, ctxApp)
        Vungle.updateConsentStatus(
            if (consent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT,
            "1.0.0"
        )
        IronSource.setConsent(consent)
        AdRequestCreator.setConsentGdpr(consent)
        val metaData = MetaData(ctxApp)
        metaData["gdpr.consent"] = consent
        metaData.commit()

// SDK MBridge
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(ctxApp, if (consent) 1 else 0)
        InneractiveAdManager.setGdprConsent(consent);
        gdprConsent = if (consent) 1 else 0;
    }

    /**
     * Under age flips the sense of each flag: true turns on age restriction, do-not-sell,
     * child-directed and do-not-track, while the two MetaData keys get false. For example underAge
     * false writes useroveragelimit true and privacy.consent true.
     */
    override fun setIsAgeRestrictedUser(context: Context, underAge: Boolean) {
        LogUtils.d("setIsAgeRestrictedUser: $underAge")
        //是否为未成年用户
        AppLovinPrivacySettings.setIsAgeRestrictedUser(underAge, context)
        //用户不同意出售数据
        AppLovinPrivacySettings.setDoNotSell(underAge, context)
        val ironSourceUAMetaData = MetaData(context)
        ironSourceUAMetaData["privacy.useroveragelimit"] = !underAge
        ironSourceUAMetaData.commit()
        val ironSourceCcpaMetaData = MetaData(context)
        ironSourceCcpaMetaData["privacy.consent"] = !underAge
        ironSourceCcpaMetaData.commit()

// SDK IronSource
        IronSource.setMetaData("is_child_directed", underAge.toString() + "")
        IronSource.setMetaData("do_not_sell", underAge.toString() + "")

// SDK Vungle
        Vungle.updateCCPAStatus(if (underAge) Vungle.Consent.OPTED_OUT else Vungle.Consent.OPTED_IN)

// SDK Fyber
        if (underAge) {
            // One of two fixed privacy strings is chosen by underAge; the two differ only in their
            // third character.
            InneractiveAdManager.setUSPrivacyString("1YYN")
        } else {
            InneractiveAdManager.setUSPrivacyString("1YNN")
        }

// SDK MBridge
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(underAge)
        // Recorded after every network call, so a throw partway leaves the previous state for the
        // init callback to replay.
        isUnderAge = if (underAge) 1 else 0;
    }

    override fun setTestDeviceId(testDeviceId: String?) {
        if (!testDeviceId.isNullOrEmpty()) {
            LogUtils.e("添加测试设备id = $testDeviceId")
            // The configuration starts from the current one, so rating and age tags set in init
            // stay; only this one test id is kept.
            val testDeviceIds = Arrays.asList(testDeviceId)
            val configuration =
                MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)
            MobileAds.getRequestConfiguration().toBuilder().build()
        }
    }

    /**
     * Interstitial ids are checked first, so an id both managers claim is answered by the
     * interstitial manager; ids neither claims get 2.
     */
    override fun getAdLoadedStatus(adUnitId: String?): Int {
        return if (mInterstitialAdManager.isInterstitialAdUnitId(adUnitId)) {
            mInterstitialAdManager.getAdLoadedStatus(adUnitId)
        } else if (mRewardedAdManager.isRewardedAdUnitId(adUnitId)) {
            mRewardedAdManager.getAdLoadedStatus(adUnitId)
        } else {
            2
        }
    }

    override fun setBannerAdListener(adListener: OnAdListener?) {
        mBannerAdManager.setBannerAdListener(adListener)
    }

    override fun setOnPaidEventListener(onAdPaidEventListener: OnAdPaidEventListener?) {
        // A null listener is ignored rather than clearing the one each sub-manager holds; a
        // non-null one goes to all three.
        if (onAdPaidEventListener != null) {
            mInterstitialAdManager.setOnPaidEventListener(onAdPaidEventListener)
            mRewardedAdManager.setOnPaidEventListener(onAdPaidEventListener)
            mBannerAdManager.setOnPaidEventListener(onAdPaidEventListener)
        }
    }

    override fun showBannerAd(
        activity: Activity?,
        adUnitId: String?,
        adSize: AdSize?,
        adPosition: Int
    ) {
        // Posted rather than run directly, so banner views are touched on the main thread; the
        // call returns before the banner is shown.
        mHandler.post { mBannerAdManager.showBannerAd(activity, adUnitId, adSize, adPosition) }
    }

    override fun showBannerAd(activity: Activity?, adUnitId: String?, adSize: AdSize?, x: Int, y: Int) {
        mHandler.post { mBannerAdManager.showBannerAd(activity, adUnitId, adSize, x, y) }
    }

    override fun hideBannerAd(adUnitId: String?) {
        mHandler.post { mBannerAdManager.hideBannerAd(adUnitId) }
    }

    override fun hideAllBannerAd() {
        mHandler.post { mBannerAdManager.hideAllBannerAd() }
    }

    override fun setInterstitialAdListener(loadListener: OnInterstitialAdListener) {
        mInterstitialAdManager.setInterstitialAdListener(loadListener)
    }

    override fun loadInterstitialAd(context: Context, adUnitIds: List<String>?) {
        LogUtils.e("loadInterstitialAd")
        // The log line fires at once on the caller's thread; the load itself waits its turn on the
        // main thread, after any earlier posted call.
        mHandler.post { mInterstitialAdManager.loadInterstitialAd(context, adUnitIds) }
    }

    override fun showInterstitialAd(activity: Activity, adUnitId: String?) {
        mHandler.post { mInterstitialAdManager.showInterstitialAd(activity, adUnitId) }
    }

    /**
     * Read straight from the sub-manager without posting, so it may not yet reflect a load still
     * queued on the handler.
     */
    override fun getLoadedInterstitialAdList(): List<String> {
        return mInterstitialAdManager.loadedInterstitialAdList
    }

    override fun setRewardedAdLoadListener(loadListener: OnRewardedAdLoadListener) {
        mRewardedAdManager.setRewardedAdLoadListener(loadListener)
    }

    override fun setRewardedAdShowListener(showListener: OnRewardedAdShowListener) {
        mRewardedAdManager.setRewardedAdShowListener(showListener)
    }

    override fun loadRewardedAd(context: Context, adUnitIds: List<String>?) {
        LogUtils.e("loadRewardedAd")
        mHandler.post {
            mRewardedAdManager.loadRewardedAd(context, adUnitIds)
        }
    }

    override fun showRewardedAd(activity: Activity, adUnitId: String?) {
        mHandler.post { mRewardedAdManager.showRewardedAd(activity, adUnitId) }
    }

    override fun getLoadedRewardedAdList(): List<String> {
        return mRewardedAdManager.loadedRewardedAdList
    }
}
