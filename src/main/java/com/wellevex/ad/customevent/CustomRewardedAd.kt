/*
 * Acts as a mediation adapter that loads and shows a Google Mobile Ads rewarded ad. initialize
 * succeeds only for an Activity context with at least one rewarded configuration. loadRewardedAd
 * reads the ad unit under the "parameter" server key. It either reports an ad it already holds as
 * a success at once, or posts RewardedAd.load to the UI thread. The shared adLoadCallback stores
 * the result and passes this adapter to onSuccess, keeping the returned
 * MediationRewardedAdCallback. showAd attaches callbacks that forward open, start, failure, close
 * and reward events to it. Close and show failure drop the held ad so the next load fetches a new
 * one.
 */
package com.wellevex.ad.customevent

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.VersionInfo
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper

// 自定义激励广告
class CustomRewardedAd : Adapter(), MediationRewardedAd {
    /**
     * Overwritten by initialize, loadRewardedAd and showAd; the load uses whichever context was
     * stored last.
     */
    private var mContext: Context? = null
    private var mRewardedAd: RewardedAd? = null
    private lateinit var adConfiguration: MediationRewardedAdConfiguration
    /**
     * Holds the callback of the most recent load; adLoadCallback reports to it, so a pending
     * result goes to the latest caller.
     */
    private var mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>? = null
    /**
     * Null until a load reports success; show events are forwarded only once it is set.
     */
    private var mediationRewardedAdCallback: MediationRewardedAdCallback? = null
    /**
     * Set before a load is posted and cleared by either result; onAdLoaded reports success only
     * while it is true.
     */
    private var isLoading = false

    // 初始化SDK
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: MutableList<MediationConfiguration>
    ) {
        if (context !is Activity) {
            initializationCompleteCallback.onInitializationFailed("CustomRewardedAd SDK requires an Activity context to initialize")
            return
        }
        // Only whether any rewarded configuration exists matters below; a missing key still adds a
        // null entry and counts.
        val parameterList: MutableList<String?> = mutableListOf()
        for (con in mediationConfigurations) {
            if (con.format == AdFormat.REWARDED) {
                parameterList.add(con.serverParameters.getString(AD_UNIT_KEY))
            }
        }
        // Example: configurations that are all BANNER leave the list empty, so initialization
        // fails.
        if (parameterList.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed("CustomRewardedAd SDK requires an Activity context to initialize")
            return
        }
        // 开始初始化
        mContext = context
        LogUtils.d("CustomRewardedAd init success")
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        LogUtils.d("CustomRewardedAd, loadRewardedAd")
        mediationAdLoadCallback = callback
        this.adConfiguration = adConfiguration

        val adUnit = adConfiguration.serverParameters.getString(AD_UNIT_KEY)

        // A null or blank unit fails with code -1 through the callback just stored, before the
        // context is replaced.
        if (adUnit.isNullOrBlank()) {
            mediationAdLoadCallback?.onFailure(
                AdError(
                    -1,
                    "adUnit is null",
                    ""
                )
            )
            return
        }

        mContext = adConfiguration.context
        // An ad already held is reused. No load starts, and this call reports success with the held
        // ad.
        if (mRewardedAd == null) {
            LogUtils.d("CustomRewardedAd, loadAd rewarded is null and load a new Rewarded. $adUnit")
            isLoading = true
            // The load runs on the UI thread, and its result arrives later through adLoadCallback.
            ThreadHelper.postUIThread {
                RewardedAd.load(mContext!!, adUnit, AdRequest.Builder().build(), adLoadCallback)
            }
        } else {
            LogUtils.d("CustomRewardedAd, loadAd rewarded is not null.")
            mediationRewardedAdCallback = mediationAdLoadCallback?.onSuccess(this)
        }
    }

    /**
     * One callback object serves every load, so results update the shared fields of this adapter.
     */
    private val adLoadCallback = object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            LogUtils.d("CustomRewardedAd onAdFailedToLoad: ${loadAdError.message}")
            mRewardedAd = null
            mediationAdLoadCallback?.onFailure(loadAdError)
            // The flag is cleared only after the failure is reported.
            isLoading = false
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            mRewardedAd = rewardedAd
            LogUtils.i("CustomRewardedAd onAdLoaded")
            // If isLoading is already false, the ad is stored without a report; a later
            // loadRewardedAd then reports it through the reuse branch.
            if (isLoading) {
                LogUtils.d("CustomRewardedAd rewardedAd is loaded.")
                mediationRewardedAdCallback =
                    mediationAdLoadCallback?.onSuccess(this@CustomRewardedAd) as MediationRewardedAdCallback
            }
            isLoading = false
        }
    }

    override fun showAd(context: Context) {
        mContext = context
        // With no held ad, showing only logs and returns; no failure callback is sent.
        if (mRewardedAd == null) {
            LogUtils.d("RewardedAd is null.")
            return
        } else if (mRewardedAd != null) {
            mRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    mediationRewardedAdCallback?.let {
                        // onAdOpened is sent before onVideoStart.
                        mediationRewardedAdCallback!!.onAdOpened()
                        mediationRewardedAdCallback!!.onVideoStart()
                    }
                    LogUtils.d("CustomRewardedAd, onAdShowedFullScreenContent")
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtils.e("CustomRewardedAd, onAdFailedToShowFullScreenContent")
                    mediationRewardedAdCallback?.onAdFailedToShow(adError)
                    // Dropping the ad after a failed show makes the next load request a new one.
                    mRewardedAd = null
                }

                override fun onAdDismissedFullScreenContent() {
                    // Cleared on dismissal so each rewarded ad is shown at most once.
                    mRewardedAd = null
                    mediationRewardedAdCallback?.onAdClosed()
                    LogUtils.d("CustomRewardedAd, onAdDismissedFullScreenContent")
                }
            }
        }

        (context as Activity).let {
            mRewardedAd?.show(it, object : OnUserEarnedRewardListener {
                override fun onUserEarnedReward(rewardItem: RewardItem) {
                    LogUtils.d("CustomRewardedAd, The user earned the reward.")
                    // onVideoComplete precedes onUserEarnedReward; both reach mediation only after
                    // a successful load set the callback.
                    mediationRewardedAdCallback?.onVideoComplete()
                    mediationRewardedAdCallback?.onUserEarnedReward(rewardItem)
                }
            })
        }
    }

    /**
     * Both version methods return constant triples, 1.2.0 here and 20.0.0 below.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        return VersionInfo(1, 2, 0)
    }

    override fun getVersionInfo(): VersionInfo {
        return VersionInfo(20, 0, 0)
    }

    companion object {
        /**
         * The server-parameter key read by both initialize and loadRewardedAd.
         */
        private const val AD_UNIT_KEY = "parameter"
        private const val TAG = "CustomRewardedAd"
    }
}
