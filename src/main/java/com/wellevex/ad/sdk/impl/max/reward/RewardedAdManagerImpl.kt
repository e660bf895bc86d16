/*
 * Wraps AppLovin MAX rewarded ads behind IRewardedAdManager, keeping per-unit state in concurrent
 * maps so a unit is not loaded again while a load is in flight or an ad is already cached. A load
 * runs load, then loadAd, then MAX loadAd on the UI thread. MAX results come back through
 * maxRewardedAdListener, which fills loadedAdMap, clears the loading flag, may start an expiry
 * timer and forwards events to the app's listeners. showRewardedAd consumes the cached entry and
 * stops the expiry timer, while load and display failures schedule retries through a per-unit
 * ScheduledRunnable. handleGameActivityOnResume and onAdHidden share currentAdData and
 * closeEventScheduledFutureMap to decide whether the dismiss callback comes from MAX or from a
 * fallback timer.
 */
package com.wellevex.ad.sdk.impl.max.reward

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.WellevexRewardItem
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.sdk.manager.IRewardedAdManager
import com.wellevex.ad.utils.BeanUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import com.wellevex.common.utils.ScheduledRunnable
import com.wellevex.common.utils.TimerManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class RewardedAdManagerImpl : IRewardedAdManager {

    private val tag = "RewardedAdManager"
    private var onAdLoadListener: OnRewardedAdLoadListener? = null
    private var onAdShowListener: OnRewardedAdShowListener? = null
    private var onAdPaidEventListener: OnAdPaidEventListener? = null
    /**
     * Set on the UI thread just before showAd and cleared by onAdDisplayed; if onAdHidden arrives
     * while it is still true, the dismiss is forwarded regardless of the resume bookkeeping.
     */
    private var callShowAd = false


    // Rewarded ads 注意保存当前正加载的广告，和已加载完成的广告，防止一个广告位补发多次广告
    private val loadedAdMap = ConcurrentHashMap<String, MaxAd?>()
    /**
     * True from the moment loadAd hands a unit to MAX until onAdLoaded or onAdLoadFailed resets
     * it; loadAd and showRewardedAd both refuse to act on a unit while it is true.
     */
    private val loadingAdMap = ConcurrentHashMap<String, Boolean>()
    /**
     * Expiry timers per unit, started in onAdLoaded and stopped when the ad is shown; each timer
     * removes itself after it runs.
     */
    private val scheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()

    //回到前台时若广告仍在显示,缓存补发close回调的定时任务,2s后没有收到hidden回调,则补发close回调给应用层
    //收到onAdHidden回调时会取消定时任务
    private val closeEventScheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /**
     * 自动加载广告的定时任务
     */
    private val scheduledAutoAdReloadMap = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /**
     * Retry runnables per unit, reused across consecutive failures and dropped on a successful
     * load, so a new runnable is built only after a success.
     */
    private val scheduledRunnableReloadMap = ConcurrentHashMap<String, ScheduledRunnable>()

    /**
     * Holds the last context passed to load, which the expiry timer, the retry runnable and the
     * auto-preload path reuse because MAX callbacks carry no context.
     */
    @SuppressLint("StaticFieldLeak")
    private var context: Context? = null

    /**
     * Set when an ad is displayed and cleared on a forwarded hide or on resume; a null value in
     * onAdHidden means the resume path has already taken over the close handling.
     */
    private var currentAdData: AdData? = null


    private val maxRewardedAdListener = object : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd?) {
            // A null ad gives an empty key, so the map updates below still run under the key "".
            val adUnitId = ad?.adUnitId ?: ""
            if (adUnitId.isNotBlank()) {
                // A successful load ends any pending retry chain, so the retry future is cancelled
                // and its runnable dropped.
                if (scheduledAutoAdReloadMap.containsKey(adUnitId)) {
                    LogUtils.d("$tag, adLoad success, remove the autoReload future [$adUnitId]")
                    val scheduledFuture = scheduledAutoAdReloadMap.remove(adUnitId)
                    if (scheduledFuture != null && !scheduledFuture.isDone) {
                        scheduledFuture.cancel(true)
                    }
                }

                if (scheduledRunnableReloadMap.containsKey(adUnitId)) {
                    LogUtils.d("$tag, adLoad success, remove the scheduledRunnable [$adUnitId]")
                    scheduledRunnableReloadMap.remove(adUnitId)
                }
            }
            loadedAdMap[adUnitId] = ad
            loadingAdMap[adUnitId] = false
            onAdLoadListener?.onRewardedAdLoaded(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                )
            )

            // When expiry is enabled, the cached ad is discarded after the configured time and the
            // unit is loaded again. Removing the loadedAdMap entry first is required, since loadAd
            // ignores units that are already cached.
            if (AdConfig.getInstance().isEnableAdExpiredScheduled) {

                LogUtils.d(
                    "RewardedAd, Start the scheduled, expiredTime = ${AdConfig.getInstance().expiredTime}, " +
                            "timeUnit = ${AdConfig.getInstance().expiredTimeUnit}"
                )

                val scheduledFuture = ThreadHelper.schedule(
                    AdConfig.getInstance().expiredTime,
                    AdConfig.getInstance().expiredTimeUnit
                ) {
                    LogUtils.e("The RewardedAd is expired. adUnitId = $adUnitId, auto to reload the ad.")

                    loadedAdMap.remove(adUnitId)
                    loadAd(context!!, adUnitId)

                    scheduledFutureMap.remove(adUnitId)
                }

                if (scheduledFuture != null) {
                    // put returns the previous timer for this unit, which is cancelled so only the
                    // newest expiry timer remains.
                    scheduledFutureMap.put(adUnitId, scheduledFuture)?.cancel(true)
                }
            }
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            val adData = BeanUtils.getAdData(
                ad?.adUnitId,
                ad?.networkName,
                ad?.waterfall,
                ad?.creativeId
            )
            onAdShowListener?.onAdShowedFullScreenContent(adData)

            // Remembered so handleGameActivityOnResume can tell that a full-screen ad is still up.
            currentAdData = adData
            callShowAd = false
        }

        override fun onAdHidden(ad: MaxAd?) {
            val adUnitId = ad?.adUnitId
            var callbackDismiss = true
            // Example: resume starts the 2000 ms timer and MAX reports hidden after 500 ms; the
            // future is found undone, so it is cancelled and this event sends the dismiss. If MAX
            // reports after 3 s instead, the timer has already removed itself, remove returns
            // null, and the event is dropped.
            if (currentAdData == null) {
                val future = closeEventScheduledFutureMap.remove(adUnitId)
                // A started future has already removed itself and sends the dismiss, so this event
                // is dropped to avoid a second close callback for the same show.
                if (future == null || future.isDone) {
                    callbackDismiss = false
                } else {
                    LogUtils.e("有定时任务，且定时任务还没执行，取消定时任务，使用正常回调")
                    future.cancel(true)
                    callbackDismiss = true
                }
            } else {
                callbackDismiss = true
            }

            if (callShowAd) {
                LogUtils.e("onAdDisplay没有被调用")
                callbackDismiss = true
            }

            if (!callbackDismiss) {
                LogUtils.e("Max sdk had callback the onAdHidden event, dismiss the max event.")
                return
            }
            currentAdData = null

            LogUtils.d("正常回到onAdHidden事件")

            onAdShowListener?.onAdDismissedFullScreenContent(
                BeanUtils.getAdData(
                    ad?.adUnitId ?: "",
                    ad?.networkName ?: "",
                    ad?.waterfall,
                    ad?.creativeId
                )
            )

            LogUtils.d("The RewardedAd has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
            // Auto-preload resets the loading flag so the guard in loadAd cannot block the reload.
            // The cached entry was already removed by showRewardedAd, so loadAd proceeds.
            if (AdConfig.getInstance().isAutoPreLoadNextAd && context != null &&
                adUnitId != null
            ) {
                LogUtils.d("Auto to load next RewardedAd.")
                loadingAdMap[adUnitId] = false
                loadAd(context!!, adUnitId)
            }
        }

        override fun onAdClicked(ad: MaxAd?) {
            onAdShowListener?.onAdClick(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                )
            )
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            // The flag is cleared before the retry is scheduled; otherwise the retried loadAd
            // would see the unit as still loading and skip it.
            loadingAdMap[adUnitId?: ""] = false
            onAdLoadListener?.onRewardedAdFailedToLoaded(
                AdData(adUnitId, ""),
                BeanUtils.getWellevexAdError(error?.code ?: -1, error?.message ?: "", error?.waterfall)
            )

            // Retry loading with an increasing delay.
            scheduledLoadAd(adUnitId)
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            onAdShowListener?.onAdFailedToShowFullScreenContent(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                ),
                BeanUtils.getWellevexAdError(error?.code ?: -1, error?.message ?: "", error?.waterfall)
            )

            // showRewardedAd removed the cached entry before showing, so the unit has nothing
            // ready and a reload is scheduled.
            scheduledLoadAd(ad?.adUnitId)
        }

        override fun onRewardedVideoStarted(ad: MaxAd?) {
            onAdShowListener?.onRewardedVideoStarted(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                )
            )
        }

        override fun onRewardedVideoCompleted(ad: MaxAd?) {
            onAdShowListener?.onRewardedVideoCompleted(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                )
            )
        }

        override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
            LogUtils.d("onUserRewarded = $reward label = ${reward?.label} amount = ${reward?.amount}")

            // A missing reward label or amount is passed on as an empty string and 0.
            onAdShowListener?.onUserEarnedReward(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                ),
                WellevexRewardItem(
                    reward?.label ?: "",
                    reward?.amount ?: 0
                )
            )
        }
    }

    //Rewarded Ads 广告收益回调
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        LogUtils.d("RewardedAd#onAdRevenuePaid, revenue = ${ad?.revenue}, revenuePrecision = ${ad?.revenuePrecision}")

        // A missing revenue is reported as 0.0; the value is logged through LogEventManger before
        // it goes to the app listener.
        val adValueData = BeanUtils.getAdValueData(ad?.revenue ?: 0.0, ad?.revenuePrecision)
        LogEventManger.logAdValue(adValueData)
        onAdPaidEventListener?.onPaidEvent(
            2,
            BeanUtils.getAdData(
                ad?.adUnitId,
                ad?.networkName,
                ad?.waterfall,
                ad?.creativeId
            ),
            adValueData
        )
    }

    override fun setRewardedAdLoadListener(listener: OnRewardedAdLoadListener) {
        onAdLoadListener = listener
    }

    override fun setRewardedAdShowListener(listener: OnRewardedAdShowListener) {
        onAdShowListener = listener
    }

    override fun setOnPaidEventListener(listener: OnAdPaidEventListener) {
        onAdPaidEventListener = listener
    }

    /**
     * A null or empty list only logs; otherwise each unit id is loaded in list order.
     */
    override fun loadRewardedAd(context: Context, unitIds: List<String>?) {
        if (unitIds.isNullOrEmpty()) {
            LogUtils.d("load reward ad failed, the unitIds is null or empty.")
            return
        }

        for (unit in unitIds) {
            load(context, unit);
        }
    }

    private fun load(context: Context, unitId: String) {
        this.context = context

        // An explicit load replaces any pending retry for this unit, so its future is cancelled
        // first; the retry runnable stays in scheduledRunnableReloadMap.
        if (scheduledAutoAdReloadMap.containsKey(unitId)) {
            LogUtils.d("$tag, call loadRewardedAd, remove the autoReload future [$unitId]")
            val scheduledFuture = scheduledAutoAdReloadMap.remove(unitId)
            if (scheduledFuture != null && !scheduledFuture.isDone) {
                scheduledFuture.cancel(true)
            }
        }

        //加载广告
        loadAd(context, unitId)
    }

    /**
     * 加载激励广告
     */
    private fun loadAd(context: Context, unitId: String) {
        LogUtils.d("Load RewardedAd: $unitId")
        // The cached check comes first, so a unit holding an ad ignores load requests until the ad
        // is shown or expires.
        if (loadedAdMap.containsKey(unitId)) {
            LogUtils.e("Ignore, the reward ad[$unitId] had loaded.")
            return
        }

        val isLoading = loadingAdMap.get(unitId)
        if (isLoading == true) {
            LogUtils.e("Ignore, the reward ad[$unitId] is loading.")
            return
        }

        // MAX needs an Activity; another context loads nothing.
        val activity = context as? Activity ?: run {
            LogUtils.e("Ignore, the reward ad[$unitId] needs an activity context.")
            return
        }
        // The listener is attached before loading so every MAX event for this unit goes through
        // maxRewardedAdListener. The loading flag is set before the UI-thread post, so a second
        // call that arrives in between is ignored.
        val rewardedAd = MaxRewardedAd.getInstance(unitId, activity)
        rewardedAd.setListener(maxRewardedAdListener)
        loadingAdMap.put(unitId, true)
        ThreadHelper.postUIThread { rewardedAd.loadAd() }
    }

    override fun showRewardedAd(activity: Activity, unitId: String) {
        // Preconditions are checked in order, and the error codes are 1002 for still loading, 1001
        // for not cached and 1003 for cached but not ready in MAX. Each failure goes to the show
        // listener instead of throwing.
        val isLoading = loadingAdMap.get(unitId)
        if (isLoading == true) {
            LogUtils.d("RewardedAd unitId[$unitId] is loading.")
            onAdShowListener?.onAdFailedToShowFullScreenContent(
                AdData(unitId, ""),
                WellevexAdError(
                    1002,
                    "UnitId[$unitId] is loading."
                )
            )
            return
        }

        if (!loadedAdMap.containsKey(unitId)) {
            LogUtils.d("RewardedAd unitId[$unitId] is not loaded.")
            onAdShowListener?.onAdFailedToShowFullScreenContent(
                AdData(unitId, ""),
                WellevexAdError(
                    1001,
                    "UnitId[$unitId] is not loaded."
                )
            )
            return
        }

        // The cached entry is removed before the ready check, so a not-ready ad also leaves the
        // cache and the unit can be loaded again.
        val ad = loadedAdMap.remove(unitId)
        val rewardedAd = MaxRewardedAd.getInstance(unitId, activity)
        if (!rewardedAd.isReady) {
            LogUtils.d("RewardedAd unitId[$unitId] is not ready.")
            onAdShowListener?.onAdFailedToShowFullScreenContent(
                AdData(unitId, ad?.networkName ?: ""),
                WellevexAdError(
                    1003,
                    "UnitId[$unitId] is not ready."
                )
            )
            return
        }

        //监听广告收益
        rewardedAd.setRevenueListener(maxAdRevenueListener)

        //当显示广告的时候, 如果定时任务有效，则停止
        val future = scheduledFutureMap.remove(unitId)
        if (future != null && !future.isCancelled) {
            LogUtils.d("Stop the scheduled, adUnitId = $unitId, type = RewardedAd")
            future.cancel(true)
        }

        ThreadHelper.postUIThread {
            callShowAd = true
            rewardedAd.showAd()
        }
    }

    override fun getLoadedRewardedAdList(): List<String> {
        // Returns a copy of the keys, so later map changes do not affect the list the caller
        // holds.
        return ArrayList<String>(loadedAdMap.keys)
    }

    /**
     * Returns 1 when an ad is cached, 3 while a load is in flight and 2 otherwise; a cached ad
     * wins over the loading flag.
     */
    override fun getAdLoadedStatus(adUnitId: String): Int {
        if (loadedAdMap.containsKey(adUnitId)) {
            return 1
        }

        val isLoading = loadingAdMap.get(adUnitId)
        if (isLoading == true) {
            return 3
        }
        return 2
    }

    /**
     * Called when the host activity resumes. If an ad is still marked as displayed, its data is
     * copied with the extra flag set to true, currentAdData is cleared, and a close is sent after
     * 2000 ms unless onAdHidden cancels the timer first.
     */
    fun handleGameActivityOnResume() {
        LogUtils.d("RewardedAdManager handle gameActivity onResume")
        if (currentAdData != null) {
            LogUtils.e("开启定时任务，如果1.5秒内没发放close回调，则补发close回调")
            val adData = AdData(
                currentAdData!!.adUnitId,
                currentAdData!!.mediationAdapterClassName,
                currentAdData!!.currentAdapterResponseInfo,
                true
            )
            // Clearing this sends a later onAdHidden down the branch that checks
            // closeEventScheduledFutureMap.
            currentAdData = null

            val future = ThreadHelper.schedule(2000, TimeUnit.MILLISECONDS) {
                // The task fires only if its entry is still in the map; removing it here also
                // tells onAdHidden that this timer has already sent the close.
                if (closeEventScheduledFutureMap.remove(adData.adUnitId ?: "") == null) {
                    return@schedule
                }
                LogUtils.d("Max没有回调close事件，补发close回调")
                onAdShowListener?.onAdDismissedFullScreenContent(adData)
                LogUtils.d("The rewardedAd has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                // Mirrors the auto-preload in onAdHidden, resetting the loading flag before
                // reloading the unit.
                if (AdConfig.getInstance().isAutoPreLoadNextAd && context != null) {
                    loadingAdMap.put(adData.adUnitId?: "", false)
                    loadAd(context!!, adData.adUnitId?: "")
                }
            }

            if (future != null) {
                // Stored per unit, so a second resume for the same unit before the timer runs
                // replaces the stored future.
                closeEventScheduledFutureMap[adData.adUnitId?: ""] = future
            }
        }
    }

    private fun scheduledLoadAd(adUnitId: String?) {
        // Null or blank ids from failure callbacks are ignored, so no retry is scheduled for them.
        if (adUnitId.isNullOrBlank()) {
            return;
        }

        LogUtils.d("$tag, scheduledLoadAd, adUnitId = $adUnitId")
        var scheduledRunnable = scheduledRunnableReloadMap.get(adUnitId)
        if (scheduledRunnable == null) {
            // The runnable is built with a base time of 2 seconds, a multiple of 2 and no
            // practical upper limit. Its run posts loadAd to the UI thread and gives up only when
            // no context has been stored yet.
            scheduledRunnable = ScheduledRunnable.Builder()
                .setBaseScheduledTime(2f)
                .setScheduledMultiple(2f)
                .setMaxScheduledTime(Long.MAX_VALUE)
                .setTimeUnit(TimeUnit.SECONDS)
                .setRunnable(object : ScheduledRunnable.Runnable {
                    override fun run(runnable: ScheduledRunnable) {
                        LogUtils.d("$tag, ScheduledRunnable#run() auto load ad[$adUnitId]")
                        if (context != null) {
                            ThreadHelper.postUIThread { loadAd(context!!, adUnitId) }
                        } else {
                            LogUtils.e("The mContext is null. Can't load ad[$adUnitId]")
                        }
                    }
                })
                .build()

            scheduledRunnableReloadMap[adUnitId] = scheduledRunnable
        }

        val scheduledFuture = TimerManager.postScheduledRunnable(scheduledRunnable)
        // The newest retry future replaces the stored one; load and onAdLoaded cancel whatever
        // future is stored here.
        scheduledAutoAdReloadMap[adUnitId] = scheduledFuture
    }
}
