/*
 * Implements AdsManagerProtocol on Google Mobile Ads, passing banner, interstitial and rewarded
 * calls to three per-format managers and setting privacy flags on several mediation SDKs. init
 * writes the content rating and age tags into the global request configuration, fetches a Meta
 * bidder token on a background thread, then calls doInit, which starts MobileAds and watches
 * activity lifecycle. Any consent or age choice recorded in gdprConsent and isUnderAge is applied
 * again in the MobileAds completion callback. Load, show and hide calls are posted to a
 * main-thread handler, while status and list queries read the managers directly on the caller's
 * thread.
 */
package com.wellevex.ad.platform.admob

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
import com.facebook.ads.BidderTokenProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.internal.util.client.zzf
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.ironsource.mediationsdk.IronSource
import com.wellevex.ad.bean.InitParams
import com.wellevex.ad.bean.InitResult
import com.wellevex.ad.bean.WellevexAdSize
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.config.OptOutConfig
import com.wellevex.ad.custom.DefaultAdManager
import com.wellevex.ad.listener.OnAdListener
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.listener.OnSdkInitCompleteListener
import com.wellevex.ad.platform.admob.manager.AdRequestCreator
import com.wellevex.ad.platform.admob.manager.banner.BannerAdManager
import com.wellevex.ad.platform.admob.manager.interstitial.InterstitialAdManager
import com.wellevex.ad.platform.admob.manager.reward.RewardedAdManager
import com.wellevex.ad.platform.protocol.AdsManagerProtocol
import com.wellevex.ad.platform.protocol.UserAdConfigManager
import com.wellevex.ad.platform.protocol.UserAdValueManager
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.ThreadHelper
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.unity3d.ads.metadata.MetaData
import com.vungle.ads.VunglePrivacySettings

class AdmobAdsManager : AdsManagerProtocol {
    /**
     * Component of the activity passed to init; the resume callback compares against it so that
     * only resumes of that activity reach the interstitial and rewarded managers.
     */
    private var mGameActivityComponentName: ComponentName? = null

    private var mBannerAdManager: BannerAdManager = BannerAdManager()
    private var mInterstitialAdManager: InterstitialAdManager = InterstitialAdManager()
    private var mRewardedAdManager: RewardedAdManager = RewardedAdManager()
    /**
     * Bound to the main looper; load, show and hide calls are posted through it so callers on any
     * thread reach the format managers on the main thread.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Last value given to setPrivacyConsent: -1 means none yet, 1 granted, 0 refused; read in the
     * MobileAds initialization callback.
     */
    private var gdprConsent = -1
    /**
     * Same encoding as gdprConsent for the last setIsAgeRestrictedUser call: -1 unset, 1 under
     * age, 0 not under age.
     */
    private var isUnderAge = -1
    /**
     * Volatile because doInit reads it on the thread started by getFbBidderToken, which may differ
     * from the thread calling setDebugMode.
     */
    @Volatile
    private var creativeDebuggerEnabled = false

    override fun init(activity: Activity, initParams: InitParams?, listener: OnSdkInitCompleteListener) {
        super.init(activity, initParams, listener)
        // The request configuration is changed only when params are given; toBuilder keeps fields
        // already set, such as test device ids.
        if (initParams != null) {
            val builder = MobileAds.getRequestConfiguration().toBuilder()
                .setMaxAdContentRating(initParams.maxAdContentRating)
            // Region 1 sets the child-directed tag and any other region sets the
            // under-age-of-consent tag, so this method sets only one of the two; e.g. region 1
            // with isUnderAge true gives child-directed 1.
            if (initParams.region == 1) {
                builder.setTagForChildDirectedTreatment(if (initParams.isUnderAge) 1 else 0)
            } else {
                builder.setTagForUnderAgeOfConsent(if (initParams.isUnderAge) 1 else 0)
            }
            MobileAds.setRequestConfiguration(builder.build())
        }
        // doInit runs only after the token call returns, and it runs on that background thread
        // rather than on the caller's.
        getFbBidderToken(activity) {
            doInit(activity, listener)
        }
    }

    /**
     * Runs the runnable on the new thread once getBidderToken returns, so everything the runnable
     * does happens off the main thread.
     */
    private fun getFbBidderToken(context: Context, runnable: Runnable) {
        val applicationContext = context.applicationContext
        // Fetch the Meta bidder token off the main thread, then continue initializing
        object : Thread() {
            override fun run() {
                BidderTokenProvider.getBidderToken(applicationContext)
                runnable.run()
            }
        }.start()
    }

    private fun doInit(activity: Activity, listener: OnSdkInitCompleteListener?) {
        // doInit runs after the token fetch, so a setDebugMode call made before this point is
        // kept here.
        AppLovinSdk.getInstance(activity).settings.setCreativeDebuggerEnabled(creativeDebuggerEnabled)
        // The three logs below read back the configuration set in init; each tag prints its
        // UNSPECIFIED name when unset, otherwise true or false by comparing with the TRUE
        // constant.
        val requestConfiguration = MobileAds.getRequestConfiguration()
        LogUtils.d(
            "MaxAdContentRating = ${
                if (TextUtils.isEmpty(requestConfiguration.maxAdContentRating)) {
                    "MAX_AD_CONTENT_RATING_UNSPECIFIED"
                } else {
                    requestConfiguration.maxAdContentRating
                }
            }",
        )
        LogUtils.d(
            "TagForChildDirectedTreatment = ${
                if (requestConfiguration.tagForChildDirectedTreatment ==
                    RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
                ) {
                    "TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED"
                } else {
                    requestConfiguration.tagForChildDirectedTreatment ==
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                }
            }",
        )
        LogUtils.d(
            "TagForUnderAgeOfContent = ${
                if (requestConfiguration.tagForUnderAgeOfConsent ==
                    RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED
                ) {
                    "TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED"
                } else {
                    requestConfiguration.tagForUnderAgeOfConsent ==
                        RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
                }
            }",
        )
        // The completion callback replays cached consent and age settings, reports the ADMOB
        // condition and result groups, then starts the user ad value fetch, the ad config fetch on
        // a work thread and DefaultAdManager.
        MobileAds.initialize(activity) { status ->
            LogUtils.d("init complete = ${status.adapterStatusMap}")
            // Replayed so that a consent set earlier is pushed to every SDK again once MobileAds
            // reports initialization complete.
            if (gdprConsent != -1) {
                setPrivacyConsent(activity, gdprConsent == 1)
            }
            if (isUnderAge != -1) {
                setIsAgeRestrictedUser(activity, isUnderAge == 1)
            }
            listener?.onCompleted(
                InitResult(
                    UserAdConfigManager.getConditionGroup(Mediation.ADMOB),
                    UserAdConfigManager.getResultGroup(Mediation.ADMOB),
                )
            )
            val context = activity
            UserAdValueManager.fetchUserAdValue(context, this, "admob", null)
            // getAdConfig runs on a work thread, and monitorAdInitDone is called only after it
            // returns.
            ThreadHelper.postWorkThread {
                UserAdConfigManager.getAdConfig(activity)
                AnrUtils.monitorAdInitDone()
            }
            DefaultAdManager.init(context)
        }
        // Stored so the resume callback can tell the init activity apart from any other activity
        // in the application.
        mGameActivityComponentName = activity.componentName
        // 注册监听
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            // Every activity's resume and pause is forwarded to IronSource; only the stored
            // activity's resume also notifies the rewarded and interstitial managers.
            override fun onActivityResumed(activity: Activity) {
                IronSource.onResume(activity)
                if (activity.componentName == mGameActivityComponentName) {
                    mRewardedAdManager.handleGameActivityOnResume()
                    mInterstitialAdManager.handleGameActivityOnResume()
                }
            }

            override fun onActivityPaused(activity: Activity) {
                IronSource.onPause(activity)
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

        })
    }

    override fun enableLog(context: Context, enable: Boolean) {
        LogUtils.setDebug(enable)
    }

    override fun setPrivacyConsent(ctx: Context, consent: Boolean) {
        LogUtils.d("setPrivacyConsent: $consent")
        // The application context is used for every SDK call below that takes a context.
        val applicationContext = ctx.applicationContext
        // applovin
        AppLovinPrivacySettings.setHasUserConsent(consent, applicationContext)
        // vungle
        VunglePrivacySettings.setGDPRStatus(consent, "1.0.0")
        // ironsource
        IronSource.setConsent(consent)
        // google
        AdRequestCreator.setConsentGdpr(consent)
        // unity ads
        val metaData = MetaData(applicationContext)
        metaData.set("gdpr.consent", consent)
        metaData.commit()
        // mintegral
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(applicationContext, if (consent) 1 else 0)
        // Recorded after the SDK calls so the MobileAds init callback can repeat them; 1 for
        // consent, 0 for refusal.
        gdprConsent = if (consent) 1 else 0
    }

    override fun setIsAgeRestrictedUser(context: Context, underAge: Boolean) {
        LogUtils.d("setIsAgeRestrictedUser: $underAge")
        // Values are inverted for the over-age keys: underAge true writes useroveragelimit false
        // and privacy.consent false, while is_child_directed and COPPA get true and CCPA gets
        // false.
        var metaData = MetaData(context)
        metaData.set("privacy.useroveragelimit", !underAge)
        metaData.commit()
        metaData = MetaData(context)
        metaData.set("privacy.consent", !underAge)
        metaData.commit()
        IronSource.setMetaData("is_child_directed", underAge.toString())
        VunglePrivacySettings.setCCPAStatus(!underAge)
        VunglePrivacySettings.setCOPPAStatus(underAge)
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(underAge)
        // Do-not-sell follows underAge unless an opt-out setting forces it on; see setDoNotSell.
        setDoNotSell(context, underAge)
        // Cached with the same 1, 0, -1 encoding as gdprConsent for replay in doInit.
        isUnderAge = if (underAge) 1 else 0
    }

    /**
     * The result is underAge OR either OptOutConfig flag: e.g. underAge false with isDoNotSell
     * true still sends true to AppLovin and IronSource.
     */
    private fun setDoNotSell(context: Context, underAge: Boolean) {
        var doNotSell = underAge
        if (OptOutConfig.isOptOut(context) || OptOutConfig.isDoNotSell(context)) {
            doNotSell = true
        }

        LogUtils.d("setDoNotSell: $doNotSell")
        AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
        IronSource.setMetaData("do_not_sell", doNotSell.toString())
    }

    /**
     * Null or empty ids are ignored; a non-empty id replaces the whole test device list with that
     * single id rather than adding to it, while the content rating and tags from init are kept.
     */
    override fun setTestDeviceId(testDeviceId: String?) {
        if (testDeviceId.isNullOrEmpty()) return
        LogUtils.e("添加测试设备id = $testDeviceId")
        val testDeviceIds = listOf(testDeviceId)
        // Built from the current configuration, so the content rating and tags set in init are kept.
        val configuration = MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)
        MobileAds.getRequestConfiguration().toBuilder().build()
    }

    /**
     * Null ids become empty strings; the interstitial manager is asked first, so an id both
     * managers recognize is answered by the interstitial side, and an id neither knows yields 2.
     */
    override fun getAdLoadedStatus(adUnitId: String?): Int {
        return if (mInterstitialAdManager.isInterstitialAdUnitId(adUnitId ?: "")) {
            mInterstitialAdManager.getAdLoadedStatus(adUnitId ?: "")
        } else if (mRewardedAdManager.isRewardedAdUnitId(adUnitId ?: "")) {
            mRewardedAdManager.getAdLoadedStatus(adUnitId ?: "")
        } else {
            2
        }
    }

    /**
     * Unlike the single-argument version, the manager is chosen by adType alone without checking
     * that the id belongs to it; any other adType yields 2.
     */
    override fun getAdLoadedStatus(adUnitId: String?, adType: Int): Int {
        // 1 = interstitial, 2 = rewarded
        return when (adType) {
            1 -> mInterstitialAdManager.getAdLoadedStatus(adUnitId ?: "")
            2 -> mRewardedAdManager.getAdLoadedStatus(adUnitId ?: "")
            else -> 2
        }
    }

    override fun setBannerAdListener(adListener: OnAdListener?) {
        mBannerAdManager.setBannerAdListener(adListener)
    }

    override fun setOnPaidEventListener(onAdPaidEventListener: OnAdPaidEventListener?) {
        // A null listener never reaches the managers, so this cannot be used to clear one.
        if (onAdPaidEventListener != null) {
            mInterstitialAdManager.setOnPaidEventListener(onAdPaidEventListener)
            mRewardedAdManager.setOnPaidEventListener(onAdPaidEventListener)
            mBannerAdManager.setOnPaidEventListener(onAdPaidEventListener)
        }
    }

    /**
     * Posted even when already on the main thread, so the call returns before the banner manager
     * runs on a later pass of the loop.
     */
    override fun showBannerAd(activity: Activity?, adUnitId: String?, adSize: WellevexAdSize?, adPosition: Int) {
        mHandler.post {
            mBannerAdManager.showBannerAd(activity, adUnitId, adSize, adPosition)
        }
    }

    override fun showBannerAd(activity: Activity?, adUnitId: String?, adSize: WellevexAdSize?, x: Int, y: Int) {
        mHandler.post {
            mBannerAdManager.showBannerAd(activity, adUnitId, adSize, x, y)
        }
    }

    override fun hideBannerAd(adUnitId: String?) {
        mHandler.post {
            mBannerAdManager.hideBannerAd(adUnitId)
        }
    }

    override fun hideAllBannerAd() {
        mHandler.post {
            mBannerAdManager.hideAllBannerAd()
        }
    }

    override fun setInterstitialAdListener(loadListener: OnInterstitialAdListener) {
        mInterstitialAdManager.setInterstitialAdListener(loadListener)
    }

    /**
     * Only the log runs on the caller's thread; the load itself is queued on the main handler.
     */
    override fun loadInterstitialAd(context: Context, adUnitIds: List<String>?) {
        LogUtils.e("loadInterstitialAd")
        mHandler.post {
            mInterstitialAdManager.loadInterstitialAd(context, adUnitIds)
        }
    }

    override fun showInterstitialAd(activity: Activity, adUnitId: String?) {
        mHandler.post {
            mInterstitialAdManager.showInterstitialAd(activity, adUnitId)
        }
    }

    /**
     * Read directly on the caller's thread, unlike loads and shows, so it may not yet reflect a
     * load still queued on the handler.
     */
    override fun getLoadedInterstitialAdList(): List<String> {
        return mInterstitialAdManager.getLoadedInterstitialAdList()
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
        mHandler.post {
            mRewardedAdManager.showRewardedAd(activity, adUnitId)
        }
    }

    override fun getLoadedRewardedAdList(): List<String> {
        return mRewardedAdManager.getLoadedRewardedAdList()
    }

    override fun asyncUpdateUserAdsTags(context: Context) {
        LogUtils.d("Admob platform ignore asyncUpdateUserAdsTags")
    }

    /**
     * Sets the flag that doInit reads and also applies it at once to the AppLovin SDK, so the
     * setting holds whether this runs before or after doInit.
     */
    override fun setDebugMode(context: Context) {
        creativeDebuggerEnabled = true
        AppLovinSdk.getInstance(context).settings.setCreativeDebuggerEnabled(true)
    }

    override fun openTestSuite(context: Context) {
        // The id from zzf.zzz is registered as the only test device before the request is built;
        // the isTestDevice result is only logged, and the ad inspector opens regardless, with its
        // callback logged as a failure.
        val testDeviceId = zzf.zzz(context)
        setTestDeviceId(testDeviceId)
        val adRequest = AdRequest.Builder().build()
        val isTestDevice = adRequest.isTestDevice(context)
        LogUtils.d("Admob openTestSuite, isTestDevice = $isTestDevice")
        MobileAds.openAdInspector(context) { error -> LogUtils.e("Admob openTestSuite failed, $error") }
    }

    override fun fetchAd(context: Context, adUnitId: String, callback: OnCallback<Any>?) {
        super.fetchAd(context, adUnitId, callback)
        // fetchAd可能不在主线程，而Admob需要在主线程使用
        ThreadHelper.postUIThread {
            // Loads a fresh interstitial with a request from AdRequestCreator; the loaded
            // InterstitialAd is handed to callback.onSuccess without being shown or stored here,
            // and a failure passes the LoadAdError code and message to onFailed.
            InterstitialAd.load(context, adUnitId, AdRequestCreator.create().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    callback?.onSuccess(interstitialAd)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    LogUtils.e("Admob fetchAd failed, $loadAdError")
                    callback?.onFailed(loadAdError.code, loadAdError.message)
                }
            })
        }
    }
}
