/*
 * Loads, tracks and shows AppLovin MAX interstitial ads, keyed by ad unit id, and forwards the
 * SDK's callbacks to the app's listeners. A load goes loadInterstitialAd → load → loadAd, which
 * creates or reuses one MaxInterstitialAd per unit and marks the unit as loading. maxAdListener
 * then moves the unit to loaded and may arm an expiry reload, or it schedules a backoff retry
 * through scheduledLoadAd. showInterstitialAd takes the unit out of loaded and shows it.
 * onAdHidden and handleGameActivityOnResume share currentAdData, callShowAd and
 * closeEventScheduledFutureMap so that one dismiss callback is sent per show. The stored context
 * is the last one passed to load, and the reloads started from callbacks and timers use it.
 */
package com.wellevex.ad.sdk.impl.max.interstitial

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.sdk.manager.IInterstitialAdManager
import com.wellevex.ad.utils.BeanUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import com.wellevex.common.utils.ScheduledRunnable
import com.wellevex.common.utils.TimerManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class InterstitialAdManagerImpl : IInterstitialAdManager {
    private val tag = "InterstitialAdManager"

    /**
     * One SDK ad object per unit, created on first load and reused afterwards; the shown code
     * never removes entries.
     */
    private val adMap = ConcurrentHashMap<String, MaxInterstitialAd>()
    /**
     * A unit is present from onAdLoaded until it is shown or its expiry task runs.
     */
    private val loadedAdMap = ConcurrentHashMap<String, MaxAd>()
    /**
     * True from loadAd until onAdLoaded or onAdLoadFailed; loadAd checks it so a unit cannot be
     * loading twice at once.
     */
    private val loadingAdMap = ConcurrentHashMap<String, Boolean>()
    /**
     * Expiry timers armed in onAdLoaded; showInterstitialAd cancels them.
     */
    private val scheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /**
     * Pending fallback-dismiss timers from handleGameActivityOnResume. Whichever of that timer and
     * onAdHidden removes the entry first is the one that reports the dismiss.
     */
    private val closeEventScheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()
    /**
     * Set on the UI thread just before showAd and cleared in onAdDisplayed. If it is still true
     * when onAdHidden arrives, the hidden event is treated as real.
     */
    private var callShowAd: Boolean = false

    /**
     * Retry futures from scheduledLoadAd, cancelled by an explicit load or a successful load.
     */
    private val scheduledAutoAdReloadMap: ConcurrentHashMap<String, ScheduledFuture<*>> = ConcurrentHashMap()
    /**
     * One retry runnable per unit, reused for each later failure until a load succeeds.
     */
    private val scheduledRunnableReloadMap: ConcurrentHashMap<String, ScheduledRunnable> = ConcurrentHashMap()

    private var onAdListener: OnInterstitialAdListener? = null
    private var onAdPaidEventListener: OnAdPaidEventListener? = null
    private var context: Context? = null
    /**
     * Data of the ad on screen, set in onAdDisplayed and cleared when its dismiss is delivered or
     * when the resume fallback is armed.
     */
    private var currentAdData: AdData? = null

    override fun setInterstitialAdListener(listener: OnInterstitialAdListener) {
        onAdListener = listener
    }

    override fun setOnPaidEventListener(listener: OnAdPaidEventListener) {
        onAdPaidEventListener = listener
    }

    /**
     * Each unit loads on its own; a null or empty list only logs.
     */
    override fun loadInterstitialAd(context: Context, unitIds: List<String>?) {
        if (unitIds.isNullOrEmpty()) {
            LogUtils.d("load interstitial ad failed, the unitIds is null or empty.")
            return
        }

        for (unitId in unitIds) {
            load(context, unitId)
        }
    }

    private fun load(context: Context, unitId: String) {
        // Kept for reloads started later from callbacks and timers; each call overwrites it.
        this.context = context

        // An explicit load replaces a pending retry, and cancelling it stops the timer from firing
        // a second loadAd. The retry runnable stays in its map, so a later failure reuses it.
        if (scheduledAutoAdReloadMap.containsKey(unitId)) {
            LogUtils.d("${tag}, call loadInterstitialAd, remove the autoReload future [$unitId]")
            val future = scheduledAutoAdReloadMap.remove(unitId)
            if (future != null && !future.isDone) {
                future.cancel(true)
            }
        }

        loadAd(context, unitId)
    }

    private fun loadAd(context: Context, unitId: String) {
        LogUtils.d("Load Interstitial Ad: $unitId")
        // Example: two calls before onAdLoaded; the second sees the loading flag true and returns
        // without a second SDK load.
        if (loadedAdMap.containsKey(unitId)) {
            LogUtils.e("Ignore, the interstitial ad[$unitId] had loaded.")
            return
        }

        if (loadingAdMap[unitId] == true) {
            LogUtils.e("Ignore, the interstitial ad[$unitId] is loading.")
            return
        }

        val ad: MaxInterstitialAd?
        if (adMap.containsKey(unitId)) {
            ad = adMap[unitId]
        } else {
            // MAX needs an Activity; another context loads nothing. One MaxInterstitialAd per
            // unit is created and reused for every later load.
            val activity = context as? Activity ?: run {
                LogUtils.e("Ignore, the interstitial ad[$unitId] needs an activity context.")
                return
            }
            ad = MaxInterstitialAd(unitId, activity)
            ad.setListener(maxAdListener)
            adMap[unitId] = ad
        }

        // The flag is set before posting, so a call that comes before the UI thread runs loadAd()
        // is already rejected.
        loadingAdMap[unitId] = true
        ThreadHelper.postUIThread {
            ad?.loadAd()
        }
    }

    /**
     * The loaded entry is removed before any check, so after this call getAdLoadedStatus stops
     * reporting 1 for the unit, whatever the outcome. The checks run in order: no instance gives
     * 1001, loading gives 1002, not ready gives 1003.
     */
    override fun showInterstitialAd(context: Activity, unitId: String?) {
        val maxAd = loadedAdMap.remove(unitId)
        val maxInterstitialAd = adMap[unitId]
        if (maxInterstitialAd == null) {
            LogUtils.d("InterstitialAd unitId[$unitId] is not loaded.")
            onAdListener?.onAdFailedToShowFullScreenContent(
                AdData(unitId, ""),
                WellevexAdError(1001,
                    "UnitId[$unitId] is not loaded.")
            )
            return
        }

        if (loadingAdMap[unitId] == true) {
            LogUtils.d("InterstitialAd unitId[$unitId] is loading.")
            onAdListener?.onAdFailedToShowFullScreenContent(
                AdData(unitId, ""),
                WellevexAdError(1002, "UnitId[$unitId] is loading.")
            )
            return
        }

        if (!maxInterstitialAd.isReady) {
            LogUtils.d("InterstitialAd unitId[$unitId] is not ready.")
            onAdListener?.onAdFailedToShowFullScreenContent(
                AdData(unitId, maxAd?.networkName ?: ""),
                WellevexAdError(1003, "UnitId[$unitId] is not ready.")
            )
            return
        }

        // The revenue listener is attached at each show, and it is the same listener every time.
        maxInterstitialAd.setRevenueListener(maxAdRevenueListener)

        // Stops the expiry task from dropping and reloading this unit while its ad is on screen.
        val future = scheduledFutureMap.remove(unitId)
        if (future != null && !future.isCancelled) {
            LogUtils.d("Stop the scheduled, adUnitId = $unitId, type = InterstitialAd")
            future.cancel(true)
        }

        ThreadHelper.postUIThread {
            callShowAd = true
            maxInterstitialAd.showAd()
        }
    }

    override fun getLoadedInterstitialAdList(): List<String> {
        return ArrayList<String>(loadedAdMap.keys)
    }

    /**
     * Returns 1 when loaded, 3 when loading and 2 otherwise, which includes a null or unknown unit
     * id.
     */
    override fun getAdLoadedStatus(adUnitId: String?): Int {
        if (loadedAdMap.containsKey(adUnitId)) {
            return 1
        }

        if (loadingAdMap[adUnitId] == true) {
            return 3
        }

        return 2
    }

    private val maxAdListener: MaxAdListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd?) {
            // A blank id skips the retry cleanup, but the ad is still stored under that id below;
            // the non-null assertion throws if the ad itself is null.
            val stringId = ad?.adUnitId ?: ""
            if (stringId.isNotBlank()) {
                if (scheduledAutoAdReloadMap.containsKey(stringId)) {
                    LogUtils.d("${tag}, adLoad success, remove the autoReload future [$stringId]")
                    val future = scheduledAutoAdReloadMap.remove(stringId)
                    if (future != null && !future.isDone) {
                        future.cancel(true)
                    }
                }
                if (scheduledRunnableReloadMap.containsKey(stringId)) {
                    LogUtils.d("${tag}, adLoad success, remove the scheduledRunnable [$stringId]")
                    scheduledRunnableReloadMap.remove(stringId)
                }
            }

            // State is updated before the listener is told, so getAdLoadedStatus already returns 1
            // inside onAdLoaded.
            loadedAdMap[stringId] = ad!!
            loadingAdMap[stringId] = false

            onAdListener?.onAdLoaded(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                )
            )

            // After expiredTime the task drops the loaded entry and calls loadAd. The loading flag
            // is false by then, so the reload goes ahead, and context must already have been set
            // by load. The put returns any previous timer, which is cancelled, so each unit keeps
            // at most one expiry timer.
            if (AdConfig.getInstance().isEnableAdExpiredScheduled) {
                LogUtils.d("MaxInterstitialAd, Start the scheduled, expiredTime = ${AdConfig.getInstance().expiredTime}, timeUnit = ${AdConfig.getInstance().expiredTimeUnit}")
                val scheduledFuture = ThreadHelper.schedule(
                    AdConfig.getInstance().expiredTime,
                    AdConfig.getInstance().expiredTimeUnit
                ) {
                    LogUtils.e("The Interstitial Ad is expired. adUnitId = $stringId, auto to reload the ad.")
                    loadedAdMap.remove(stringId)
                    loadAd(context!!, stringId)
                    scheduledFutureMap.remove(stringId)
                }
                if (scheduledFuture != null) {
                    scheduledFutureMap.put(stringId, scheduledFuture)?.cancel(true)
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
            onAdListener?.onAdShowedFullScreenContent(adData)
            // Marks an ad as on screen for onAdHidden and handleGameActivityOnResume.
            currentAdData = adData
            callShowAd = false
        }

        override fun onAdHidden(ad: MaxAd?) {
            // A dismiss passes if currentAdData is set, which is the normal path. If currentAdData
            // is null, it passes only when a resume fallback was still pending and gets cancelled
            // here, or when callShowAd shows onAdDisplayed never came. Example: resume at 0 ms
            // arms the 2000 ms timer; a hidden event at 1000 ms cancels it and reports the
            // dismiss, while one at 3000 ms finds no entry and is dropped.
            var adUnitId = ad?.adUnitId
            var isPassCheck = true
            if (currentAdData == null) {
                isPassCheck = false

                val future = closeEventScheduledFutureMap.remove(adUnitId)
                if (future != null && !future.isDone) {
                    LogUtils.e("$tag 有定时任务，且定时任务还没执行，取消定时任务，使用正常回调")
                    future.cancel(true)
                    isPassCheck = true
                }
            }

            if (callShowAd) {
                LogUtils.e("$tag onAdDisplay没有被调用")
                isPassCheck = true
            }

            if (!isPassCheck) {
                LogUtils.e("$tag Max sdk had callback the onAdHidden event, dismiss the max event.")
                return
            } else {
                currentAdData = null
                LogUtils.d("$tag 正常回到onAdHidden事件")
                onAdListener?.onAdDismissedFullScreenContent(
                    BeanUtils.getAdData(
                        ad?.adUnitId ?: "",
                        ad?.networkName ?: "",
                        ad?.waterfall,
                        ad?.creativeId
                    )
                )

                LogUtils.d("$tag The Ad has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                if (AdConfig.getInstance().isAutoPreLoadNextAd) {
                    if (context == null) {
                        return
                    }
                    if (adUnitId == null) {
                        return
                    }

                    LogUtils.d("$tag Auto to load next Ad.")
                    // The flag is cleared so the loading guard in loadAd does not block the
                    // preload; the loaded entry was already removed at show time.
                    loadingAdMap[adUnitId] = false
                    loadAd(context!!, adUnitId)
                }
            }
        }

        override fun onAdClicked(ad: MaxAd?) {
            onAdListener?.onAdClick(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                )
            )
        }

        // A null unit id clears the flag under the empty-string key; scheduledLoadAd ignores it.
        override fun onAdLoadFailed(adUnitId: String?, maxError: MaxError?) {
            loadingAdMap[adUnitId ?: ""] = false
            onAdListener?.onAdFailedToLoad(
                BeanUtils.getAdData(adUnitId, "", null, null),
                BeanUtils.getWellevexAdError(
                    maxError?.code ?: -1,
                    maxError?.message ?: "",
                    maxError?.waterfall ?: null
                )
            )

            scheduledLoadAd(adUnitId)
        }

        // A failed show also schedules a reload, because showInterstitialAd already removed the
        // loaded entry.
        override fun onAdDisplayFailed(ad: MaxAd?, maxError: MaxError?) {
            onAdListener?.onAdFailedToShowFullScreenContent(
                BeanUtils.getAdData(
                    ad?.adUnitId,
                    ad?.networkName,
                    ad?.waterfall,
                    ad?.creativeId
                ),
                BeanUtils.getWellevexAdError(
                    maxError?.code ?: -1,
                    maxError?.message ?: "",
                    maxError?.waterfall ?: null
                )
            )

            scheduledLoadAd(ad?.adUnitId)
        }
    }

    /**
     * Revenue falls back to 0.0 when the ad is null; the value is logged before the paid listener
     * is called.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        LogUtils.d("InterstitialAd#onAdRevenuePaid, revenue = ${ad?.revenue}, revenuePrecision = ${ad?.revenuePrecision}")
        val adValueData: AdValueData =
            BeanUtils.getAdValueData(
                ad?.revenue ?: 0.0,
                ad?.revenuePrecision
            )
        LogEventManger.logAdValue(adValueData)

        onAdPaidEventListener?.onPaidEvent(
            1,
            BeanUtils.getAdData(
                ad?.adUnitId,
                ad?.networkName,
                ad?.waterfall,
                ad?.creativeId ?: null
            ),
            adValueData
        )
    }

    /**
     * If an ad was on screen when the activity resumes, arms a 2000 ms timer that sends the
     * dismiss itself unless onAdHidden claims the event first. The copy built here carries true as
     * its fourth argument.
     */
    fun handleGameActivityOnResume() {
        LogUtils.d("$tag handle gameActivity onResume")
        if (currentAdData != null) {
            LogUtils.e("$tag 开启定时任务，如果2秒内没发放close回调，则补发close回调")
            val data: AdData = AdData(currentAdData!!.adUnitId,
                currentAdData!!.mediationAdapterClassName,
                currentAdData!!.currentAdapterResponseInfo,
                true)
            // Cleared now so a later onAdHidden goes through the fallback-timer check instead of
            // the normal path.
            currentAdData = null
            val future = ThreadHelper.schedule(2000, TimeUnit.MILLISECONDS) {
                // A null here means onAdHidden already removed the entry and reported the dismiss,
                // so the timer does nothing.
                if (closeEventScheduledFutureMap.remove(data.adUnitId ?: "") == null) {
                    return@schedule
                }
                LogUtils.d("$tag Max没有回调close事件，补发close回调")
                onAdListener?.onAdDismissedFullScreenContent(data)

                LogUtils.d("$tag The Ad has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                if (AdConfig.getInstance().isAutoPreLoadNextAd && context != null) {
                    loadingAdMap[data.adUnitId ?: ""] = false
                    loadAd(context!!, data.adUnitId ?: "")
                    LogUtils.d("$tag Auto to load next Ad.")
                }
            }
            if (future != null) {
                // Stored under the unit id, or the empty string when it is null; onAdHidden looks
                // it up by the hidden ad's unit id.
                closeEventScheduledFutureMap[data.adUnitId ?: ""] = future
            }
        }
    }

    /**
     * Blank ids are ignored. On the first failure for a unit it builds a runnable with base time
     * 2, multiple 2 and cap Long.MAX_VALUE in seconds; later failures repost that same runnable.
     */
    private fun scheduledLoadAd(adUnitId: String?) {
        if (adUnitId.isNullOrBlank()) {
            return
        }
        LogUtils.d("${tag}, scheduledLoadAd, adUnitId = $adUnitId")
        // 如果存在就继续用之前的，继续延时
        var runnable = scheduledRunnableReloadMap[adUnitId]
        if (runnable == null) {
            runnable = ScheduledRunnable.Builder().setBaseScheduledTime(2.0f).setScheduledMultiple(2.0f)
                .setMaxScheduledTime(Long.MAX_VALUE).setTimeUnit(TimeUnit.SECONDS)
                .setRunnable(object : ScheduledRunnable.Runnable {
                    override fun run(runnable: ScheduledRunnable) {
                        LogUtils.d("$tag, ScheduledRunnable#run() auto load ad[$adUnitId]")
                        // 再次发起时，需要检查上下文
                        if (context != null) {
                            ThreadHelper.postUIThread {
                                loadAd(context!!, adUnitId)
                            }
                        } else {
                            LogUtils.e("The mContext is null. Can't load ad[$adUnitId]")
                        }
                    }
                }).build()

            scheduledRunnableReloadMap[adUnitId] = runnable
        }
        val future = TimerManager.postScheduledRunnable(runnable)
        // This overwrites any stored future without cancelling it; load and onAdLoaded cancel
        // whichever future is stored at that point.
        scheduledAutoAdReloadMap[adUnitId] = future
    }
}
