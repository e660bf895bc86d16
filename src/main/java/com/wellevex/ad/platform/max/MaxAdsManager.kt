/*
 * Maps the ad-platform protocol onto AppLovin MAX mediation. Banner, interstitial and rewarded
 * calls go to three per-format managers that this object creates and keeps. init first applies the
 * age-restricted do-not-sell flag. It then sets Google Mobile Ads and Facebook ad settings, builds
 * a segment collection from stored JSON and starts AppLovin initialization. On completion it
 * reports the MAX condition and result groups, then fetches ad value and config. It also records
 * the activity passed to init and uses application lifecycle callbacks to tell the interstitial
 * and rewarded managers when that activity resumes. Before loads and shows, setUserId pushes the
 * current account id into AppLovin settings.
 */
package com.wellevex.ad.platform.max

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxSegment
import com.applovin.mediation.MaxSegmentCollection
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.facebook.ads.AdSettings
import com.google.android.gms.ads.MobileAds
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
import com.wellevex.ad.log.DeviceInfoManager
import com.wellevex.ad.net.ApiRequestManager
import com.wellevex.ad.platform.max.manager.banner.BannerAdManagerImpl
import com.wellevex.ad.platform.max.manager.interstitial.InterstitialAdManagerImpl
import com.wellevex.ad.platform.max.manager.reward.MultiRewardedAdManagerImpl
import com.wellevex.ad.platform.protocol.AdsManagerProtocol
import com.wellevex.ad.platform.protocol.AdsMultiLoadConfigManager
import com.wellevex.ad.platform.protocol.UserAdConfigManager
import com.wellevex.ad.platform.protocol.UserAdValueManager
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.ThreadHelper
import org.json.JSONObject

class MaxAdsManager : AdsManagerProtocol {

    /**
     * Null until init runs; the resume callback compares against it so only the init activity's
     * resume reaches the interstitial and rewarded managers.
     */
    private var mGameActivityComponentName: ComponentName? = null

    /**
     * The three managers live as long as this object; setOnPaidEventListener hands the same
     * listener to each of them.
     */
    private val mBannerAdManager = BannerAdManagerImpl()
    private var mInterstitialAdManager: InterstitialAdManagerImpl = InterstitialAdManagerImpl()
    private var mRewardedAdManager: MultiRewardedAdManagerImpl = MultiRewardedAdManagerImpl()

    /**
     * The [Handler] used to run banner operations on the main thread.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * The persistent key of the stored segments config used to build the [MaxSegmentCollection].
     */
    private val MAX_SEGMENTS_CONFIG_KEY = "max_segments_config_key"

    override fun init(activity: Activity, initParams: InitParams?, listener: OnSdkInitCompleteListener) {
        super.init(activity, initParams, listener)
        // Age restriction is applied before initialize starts, so the first requests carry it. It
        // feeds the do-not-sell flag together with the stored opt-out settings.
        initParams?.run {
            setIsAgeRestrictedUser(activity, isUnderAge)
        }
        initializeMobileAdsSdk(activity, initParams, listener)
    }

    private fun initializeMobileAdsSdk(activity: Activity, initParams: InitParams?, callback: OnSdkInitCompleteListener) {
        // Keeps the Google Mobile Ads SDK from starting its own mediation adapters, since the
        // initialization config below names MAX as the mediation provider.
        MobileAds.disableMediationAdapterInitialization(activity)
        // An empty options array sets no data-processing option for Facebook ads.
        AdSettings.setDataProcessingOptions(arrayOf())
        AppLovinSdk.getInstance(activity).settings.isCreativeDebuggerEnabled = false

        // Runs before initialize so the settings already carry the account id; a null or blank id
        // leaves the identifier unset.
        setUserId(activity, DeviceInfoManager.sdkAccountId)

        // appKey is passed as is, so it is null when initParams is null.
        val initConfig = AppLovinSdkInitializationConfiguration.builder(initParams?.appKey, activity)
            .setMediationProvider(AppLovinMediationProvider.MAX)
            .setSegmentCollection(getMaxSegmentCollection(activity))
            .build()

        // Inside the completion block the listener is notified first, then ad value is fetched,
        // config loading is queued on a worker thread, and DefaultAdManager is initialized last.
        AppLovinSdk.getInstance(activity).initialize(initConfig) { configuration: AppLovinSdkConfiguration ->
            callback.onCompleted(
                InitResult(
                    UserAdConfigManager.getConditionGroup(Mediation.MAX),
                    UserAdConfigManager.getResultGroup(Mediation.MAX)
                )
            )
            LogUtils.d("Init sdk success, countryCode = ${configuration.countryCode}, consentDialogState = ${configuration.consentFlowUserGeography}")
            UserAdValueManager.fetchUserAdValue(activity, this, "max", null)
            // monitorAdInitDone runs only after getAdConfig returns on the worker thread, so it
            // marks the point after config loading rather than after SDK init.
            ThreadHelper.postWorkThread {
                UserAdConfigManager.getAdConfig(activity)
                AnrUtils.monitorAdInitDone()
            }
            DefaultAdManager.init(activity)
        }
        // Runs right after initialization is requested, without waiting for the completion block
        // above.
        AdsMultiLoadConfigManager.init(activity.applicationContext, Mediation.MAX)

        mGameActivityComponentName = activity.componentName

        activity.application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            // IronSource gets resume and pause for every activity. The managers' resume handlers
            // run only for the activity recorded at init; for example, a settings screen resuming
            // does not trigger them.
            override fun onActivityResumed(activity: Activity) {
                IronSource.onResume(activity)
                if (mGameActivityComponentName == activity.componentName) {
                    mInterstitialAdManager.handleGameActivityOnResume()
                    mRewardedAdManager.handleGameActivityOnResume()
                }
            }

            override fun onActivityPaused(activity: Activity) {
                IronSource.onPause(activity)
            }

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Reads the stored JSON object and adds a segment only for the five listed keys, using the key
     * as the numeric id and a one-element value list. For {"111":"5","999":"2"} only segment 111
     * with [5] is added; an empty value gives [0]. A non-numeric value throws inside the try and
     * ends parsing, keeping segments added so far. Missing or malformed JSON yields an empty
     * collection.
     */
    private fun getMaxSegmentCollection(context: Context): MaxSegmentCollection {
        val builder = MaxSegmentCollection.builder()
        val maxSegmentsConfig = SpUtils.getString(context, MAX_SEGMENTS_CONFIG_KEY)
        if (!maxSegmentsConfig.isNullOrEmpty()) {
            try {
                val jsonObject = JSONObject(maxSegmentsConfig)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key != null) {
                        when (key) {
                            "111", "222", "333", "444", "555" -> {
                                val values = jsonObject.optString(key)
                                val segment: List<Int> = if (values.isEmpty()) listOf(0) else listOf(jsonObject.optString(key).toInt())
                                builder.addSegment(MaxSegment(key.toInt(), segment))
                            }
                        }
                    }
                }
            } catch (e: Exception) { }
        }
        return builder.build()
    }

    /**
     * One flag drives both the wrapper's own logging and AppLovin verbose logging.
     */
    override fun enableLog(context: Context, enable: Boolean) {
        LogUtils.setDebug(enable)
        AppLovinSdk.getInstance(context.applicationContext).settings.setVerboseLogging(enable)
    }

    /**
     * Holds the id last written to AppLovin, so the setUserId call before each load or show writes
     * only when the account id changes.
     */
    private var lastUserId: String? = null

    private fun setUserId(context: Context, userId: String?) {
        // Null or blank ids are ignored, so an earlier identifier stays in place.
        if (!userId.isNullOrBlank() && userId != lastUserId) {
            lastUserId = userId
            LogUtils.e("setUserId = $userId")
            AppLovinSdk.getInstance(context).settings.userIdentifier = userId
        }
    }

    override fun setPrivacyConsent(context: Context, consent: Boolean) {
        LogUtils.d("setPrivacyConsent : $consent")
        AppLovinPrivacySettings.setHasUserConsent(consent, context)
    }

    override fun setDebugMode(context: Context) {}

    override fun setTestDeviceId(testDeviceId: String?) {}

    /**
     * The age flag is not stored. Its only effect is through setDoNotSell, which recombines it
     * with the stored opt-out flags on every call.
     */
    override fun setIsAgeRestrictedUser(context: Context, isAgeRestrictedUser: Boolean) {
        LogUtils.d("setIsAgeRestrictedUser : $isAgeRestrictedUser")
        setDoNotSell(context, isAgeRestrictedUser)
    }

    private fun setDoNotSell(context: Context, isAgeRestrictedUser: Boolean) {
        // Any one true input makes doNotSell true; for example, no opt-out, no do-not-sell and an
        // age-restricted user still give true.
        val doNotSell = OptOutConfig.isOptOut(context) || OptOutConfig.isDoNotSell(context) || isAgeRestrictedUser
        LogUtils.d("setDoNotSell: $doNotSell")
        AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
    }

    override fun getAdLoadedStatus(adUnitId: String?): Int {
        // A null unit id is queried as an empty string.
        var adLoadedStatus = mInterstitialAdManager.getAdLoadedStatus(adUnitId ?: "")
        // fall back to the rewarded ad manager when the interstitial manager reports status 2
        if (adLoadedStatus == 2) {
            adLoadedStatus = mRewardedAdManager.getAdLoadedStatus(adUnitId ?: "")
        }
        return adLoadedStatus
    }

    override fun getAdLoadedStatus(adUnitId: String?, adType: Int): Int {
        // Type 1 asks the interstitial manager and 2 the rewarded manager. Any other type returns
        // 2, the same value that makes the one-argument overload fall back to the rewarded
        // manager.
        return when (adType) {
            1 -> mInterstitialAdManager.getAdLoadedStatus(adUnitId)
            2 -> mRewardedAdManager.getAdLoadedStatus(adUnitId)
            else -> 2
        }
    }

    override fun setBannerAdListener(adListener: OnAdListener?) {
        mBannerAdManager.setBannerAdListener(adListener)
    }

    override fun setOnPaidEventListener(onAdPaidEventListener: OnAdPaidEventListener?) {
        // A null listener is ignored, leaving the listeners already set on the managers unchanged.
        if (onAdPaidEventListener != null) {
            mBannerAdManager.setOnPaidEventListener(onAdPaidEventListener)
            mInterstitialAdManager.setOnPaidEventListener(onAdPaidEventListener)
            mRewardedAdManager.setOnPaidEventListener(onAdPaidEventListener)
        }
    }

    override fun showBannerAd(activity: Activity?, adUnitId: String?, adSize: WellevexAdSize?, adPosition: Int) {
        // A null activity does nothing. The user id is set at once on the caller's thread, while
        // the banner work is posted to the main looper.
        activity?.let {
            setUserId(activity, DeviceInfoManager.sdkAccountId)
            mHandler.post { mBannerAdManager.showBannerAd(activity, adUnitId, adSize, adPosition) }
        }
    }

    override fun showBannerAd(activity: Activity?, adUnitId: String?, adSize: WellevexAdSize?, x: Int, y: Int) {
        activity?.let {
            setUserId(activity, DeviceInfoManager.sdkAccountId)
            mHandler.post { mBannerAdManager.showBannerAd(activity, adUnitId, adSize, x, y) }
        }
    }

    override fun hideBannerAd(adUnitId: String?) {
        // Posted through the same handler, so a hide runs after any show that was posted earlier.
        mHandler.post { mBannerAdManager.hideBannerAd(adUnitId) }
    }

    override fun hideAllBannerAd() {
        mHandler.post { mBannerAdManager.hideAllBannerAd() }
    }

    override fun setInterstitialAdListener(loadListener: OnInterstitialAdListener) {
        mInterstitialAdManager.setInterstitialAdListener(loadListener)
    }

    override fun loadInterstitialAd(context: Context, adUnitIds: MutableList<String>?) {
        // Each load and show refreshes the user id first, so an account id obtained after init
        // still reaches AppLovin.
        setUserId(context, DeviceInfoManager.sdkAccountId)
        mInterstitialAdManager.loadInterstitialAd(context, adUnitIds)
    }

    override fun showInterstitialAd(activity: Activity, adUnitId: String?) {
        setUserId(activity, DeviceInfoManager.sdkAccountId)
        mInterstitialAdManager.showInterstitialAd(activity, adUnitId)
    }

    override fun getLoadedInterstitialAdList(): List<String> {
        return mInterstitialAdManager.loadedInterstitialAdList
    }

    override fun setRewardedAdLoadListener(loadListener: OnRewardedAdLoadListener) {
        mRewardedAdManager.setRewardedAdLoadListener(loadListener)
    }

    override fun setRewardedAdShowListener(showListener: OnRewardedAdShowListener) {
        mRewardedAdManager.setRewardedAdShowListener(showListener)
    }

    override fun loadRewardedAd(context: Context, adUnitIds: MutableList<String>?) {
        setUserId(context, DeviceInfoManager.sdkAccountId)
        mRewardedAdManager.loadRewardedAd(context, adUnitIds)
    }

    override fun showRewardedAd(activity: Activity, adUnitId: String?) {
        setUserId(activity, DeviceInfoManager.sdkAccountId)
        mRewardedAdManager.showRewardedAd(activity, adUnitId)
    }

    override fun getLoadedRewardedAdList(): List<String> {
        return mRewardedAdManager.loadedRewardedAdList
    }

    override fun asyncUpdateUserAdsTags(context: Context) {
        val accountId = DeviceInfoManager.sdkAccountId
        // Without an account id no segment request is sent; otherwise the callback gets this
        // manager and the context to act on the response.
        if (accountId.isBlank()) {
            LogUtils.d("Max platform asyncUpdateUserAdsTags, account is null.")
            return
        }
        LogUtils.d("Max platform asyncUpdateUserAdsTags")
        ApiRequestManager.getAdsSegments(context, accountId, Mediation.MAX.label, AdsTagsRequestCallback(context, this))
    }

    override fun openTestSuite(context: Context) {
        // Opens AppLovin's mediation debugger.
        AppLovinSdk.getInstance(context).showMediationDebugger()
    }

    override fun fetchAd(context: Context, adUnitId: String, callback: OnCallback<Any>?) {
        super.fetchAd(context, adUnitId, callback)
        // Builds its own MaxInterstitialAd on the UI thread, apart from the interstitial manager,
        // and reports through FetchAdListener. The context must be an Activity, or the cast
        // throws.
        ThreadHelper.postUIThread {
            val interstitialAd = MaxInterstitialAd(adUnitId, context as Activity)
            interstitialAd.setListener(FetchAdListener(interstitialAd, callback))
            interstitialAd.loadAd()
        }
    }

}
