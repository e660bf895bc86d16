/*
 * Provides one process-wide facade for ads, consent and logging settings, and forwards banner,
 * interstitial and rewarded calls to a single mediation-specific ads manager. That manager is
 * created by class name when init, initMax or initLevelPlay first gets past its API-level and
 * config checks. Until then, configuration calls are parked in a TempSdkState and handed over when
 * the manager is created, while load, show and hide calls are dropped and queries return null or
 * 2. Consent flows talk to Google's User Messaging Platform on the UI thread through one lazily
 * fetched ConsentInformation, apart from the ads manager. Default-ad listeners and showDefaultAd
 * go to DefaultAdManager, which is also outside the manager.
 */
package com.wellevex.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.wellevex.ad.bean.InitParams;
import com.wellevex.ad.bean.InitResult;
import com.wellevex.ad.bean.WellevexAdSize;
import com.wellevex.ad.bean.Mediation;
import com.wellevex.ad.config.AdConfig;
import com.wellevex.ad.custom.DefaultAdManager;
import com.wellevex.ad.listener.OnAdListener;
import com.wellevex.ad.listener.OnAdPaidEventListener;
import com.wellevex.ad.listener.OnInterstitialAdListener;
import com.wellevex.ad.listener.OnRewardedAdLoadListener;
import com.wellevex.ad.listener.OnRewardedAdShowListener;
import com.wellevex.ad.listener.OnSdkInitCompleteListener;
import com.wellevex.ad.listener.OnShowConsentResultListener;
import com.wellevex.ad.listener.impl.OnAdListenerImpl;
import com.wellevex.ad.listener.impl.OnAdPaidEventListenerImpl;
import com.wellevex.ad.listener.impl.OnDefaultAdPaidEventListenerImpl;
import com.wellevex.ad.listener.impl.OnDefaultInterstitialAdShowListenerImpl;
import com.wellevex.ad.listener.impl.OnDefaultRewardedAdShowListenerImpl;
import com.wellevex.ad.listener.impl.OnInterstitialAdListenerImpl;
import com.wellevex.ad.listener.impl.OnRewardedAdLoadListenerImpl;
import com.wellevex.ad.listener.impl.OnRewardedAdShowListenerImpl;
import com.wellevex.ad.listener.impl.OnSdkInitCompleteListenerImpl;
import com.wellevex.ad.listener.impl.OnShowConsentResultListenerImpl;
import com.wellevex.ad.log.BIDataUtils;
import com.wellevex.ad.log.bi.BILogTrack;
import com.wellevex.ad.platform.protocol.AdsManagerProtocol;
import com.wellevex.ad.platform.protocol.AdsManagerProtocolFactory;
import com.wellevex.ad.platform.protocol.TempSdkState;
import com.wellevex.ad.platform.protocol.UserAdConfigManager;
import com.wellevex.ad.platform.protocol.manager.IBannerAdManager;
import com.wellevex.ad.platform.protocol.manager.IInterstitialAdManager;
import com.wellevex.ad.platform.protocol.manager.IRewardedAdManager;
import com.wellevex.ad.utils.LogUtils;
import com.wellevex.common.utils.ThreadHelper;

import java.util.List;

/**
 * Implements the three ad-manager interfaces by delegation, so each interface method here is a
 * null check on mAdsManager followed by the same call on it; the class keeps no ad state of its
 * own.
 */
public class WellevexAdSdk implements IBannerAdManager, IInterstitialAdManager, IRewardedAdManager {

    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this
     * object, its manager and its consent state.
     */
    private static WellevexAdSdk sInstance;

    /**
     * Stays null until one of the three init methods gets a non-null manager from the factory, and
     * is never replaced after that, which is why later init calls return early; every forwarding
     * method branches on it.
     */
    private AdsManagerProtocol mAdsManager = null;
    /**
     * Holds settings and listeners given while no manager exists; its contents are passed along
     * with the manager when the manager is created, and calls made after that bypass it.
     */
    private final TempSdkState mTempState = new TempSdkState();

    /**
     * Fetched from UMP on first use by requestConsentInfo, getConsentStatus or resetUMP and then
     * reused, so all three act on the same consent state.
     */
    private ConsentInformation consentInformation;
    /**
     * When non-empty, requestConsentInfo adds UMP debug settings that force the EEA geography for
     * this hashed test device; null or empty means a normal request.
     */
    private String mDeviceHashedId = null;

    private WellevexAdSdk() {
        // Runs once per process, because the constructor is only reached from getInstance while
        // the instance is still null.
        BILogTrack.init();
    }

    public static WellevexAdSdk getInstance() {
        // Double-checked creation: the outer check skips the lock once the instance exists, and
        // the inner check stops two threads that both passed the outer check from building two
        // instances.
        if (sInstance == null) {
            synchronized (WellevexAdSdk.class) {
                if (sInstance == null) {
                    sInstance = new WellevexAdSdk();
                }
            }
        }
        return sInstance;
    }

    /**
     * Allow to set debug devices Id.
     * Stored until the ads manager is created if called before init.
     *
     * @param deviceId ads manager device Id, in Admob use testDeviceId
     */
    public void setTestDeviceId(String deviceId) {
        // Before init the id is only remembered; it reaches the manager when one of the init
        // methods creates it.
        if (mAdsManager == null) {
            mTempState.setTestDeviceId(deviceId);
        } else {
            mAdsManager.setTestDeviceId(deviceId);
        }
    }

    /**
     * Allow to set SDK log enable.
     *
     * @param enable true, print logs
     * false, not print logs
     */
    public void enableLog(Context context, boolean enable) {
        // The SDK's own log switch changes at once in both branches; only the manager-side setting
        // is deferred until a manager exists.
        LogUtils.setDebug(enable);
        if (mAdsManager == null) {
            mTempState.setEnableLog(enable);
        } else {
            mAdsManager.enableLog(context, enable);
        }
    }

    /**
     * Allows game to call load ads for next ads after show next ads.
     *
     * @param enable true, load next ads automatically.
     * false, load next ads manually.
     */
    public void setAutoPreLoadNextAd(boolean enable){
        LogUtils.d("Set enablePreLoadAd -> "+enable);
        // Stored on the AdConfig singleton rather than on the manager, so it needs no init check
        // and can be set at any time.
        AdConfig.getInstance().setAutoPreLoadNextAd(enable);
    }

    /**
     * Initialize the UserAdConfigManager file
     * @param context context
     */
    private void initAdConfig(Context context){
        // Called at the start of every init variant, before the API-level check, so the condition
        // and result groups used on the exit paths can be read from it.
        UserAdConfigManager.init(context);
    }

    /**
     * Initialize SDK with the Admob mediation.
     *
     * @param activity    display the Ad
     * @param initParams init parameters
     * @param listener    the listener of sdk initialize result
     */
    public void init(Activity activity, InitParams initParams,
                     OnSdkInitCompleteListener listener) {
        // The start time is taken before config loading, so the elapsed time passed to
        // getInitResultData includes it; for example, a start at 1000 ms and a disabled-mediation
        // exit at 1040 ms gives 40.
        long sdkRequestInitTime = System.currentTimeMillis();
        BILogTrack.log("sdk_requestadinit", BIDataUtils.getInitData(Mediation.ADMOB, initParams));
        // The caller's listener is wrapped with the start time and ADMOB, and the ads manager and
        // the exit paths call the wrapper, not the raw listener.
        OnSdkInitCompleteListener sdkInitCompleteListener = new OnSdkInitCompleteListenerImpl(sdkRequestInitTime, Mediation.ADMOB, listener);

        initAdConfig(activity);
        // The API-level check comes before the already-initialized guard, so on a device below
        // Lollipop every init call reports onExit, including repeated ones.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e("The current version of Android is too low, please upgrade to Android 21 or higher.");
            sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.ADMOB), UserAdConfigManager.getResultGroup(Mediation.ADMOB)));
            BILogTrack.log("sdk_adinit", BIDataUtils.getInitResultData(Mediation.ADMOB, System.currentTimeMillis() - sdkRequestInitTime, false, "api < 21"));
        } else {
            // One manager per process: once any of the three init methods has created one, a later
            // init call returns here without calling its listener, even for a different mediation;
            // for example, init followed by initMax keeps the AdMob manager.
            if (mAdsManager != null) {
                LogUtils.d("Had call init.");
                return;
            }
            // Ad config can switch this mediation off; the listener then gets onExit with the
            // config's condition and result groups, no manager is created, and a later init call
            // may still try.
            if (!UserAdConfigManager.isEnableOpenMediation(Mediation.ADMOB) ){
                LogUtils.e("Ad config disable admob.");
                sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.ADMOB), UserAdConfigManager.getResultGroup(Mediation.ADMOB)));
                BILogTrack.log("sdk_adinit", BIDataUtils.getInitResultData(Mediation.ADMOB, System.currentTimeMillis() - sdkRequestInitTime, false, "disable mediation"));
                // Runs after the listener has already been told to exit; its result is not used
                // here.
                UserAdConfigManager.getAdConfig(activity, 0);
                return;
            }
            // The manager class is named by a string and built by the factory, so this class has
            // no compile-time link to the AdMob adapter; a null result is handled below.
            mAdsManager = AdsManagerProtocolFactory.createAdsManager("com.wellevex.ad.platform.admob.AdmobAdsManager");
            // Must run after creation and before mAdsManager.init so that settings given before
            // init reach the manager first; for example, an earlier setPrivacyConsent(ctx, true)
            // was stored in mTempState and is passed on here. It is called even when the factory
            // returned null.
            mTempState.handleTempSdkState(activity, mAdsManager);
            // Sets the mediation that BI data is tagged with; because it comes before the null
            // check, it runs on both branches below.
            BIDataUtils.setCommonMediation(Mediation.ADMOB);
            if(mAdsManager != null) {
                mAdsManager.init(activity, initParams,sdkInitCompleteListener);
            } else {
                LogUtils.e("init admob, mAdsManager is null");
                // mAdsManager is still null here, so the guard above will not block a later init
                // call.
                sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.ADMOB), UserAdConfigManager.getResultGroup(Mediation.ADMOB)));
            }
        }
    }

    /**
     * Initialize SDK with the MAX mediation.
     *
     * @param activity  display the Ad
     * @param initParams   init parameters
     * @param  listener the listener of sdk initialize result
     */
    public void initMax(Activity activity, InitParams initParams,
                        OnSdkInitCompleteListener listener) {
        // Same sequence as init, with MAX and the MAX adapter class; the order of checks and the
        // reason the temp state is applied between creation and init are the same.
        long sdkRequestInitTime = System.currentTimeMillis();
        BILogTrack.log("sdk_requestadinit", BIDataUtils.getInitData(Mediation.MAX, initParams));
        OnSdkInitCompleteListener sdkInitCompleteListener = new OnSdkInitCompleteListenerImpl(sdkRequestInitTime, Mediation.MAX, listener);

        initAdConfig(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e("The current version of Android is too low, please upgrade to Android 21 or higher.");
            sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.MAX), UserAdConfigManager.getResultGroup(Mediation.MAX)));
            BILogTrack.log("sdk_adinit", BIDataUtils.getInitResultData(Mediation.MAX, System.currentTimeMillis() - sdkRequestInitTime, false, "api < 21"));
        } else {
            // This checks the shared field, so a manager created by init or initLevelPlay also
            // ends this call without notifying the listener.
            if (mAdsManager != null) {
                LogUtils.d("Had call init.");
                return;
            }
            if (!UserAdConfigManager.isEnableOpenMediation(Mediation.MAX)) {
                LogUtils.e("Ad config disable max.");
                sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.MAX), UserAdConfigManager.getResultGroup(Mediation.MAX)));
                BILogTrack.log("sdk_adinit", BIDataUtils.getInitResultData(Mediation.MAX, System.currentTimeMillis() - sdkRequestInitTime,false,"disable mediation"));
                UserAdConfigManager.getAdConfig(activity, 0);
                return;
            }
            // Built by class name through the factory; a null result leaves mAdsManager null and
            // is reported through onExit below.
            mAdsManager = AdsManagerProtocolFactory.createAdsManager("com.wellevex.ad.platform.max.MaxAdsManager");
            mTempState.handleTempSdkState(activity, mAdsManager);
            BIDataUtils.setCommonMediation(Mediation.MAX);
            if (mAdsManager != null) {
                mAdsManager.init(activity, initParams, sdkInitCompleteListener);
            } else {
                LogUtils.e("init max, mAdsManager is null");
                sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.MAX), UserAdConfigManager.getResultGroup(Mediation.MAX)));
            }
        }
    }

    /**
     * Initialize SDK with the LevelPlay mediation.
     *
     * @param activity  display the Ad
     * @param initParams   init parameters
     * @param  listener the listener of sdk initialize result
     */
    public void initLevelPlay(Activity activity, InitParams initParams,
                        OnSdkInitCompleteListener listener) {
        // Same sequence as init, for LEVEL_PLAY: start time, BI request log, wrapped listener,
        // config load, API check, duplicate guard, config switch, then creation, temp state, and
        // init.
        long sdkRequestInitTime = System.currentTimeMillis();
        BILogTrack.log("sdk_requestadinit", BIDataUtils.getInitData(Mediation.LEVEL_PLAY, initParams));
        OnSdkInitCompleteListener sdkInitCompleteListener = new OnSdkInitCompleteListenerImpl(sdkRequestInitTime, Mediation.LEVEL_PLAY, listener);

        initAdConfig(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e("The current version of Android is too low, please upgrade to Android 21 or higher.");
            sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.LEVEL_PLAY), UserAdConfigManager.getResultGroup(Mediation.LEVEL_PLAY)));
            BILogTrack.log("sdk_adinit", BIDataUtils.getInitResultData(Mediation.LEVEL_PLAY, System.currentTimeMillis() - sdkRequestInitTime, false, "api < 21"));
        } else {
            if (mAdsManager != null) {
                LogUtils.d("Had call init.");
                return;
            }
            if (!UserAdConfigManager.isEnableOpenMediation(Mediation.LEVEL_PLAY) ){
                LogUtils.e("Ad config disable ulp.");
                sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.LEVEL_PLAY), UserAdConfigManager.getResultGroup(Mediation.LEVEL_PLAY)));
                BILogTrack.log("sdk_adinit", BIDataUtils.getInitResultData(Mediation.LEVEL_PLAY, System.currentTimeMillis() - sdkRequestInitTime, false, "disable mediation"));
                UserAdConfigManager.getAdConfig(activity, 0);
                return;
            }
            // Built by class name; mTempState is applied right after this so that settings given
            // earlier reach the LevelPlay manager before its init.
            mAdsManager = AdsManagerProtocolFactory.createAdsManager("com.wellevex.ad.platform.levelplay.LevelPlayAdsManager");
            mTempState.handleTempSdkState(activity, mAdsManager);
            BIDataUtils.setCommonMediation(Mediation.LEVEL_PLAY);
            if (mAdsManager != null) {
                mAdsManager.init(activity, initParams, sdkInitCompleteListener);
            } else {
                LogUtils.e("init max, mAdsManager is null");
                sdkInitCompleteListener.onExit(new InitResult(UserAdConfigManager.getConditionGroup(Mediation.LEVEL_PLAY), UserAdConfigManager.getResultGroup(Mediation.LEVEL_PLAY)));
            }
        }
    }

    /**
     * Set the user accept the privacy policy or not.
     *
     * @param context context
     * @param consent  the user's privacy policy result
     *                 true - user accept the policy
     *                 false - user not accept the policy
     */
    public void setPrivacyConsent(Context context, boolean consent) {
        // Stored before init and applied when the manager is created; after that the manager
        // receives it directly, with the context.
        if (mAdsManager == null) {
            mTempState.setPrivacyConsent(consent);
        } else {
            mAdsManager.setPrivacyConsent(context, consent);
        }
    }

    /**
     * Mark the user as age restricted for the mediation SDK.
     *
     * @param context context
     * @param isUnderAge true, user is age restricted
     *                   false, user is not age restricted
     */
    public void setIsAgeRestrictedUser(Context context,boolean isUnderAge) {
        // Separate from the isUnderAge flag that requestConsentInfo passes to UMP; nothing here
        // links the two, so each must be set on its own.
        if (mAdsManager == null) {
            mTempState.setUnderAge(isUnderAge);
        } else {
            mAdsManager.setIsAgeRestrictedUser(context, isUnderAge);
        }
    }

    /**
     * Allow to listen the ads revenue.
     * You can get ad revenue from {@link OnAdPaidEventListener}
     *
     * @param listener the listener of ads revenue
     */
    @Override
    public void setOnPaidEventListener(OnAdPaidEventListener listener) {
        // The caller's listener is always wrapped in OnAdPaidEventListenerImpl before it is stored
        // or handed on, so neither TempSdkState nor the manager sees the raw listener.
        if (mAdsManager == null) {
            mTempState.setOnPaidEventListener(new OnAdPaidEventListenerImpl(listener));
        } else {
            mAdsManager.setOnPaidEventListener(new OnAdPaidEventListenerImpl(listener));
        }
    }

    @Override
    public void setBannerAdListener(OnAdListener l) {
        // Wrapped in OnAdListenerImpl in both branches; before init the wrapper waits in
        // mTempState until a manager is created.
        if (mAdsManager == null) {
            mTempState.setBannerAdListener(new OnAdListenerImpl(l));
        } else {
            mAdsManager.setBannerAdListener(new OnAdListenerImpl(l));
        }
    }

    @Override
    public void showBannerAd(Activity activity, String placementName, WellevexAdSize adWidthAndHeight, int position) {
        // Unlike the listener setters, show calls are not deferred: before init this does nothing
        // and gives the caller no signal.
        if (mAdsManager != null) {
            mAdsManager.showBannerAd(activity, placementName, adWidthAndHeight, position);
        }
    }

    @Override
    public void showBannerAd(Activity activity, String placementName, WellevexAdSize adWidthAndHeight, int align, int offset) {
        // Same as the other overload but placed by an alignment plus an offset; it is also a no-op
        // before init.
        if (mAdsManager != null) {
            mAdsManager.showBannerAd(activity, placementName, adWidthAndHeight, align, offset);
        }
    }

    @Override
    public void hideBannerAd(String placementName) {
        // No-op before init; nothing is recorded for later.
        if (mAdsManager != null) {
            mAdsManager.hideBannerAd(placementName);
        }
    }

    @Override
    public void hideAllBannerAd() {
        // No-op before init, like the other banner calls.
        if (mAdsManager != null) {
            mAdsManager.hideAllBannerAd();
        }
    }

    @Override
    public void setInterstitialAdListener(OnInterstitialAdListener listener) {
        if (mAdsManager == null) {
            // Wrapped in OnInterstitialAdListenerImpl in both branches so the manager always
            // receives the wrapper.
            mTempState.setInterstitialAdListener(new OnInterstitialAdListenerImpl(listener));
        } else {
            mAdsManager.setInterstitialAdListener(new OnInterstitialAdListenerImpl(listener));
        }
    }

    @Override
    public void loadInterstitialAd(Context context,List<String> placementNameList) {
        // Loading is not queued before init; the placement list is passed through as given, with
        // no null or empty check here.
        if (mAdsManager != null) {
            mAdsManager.loadInterstitialAd(context, placementNameList);
        }
    }

    @Override
    public void showInterstitialAd(Activity activity, String placementName) {
        if (mAdsManager != null) {
            mAdsManager.showInterstitialAd(activity, placementName);
        }
    }

    @Override
    public List<String> getLoadedInterstitialAdList() {
        // Returns null, not an empty list, before init, so callers must check for null.
        if (mAdsManager != null) {
            return mAdsManager.getLoadedInterstitialAdList();
        }
        return null;
    }

    @Override
    public void setRewardedAdLoadListener(OnRewardedAdLoadListener listener) {
        if (mAdsManager == null) {
            // Load and show listeners for rewarded ads are set separately, and each is wrapped
            // before it is stored or forwarded.
            mTempState.setRewardedAdLoadListener(new OnRewardedAdLoadListenerImpl(listener));
        } else {
            mAdsManager.setRewardedAdLoadListener(new OnRewardedAdLoadListenerImpl(listener));
        }
    }

    @Override
    public void setRewardedAdShowListener(OnRewardedAdShowListener listener) {
        if (mAdsManager == null) {
            // Wrapped in OnRewardedAdShowListenerImpl; before init it waits in mTempState with the
            // other listeners.
            mTempState.setRewardedAdShowListener(new OnRewardedAdShowListenerImpl(listener));
        } else {
            mAdsManager.setRewardedAdShowListener(new OnRewardedAdShowListenerImpl(listener));
        }
    }

    @Override
    public void loadRewardedAd(Context context, List<String> placementNameList) {
        // Like the interstitial load, this is dropped before init rather than queued.
        if (mAdsManager != null) {
            mAdsManager.loadRewardedAd(context, placementNameList);
        }
    }

    @Override
    public void showRewardedAd(Activity activity, String placementName) {
        // No-op before init; callers can use getAdLoadedStatus to check readiness first.
        if (mAdsManager != null) {
            mAdsManager.showRewardedAd(activity, placementName);
        }
    }

    @Override
    public List<String> getLoadedRewardedAdList() {
        // Returns null before init, the same contract as getLoadedInterstitialAdList.
        if (mAdsManager != null) {
            return mAdsManager.getLoadedRewardedAdList();
        }
        return null;
    }

    /**
     * Interstitial Ad and Rewarded Ad is not distinguished, so this method is not recommended.
     * It is recommended to use {@link #getAdLoadedStatus(String, int)} instead.
     */
    @Override
    @Deprecated
    public int getAdLoadedStatus(String placementName) {
        // Without a manager the status is 2, the same value the two-argument overload returns.
        if( mAdsManager != null ){
            return mAdsManager.getAdLoadedStatus(placementName);
        }
        return 2;
    }

    /**
     * Get the ad status, in order to determine whether the ad can be shown
     *
     * @param placementName The name of the placement you are using
     * @param adType the type of the ad
     * @return ads loaded status, 2 if the SDK is not initialized.
     */
    public int getAdLoadedStatus(String placementName, int adType){
        if( mAdsManager != null ){
            return mAdsManager.getAdLoadedStatus(placementName, adType);
        }
        return 2;
    }

    /**
     * Get the AdConfig for more configure to games and publishers.
     *
     * @return the instance of AdConfig.
     */
    public AdConfig getAdConfig() {
        // Served from the AdConfig singleton, so it works before init and without a manager.
        return AdConfig.getInstance();
    }

    /**
     * Set EnableAppsFlyerLog
     *
     * @param context the Application of Context
     * @param enable enable appsFlyer log event.
     */
    public void setEnableAppsFlyerLog(Context context, boolean enable) {
        LogUtils.d("setEnableAppsFlyerLog: " + enable);
        // This and the three setters below go straight to AdConfig with the context and do not
        // depend on the manager, so they can be called at any time.
        AdConfig.getInstance().setEnableAppsFlyerLog(context, enable);
    }

    /**
     * Set EnableFacebookLog
     *
     * @param context the Application of Context
     * @param enable enable facebook log event.
     */
    public void setEnableFacebookLog(Context context, boolean enable) {
        LogUtils.d("setEnableFacebookLog: " + enable);
        AdConfig.getInstance().setEnableFacebookLogEvent(context, enable);
    }

    /**
     * Set EnableFirebaseLog
     *
     * @param context the Application of Context
     * @param enable enable firebase log event.
     */
    public void setEnableFirebaseLog(Context context, boolean enable) {
        LogUtils.d("setEnableFirebaseLog: " + enable);
        AdConfig.getInstance().setEnableFirebaseLogEvent(context, enable);
    }

    /**
     * Set EnableAdImpressionLog
     *
     * @param context the Application of Context
     * @param enable enable ad impression log event.
     */
    public void setEnableAdImpressionLog(Context context, boolean enable) {
        LogUtils.d("setEnableAdImpression: " + enable);
        AdConfig.getInstance().setEnableAdImpressionLogEvent(context, enable);
    }

    /**
     * Runs the UMP consent update and, when needed, the consent form, and reports one result to
     * the listener: success is (true, 0, "success"), and failures carry the UMP error code and
     * message. Call setUmpDebugMode first if debug geography is wanted, because the hashed id is
     * read when the UI-thread task runs.
     */
    public void requestConsentInfo(Activity activity, boolean isUnderAge, OnShowConsentResultListener listener) {

        // The listener is wrapped once, and every outcome below reports through this wrapper.
        OnShowConsentResultListener resultListener = new OnShowConsentResultListenerImpl(listener);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e("The current version of Android is too low, please upgrade to Android 21 or higher.");
            // Reported synchronously on the calling thread, unlike the other outcomes, which
            // arrive later from UMP callbacks.
            resultListener.onCompleted(false, 3, "Publisher misconfiguration: Android SDK version is not supported");
        } else {
            // The UMP requests are made from the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConsentRequestParameters params;
                    // Debug settings are added only for a non-empty hashed id; in both branches
                    // the under-age tag comes from this call's isUnderAge argument.
                    if (mDeviceHashedId != null && !mDeviceHashedId.isEmpty()) {
                        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                                .addTestDeviceHashedId(mDeviceHashedId)
                                .build();
                        params = new ConsentRequestParameters
                                .Builder()
                                .setConsentDebugSettings(debugSettings)
                                .setTagForUnderAgeOfConsent(isUnderAge)
                                .build();
                    } else {
                        params = new ConsentRequestParameters
                                .Builder()
                                .setTagForUnderAgeOfConsent(isUnderAge)
                                .build();
                    }

                    // Lazily fetched and kept, so getConsentStatus and resetUMP later work on the
                    // same object.
                    if (consentInformation == null) {
                        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
                    }

                    // Requesting an update to consent information should be called on every app launch.
                    consentInformation.requestConsentInfoUpdate(
                            activity,
                            params,
                            () -> {
                                // This tests the privacy-options requirement status, not the
                                // consent status: when it is REQUIRED,
                                // loadAndShowConsentFormIfRequired is asked to show the form, and
                                // otherwise success is reported without a form.
                                if (consentInformation.getPrivacyOptionsRequirementStatus() ==
                                        ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                            activity,
                                            loadAndShowError -> {
                                                // Consent gathering failed.
                                                if (loadAndShowError != null) {
                                                    LogUtils.e(
                                                            String.format(
                                                                    "%s: %s",
                                                                    loadAndShowError.getErrorCode(),
                                                                    loadAndShowError.getMessage()));
                                                    // A form error fails the whole request even though
                                                    // the info update itself succeeded.
                                                    resultListener.onCompleted(false, loadAndShowError.getErrorCode(), loadAndShowError.getMessage());
                                                } else {
                                                    resultListener.onCompleted(true, 0, "success");
                                                }
                                            });
                                } else {
                                    resultListener.onCompleted(true, 0, "success");
                                }
                            },
                            requestConsentError -> {
                                // Consent gathering failed.
                                LogUtils.e(String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                                // A failed info update never reaches the form step, so the
                                // listener gets exactly this one failure.
                                resultListener.onCompleted(false, requestConsentError.getErrorCode(), requestConsentError.getMessage());
                            });
                }
            });
        }
    }

    /**
     * Shows the UMP privacy options form so a user can revisit consent; it does not refresh
     * consent information itself and relies on what earlier requests gathered.
     */
    public void representConsentForm(Activity activity, OnShowConsentResultListener listener) {
        OnShowConsentResultListener resultListener = new OnShowConsentResultListenerImpl(listener);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e("The current version of Android is too low, please upgrade to Android 21 or higher.");
            // Uses the same code 3 and message as requestConsentInfo, so callers can handle both
            // in one way.
            resultListener.onCompleted(false, 3, "Publisher misconfiguration: Android SDK version is not supported");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback gets a null error on success, which maps to (true, 0,
                    // "success").
                    UserMessagingPlatform.showPrivacyOptionsForm(
                            activity,
                            formError -> {
                                if (formError != null) {
                                    LogUtils.e(String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                    resultListener.onCompleted(false, formError.getErrorCode(), formError.getMessage());
                                } else {
                                    resultListener.onCompleted(true, 0, "success");
                                }
                            }
                    );
                }
            });
        }
    }

    /**
     * @return 0 unknown, 1 not required, 2 required, -1 otherwise
     */
    public int getConsentStatus(Activity activity){
        // On old devices this returns 0, the same value as UNKNOWN, so callers cannot tell the two
        // apart.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e("The current version of Android is too low, please upgrade to Android 21 or higher.");
            return 0;
        } else {
            // Shares the cached ConsentInformation with requestConsentInfo, so it sees the status
            // that request stored.
            if (consentInformation == null) {
                consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            }
            // Reads the stored requirement status without a new request; for example, after
            // requestConsentInfo saw REQUIRED this returns 2.
            switch (consentInformation.getPrivacyOptionsRequirementStatus()) {
                case UNKNOWN:
                    return 0;
                case NOT_REQUIRED:
                    return 1;
                case REQUIRED:
                    return 2;
            }
            // Reached only for an enum value not listed above.
            return -1;
        }
    }

    /**
     * Clears stored UMP consent on the shared ConsentInformation, so the next requestConsentInfo
     * starts from a reset state; below API 21 it only logs.
     */
    public void resetUMP(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e("The current version of Android is too low, please upgrade to Android 21 or higher.");
        } else {
            if (consentInformation == null) {
                consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            }
            consentInformation.reset();
        }
    }

    public void setUmpDebugMode(String deviceHashedId) {
        // Read only when requestConsentInfo's UI-thread task runs; null or an empty string turns
        // the debug settings off.
        mDeviceHashedId = deviceHashedId;
    }

    public void asyncUpdateUserAdsTags(Context context) {
        // Before init the request is recorded as a flag so it can be issued once a manager exists;
        // repeated calls before init collapse into that single flag.
        if (mAdsManager != null) {
            mAdsManager.asyncUpdateUserAdsTags(context);
        } else {
            mTempState.setCallAsyncUpdateUserAdsTags(true);
        }
    }

    public void setDebugMode(Context context) {
        // Deferred the same way as the tag update: before init only a flag is set in mTempState.
        if (mAdsManager != null) {
            mAdsManager.setDebugMode(context);
        } else {
            mTempState.setDebugMode(true);
        }
    }

    public void openTestSuite(Context context) {
        // Not deferred: before init the call is ignored. With a manager, the call is posted to the
        // UI thread through ThreadHelper.
        if (mAdsManager != null) {
            ThreadHelper.postUIThread(new Runnable() {
                @Override
                public void run() {
                    mAdsManager.openTestSuite(context);
                }
            });
        }
    }

    /**
     * Allow to set EnableMultiAdLoad.
     *
     * @param enable
     *      true : will loading all ads when requestAds.
     *      false : will not loading all ads when requestAds.
     */
    public void setEnableMultiAdLoad(boolean enable){
        LogUtils.d("setEnableMultiAdLoad: " + enable);
        // Stored on AdConfig, like the other global switches, so it needs no manager.
        AdConfig.getInstance().setEnableMultiAdLoad(enable);
    }

    /**
     * Matching is exact and case-sensitive, so "max" returns an empty string, and a null name
     * throws NullPointerException from the string switch; the config comes from
     * UserAdConfigManager and does not need init.
     */
    public String getStartUpConfig(String mediationName){
        LogUtils.d("getStartUpConfig: " + mediationName);
        switch (mediationName){
            case "Max":
                return UserAdConfigManager.getStartUpConfig(Mediation.MAX);
            case "Admob":
                return UserAdConfigManager.getStartUpConfig(Mediation.ADMOB);
            case "LevelPlay":
                return UserAdConfigManager.getStartUpConfig(Mediation.LEVEL_PLAY);
        }
        return "";
    }

    public void setDefaultInterstitialAdListener(OnInterstitialAdListener listener){
        // Default listeners are static on DefaultAdManager and unrelated to mAdsManager, so they
        // can be set before init or without it; each is wrapped first.
        DefaultAdManager.setInterstitialAdShowListener(new OnDefaultInterstitialAdShowListenerImpl(listener));
    }

    public void setDefaultRewardedAdShowListener(OnRewardedAdShowListener listener){
        // Goes to DefaultAdManager's rewarded show slot, wrapped in
        // OnDefaultRewardedAdShowListenerImpl.
        DefaultAdManager.setRewardAdShowListener(new OnDefaultRewardedAdShowListenerImpl(listener));
    }

    public void setDefaultAdPaidListener(OnAdPaidEventListener listener){
        // Goes to DefaultAdManager, apart from the paid listener given to the mediation manager
        // through setOnPaidEventListener.
        DefaultAdManager.setOnAdPaidEventListener(new OnDefaultAdPaidEventListenerImpl(listener));
    }

    /**
     * Only ad types 1 and 2 reach DefaultAdManager; any other value is logged and dropped, nothing
     * is shown below API 21, and there is no check that init has run.
     */
    public void showDefaultAd(Activity activity, int AdType){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e("The current version of Android is too low, please upgrade to Android 21 or higher.");
        }
        else {
            if (AdType == 1 || AdType == 2) {
                DefaultAdManager.showDefaultAd(activity, AdType);
            } else {
                LogUtils.d("showDefaultAd fail, adType is not support." + "AdType = " + AdType);
            }
        }
    }

}
