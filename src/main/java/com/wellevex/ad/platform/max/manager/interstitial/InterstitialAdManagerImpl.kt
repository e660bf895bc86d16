/*
 * Loads, shows and tracks AppLovin MAX interstitial ads by unit ID. It forwards MAX callbacks to
 * one OnInterstitialAdListener and one paid-event listener, and logs BI events along the way.
 * Per-unit state is kept in concurrent maps: adMap holds the MaxInterstitialAd objects,
 * loadedAdMap and loadingAdMap hold load state, and separate future maps hold expiry, retry and
 * close-fallback tasks. loadInterstitialAd drives loadAd, and MAX answers through maxAdListener.
 * Failed loads and displays go to scheduledLoadAd for timed retries, which a later successful load
 * cancels. callShowAd and currentAdData link showAd, onAdDisplayed, onAdHidden and
 * handleGameActivityOnResume, so a missing MAX hidden event is covered by a two-second fallback
 * and a late one is not reported a second time.
 */
package com.wellevex.ad.platform.max.manager.interstitial

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.max.utils.BeanUtils
import com.wellevex.ad.platform.protocol.manager.IInterstitialAdManager
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import com.wellevex.common.utils.ScheduledRunnable
import com.wellevex.common.utils.TimerManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class InterstitialAdManagerImpl : IInterstitialAdManager {
    private val tag = "InterstitialAdManager"
    private val adTypeInBI = BIDataUtils.getAdType(1)
    private var onAdListener: OnInterstitialAdListener? = null
    /**
     * One MaxInterstitialAd per unit ID. It is reused across loads unless loadAd is called with
     * reissue.
     */
    private val adMap: ConcurrentHashMap<String, MaxInterstitialAd> = ConcurrentHashMap()
    /**
     * Holds ads that finished loading and have not yet been taken by showInterstitialAd or dropped
     * by the expiry task. It is internal, so code elsewhere in the module can read it.
     */
    internal val loadedAdMap: ConcurrentHashMap<String, MaxAd> = ConcurrentHashMap()
    /**
     * True while a load request is in flight. Both load callbacks reset it to false, and so do the
     * auto-preload paths just before they reload.
     */
    private val loadingAdMap: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()
    /**
     * One expiry future per loaded unit. onAdLoaded replaces it, and showInterstitialAd cancels
     * it.
     */
    internal val scheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private var onAdPaidEventListener: OnAdPaidEventListener? = null

    //关闭广告时，Channel没有回调`close`事件，做个简单的定时任务兼容处理
    private val closeEventScheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()
    /**
     * The last context passed to loadInterstitialAd. The expiry, retry and close paths reload with
     * it. Every load starts from loadInterstitialAd, so it is set before the expiry task's !! can
     * run.
     */
    internal var context: Context? = null

    //定时任务的Future
    private val scheduledAutoAdReloadMap = ConcurrentHashMap<String, ScheduledFuture<*>>()

    //定时任务的Runnable
    private val scheduledRunnableReloadMap = ConcurrentHashMap<String, ScheduledRunnable>()

    //当前正在展示的广告信息
    private var currentAdData: AdData? = null

    //调用了show方法
    private var callShowAd = false
    override fun setInterstitialAdListener(listener: OnInterstitialAdListener) {
        onAdListener = listener
    }

    override fun setOnPaidEventListener(listener: OnAdPaidEventListener) {
        onAdPaidEventListener = listener
    }

    /**
     * Logs a BI request for each unit and drops any pending backoff retry for it, then hands the
     * unit to loadAd. A null or empty list only logs and returns.
     */
    override fun loadInterstitialAd(context: Context, unitIds: List<String>?) {
        if (unitIds.isNullOrEmpty()) {
            LogUtils.d("load interstitial ad failed, the unitIds is null or empty.")
            return
        }

        for (unitId in unitIds) {
            // bi日志 - 上报广告游戏的loadAd数据
            BILogTrack.log("sdk_adrequest",
                BIDataUtils.getGameCallAdRequestData(adTypeInBI, unitId))

            this.context = context

            //如果存在定时[自动]请求广告任务，去掉定时任务
            if (scheduledAutoAdReloadMap.containsKey(unitId)) {
                LogUtils.d("${tag}, call loadInterstitialAd, remove the autoReload future [${unitId}]")
                // An explicit load cancels the pending retry future. The ScheduledRunnable in
                // scheduledRunnableReloadMap is kept until onAdLoaded removes it.
                val sf = scheduledAutoAdReloadMap.remove(unitId)
                sf?.let {
                    if (!it.isDone) {
                        it.cancel(true)
                    }
                }
            }

            loadAd(context, unitId)
        }
    }

    // 该方法不对外提供
    private fun loadAd(context: Context, unitId: String, reissue: Boolean = false) {
        // Starts one MAX load unless the unit is already loaded or loading. With reissue, it
        // replaces the unit's MaxInterstitialAd instead of reusing it. Each request gets a fresh
        // ad session ID, which the load callbacks later read for BI.
        LogUtils.d("Load Interstitial Ad: $unitId")

        if (loadedAdMap.containsKey(unitId)) {
            LogUtils.e("Ignore, the interstitial ad[$unitId] had loaded.")
            return
        }

        if (loadingAdMap[unitId] == true) {
            LogUtils.e("Ignore, the interstitial ad[$unitId] is loading.")
            return
        }

        // MAX needs an Activity to make an ad; with another context none is made.
        val activity = context as? Activity
        // Without an Activity, a load can go ahead only by reusing an existing ad object; a new or
        // reissued one is never built. For example, a retry with an Application context works once
        // adMap holds the unit, but a reissue from the close fallback is dropped.
        if (activity == null && (reissue || !adMap.containsKey(unitId))) {
            LogUtils.e("Ignore, the interstitial ad[$unitId] needs an activity context.")
            return
        }
        val maxInterstitialAd =
            if (adMap.containsKey(unitId)) {
                if (reissue) {
                    // Destroys the old object before building a new one, so adMap never holds two
                    // live objects for a unit.
                    adMap.remove(unitId)?.destroy()
                    MaxInterstitialAd(unitId, activity).apply {
                        setListener(maxAdListener)
                    }.also {
                        adMap[unitId] = it
                    }
                } else {
                    adMap[unitId]
                }
            } else {
                MaxInterstitialAd(unitId, activity).apply {
                    setListener(maxAdListener)
                }.also {
                    adMap[unitId] = it
                }
            }

        // Marked before the UI-thread post, so a second call made before loadAd actually runs is
        // rejected by the loading check above.
        loadingAdMap[unitId] = true

        // bi日志 - 上报广告内部发送 ad load 请求时数据
        BILogTrack.log(
            "sdk_adrequestinner",
            BIDataUtils.getAdRequestInnerData(adTypeInBI, unitId,
                AdSessionIDManager.generateAndSaveAdSessionID(unitId)))

        ThreadHelper.postUIThread {
            maxInterstitialAd?.loadAd()
        }
    }

    /**
     * Fails through onAdFailedToShowFullScreenContent with code 1001 when no ad object exists,
     * 1002 while loading, and 1003 when MAX is not ready. Otherwise it shows the ad on the UI
     * thread.
     */
    override fun showInterstitialAd(context: Activity, unitId: String?) {
        // The loaded entry is removed before any check. After any call, including the failing ones
        // below, the unit no longer counts as loaded in getAdLoadedStatus or
        // getLoadedInterstitialAdList.
        val ad = loadedAdMap.remove(unitId)
        val maxInterstitialAd = adMap[unitId]
        if (maxInterstitialAd == null) {
            LogUtils.d("InterstitialAd unitId[$unitId] is not loaded.")
            onAdListener?.onAdFailedToShowFullScreenContent(
                AdData(unitId, ""),
                WellevexAdError(1001, "UnitId[$unitId] is not loaded.")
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
                AdData(unitId, ad?.networkName ?: ""),
                WellevexAdError(1003, "UnitId[$unitId] is not ready.")
            )
            return
        }



        // The revenue listener is attached at show time, on the same object that is shown.
        maxInterstitialAd.setRevenueListener(maxAdRevenueListener)

        //取消广告过期的定时任务
        scheduledFutureMap.remove(unitId)?.also {
            // Stops the expiry task, so the ad being shown is not reloaded underneath it.
            if (!it.isCancelled) {
                LogUtils.d("Stop the scheduled, adUnitId = $unitId, type = InterstitialAd")
                it.cancel(true)
            }
        }

        ThreadHelper.postUIThread {
            // Set just before showAd. onAdDisplayed clears it, and onAdHidden treats a still-true
            // value as a display that never arrived.
            callShowAd = true
            maxInterstitialAd.showAd()
        }
    }

    override fun getLoadedInterstitialAdList(): List<String> {
        // Returns a copy, so callers are not affected by later changes to the map.
        return ArrayList(loadedAdMap.keys)
    }

    /**
     * One listener shared by every MaxInterstitialAd. Each callback finds its unit from the ad or
     * the unit ID argument.
     */
    private val maxAdListener: MaxAdListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            val unitId = ad.adUnitId ?: ""
            // A blank unit ID skips the cleanup but is still stored under "" below.
            if (unitId.isNotBlank()) {
                if (scheduledAutoAdReloadMap.containsKey(unitId)) {
                    LogUtils.d("${tag}, adLoad success, remove the autoReload future [${unitId}]")
                    scheduledAutoAdReloadMap.remove(unitId)?.also {
                        if (!it.isDone) {
                            it.cancel(true)
                        }
                    }
                }
                // Dropping the runnable means the next failure builds a new ScheduledRunnable, so
                // the retry schedule starts over.
                if (scheduledRunnableReloadMap.containsKey(unitId)) {
                    LogUtils.d("${tag}, adLoad success, remove the scheduledRunnable [${unitId}]")
                    scheduledRunnableReloadMap.remove(unitId)
                }
            }

            loadedAdMap[unitId] = ad
            loadingAdMap[unitId] = false

            val adData = BeanUtils.getAdData(ad.adUnitId, ad)
            onAdListener?.onAdLoaded(adData)
            // 启动广告过期定时任务
            if (AdConfig.getInstance().isEnableAdExpiredScheduled) {
                LogUtils.d("MaxInterstitialAd, Start the scheduled, expiredTime = ${AdConfig.getInstance().expiredTime}, timeUnit = ${AdConfig.getInstance().expiredTimeUnit}")
                // After the configured expiry, the task removes the loaded entry and reloads.
                // loadingAdMap is false at that point, so loadAd gets past both checks and reuses
                // the existing ad object.
                ThreadHelper.schedule(AdConfig.getInstance().expiredTime,
                    AdConfig.getInstance().expiredTimeUnit) {
                    LogUtils.e("The Interstitial Ad is expired. adUnitId = $unitId, auto to reload the ad.")
                    loadedAdMap.remove(unitId)
                    loadAd(context!!, unitId)
                    scheduledFutureMap.remove(unitId)
                }?.let {
                    // put returns any previous future for the unit, and that one is cancelled, so
                    // at most one expiry task stays stored per unit.
                    scheduledFutureMap.put(unitId, it)?.cancel(true)
                }
            }

            // bi日志 - 上报广告内部 ad load 成功的数据
            BILogTrack.log(
                "sdk_adloadinner",
                BIDataUtils.getAdLoadInnerSuccessData(adTypeInBI,
                    adData, AdSessionIDManager.getAdSessionID(adData.realPlacementId)))
        }

        override fun onAdLoadFailed(unitId: String, error: MaxError) {
            // Clears the loading flag first so that the retry scheduled below is not rejected by
            // loadAd.
            loadingAdMap[unitId] = false

            val adData = BeanUtils.getAdData(unitId, unitId)
            val adError = BeanUtils.getWellevexAdError(error.code, error.message ?: "",
                error.waterfall)
            onAdListener?.onAdFailedToLoad(adData, adError)

            // bi日志 - 上报广告内部 ad load 失败的数据
            BILogTrack.log(
                "sdk_adloadinner",
                BIDataUtils.getAdLoadInnerFailedData(adTypeInBI, adData, adError,
                    AdSessionIDManager.getAdSessionID(adData.realPlacementId)))

            // Schedules a backoff retry, which keeps running until a load succeeds or
            // loadInterstitialAd cancels the pending future.
            scheduledLoadAd(unitId)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val adData = BeanUtils.getAdData(ad.adUnitId, ad)
            onAdListener?.onAdShowedFullScreenContent(adData)
            // Marks an ad as on screen. handleGameActivityOnResume turns this into a close
            // fallback.
            currentAdData = adData
            callShowAd = false

            // 用于ANR匹配广告SDK
            context?.also {
                AnrUtils.updateAdCurrentInfo(it, Mediation.MAX.label, ad.networkName,
                    "interstitial", ad.creativeId)
            }
        }

        // currentAdData is still set when MAX reports hidden before the activity resumed, and then
        // the dismiss is passed on. If it is null and a close fallback is still pending, the
        // fallback is cancelled and the dismiss is passed on. If it is null and no fallback is
        // pending, the event is dropped unless callShowAd shows that no display event came.
        override fun onAdHidden(maxAd: MaxAd) {
            val unitId = maxAd.adUnitId
            var shouldHiddenCallBack = true

            //广告关闭，如果currentAdData不为空，表示Max刚回调了onAdDisplayed，
            //可能出现onAdHidden没有被回调的情况
            if (null == currentAdData) {
                //检查是否存在定时任务，如果有并且未执行的，取消任务，让广告延迟后，调用正常的回调
                val scheduledFuture = closeEventScheduledFutureMap.remove(unitId)
                if (scheduledFuture != null && !scheduledFuture.isDone) {
                    LogUtils.e("${tag} 有定时任务，且定时任务还没执行，取消定时任务，使用正常回调")
                    scheduledFuture.cancel(true)
                    shouldHiddenCallBack = true
                } else {
                    shouldHiddenCallBack = false
                }
            }

            if (callShowAd) {
                LogUtils.e("${tag} onAdDisplay没有被调用")
                shouldHiddenCallBack = true
            }

            if (shouldHiddenCallBack) {
                currentAdData = null
                LogUtils.d("${tag} 正常回到onAdHidden事件")
                onAdListener?.onAdDismissedFullScreenContent(BeanUtils.getAdData(maxAd.adUnitId,
                    maxAd))

                LogUtils.d("${tag} The Ad has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                if (AdConfig.getInstance().isAutoPreLoadNextAd && context != null
                    && unitId != null) {
                    LogUtils.d("${tag} Auto to load next Ad.")
                    // Clears the loading flag so loadAd does not reject the preload; this reload
                    // reuses the ad object rather than reissuing it.
                    loadingAdMap[unitId] = false
                    loadAd(context!!, unitId)
                }
            } else {
                LogUtils.e("${tag} Max sdk had callback the onAdHidden event, dismiss the max event.")
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            onAdListener?.onAdClick(BeanUtils.getAdData(ad.adUnitId, ad))
        }

        // Reports the failure and schedules a retry. showInterstitialAd already removed the loaded
        // entry, so the retry's loadAd passes its loaded check.
        override fun onAdDisplayFailed(ad: MaxAd, adError: MaxError) {
            onAdListener?.onAdFailedToShowFullScreenContent(
                BeanUtils.getAdData(ad.adUnitId, ad),
                BeanUtils.getWellevexAdError(adError.code, adError.message, adError.waterfall)
            )

            scheduledLoadAd(ad.adUnitId)
        }
    }

    // 用来监听广告收益回调的Listener
    private val maxAdRevenueListener: MaxAdRevenueListener = MaxAdRevenueListener { ad ->
        //计算收益
        LogUtils.d("InterstitialAd#onAdRevenuePaid, revenue = ${ad.revenue}, revenuePrecision = ${ad.revenuePrecision}")
        // The same value object is logged through LogEventManger and sent to the paid-event
        // listener.
        val adValueData = BeanUtils.getAdValueData(ad, "interstitial")
        LogEventManger.logAdValue(adValueData)
        onAdPaidEventListener?.onPaidEvent(
            1, BeanUtils.getAdData(ad.adUnitId, ad), adValueData)
    }

    // 1: loaded;  2:not load; 3:loading
    override fun getAdLoadedStatus(adUnitId: String?): Int {
        // Loaded is checked before loading, so a unit in both maps reports 1.
        if (loadedAdMap.containsKey(adUnitId)) {
            return 1
        }
        if (true == loadingAdMap[adUnitId]) {
            return 3
        }
        return 2
    }


    /**
     * 游戏的Activity恢复了
     */
    fun handleGameActivityOnResume() {
        // Called when the game activity resumes. If an ad was displayed and its dismiss has not
        // been handled, it arms a two-second task that sends the dismiss if MAX stays silent.
        LogUtils.d("$tag handle gameActivity onResume")
        currentAdData?.also {
            LogUtils.e("${tag} 开启定时任务，如果2秒内没发放close回调，则补发close回调")
            // Builds the dismiss data from the displayed ad before clearing currentAdData.
            // Clearing it is what makes a later onAdHidden look for this task.
            var closeAd = AdData(it.adUnitId, it.mediationAdapterClassName,
                it.currentAdapterResponseInfo, true)
            closeAd.responseId = currentAdData?.responseId ?: ""
            currentAdData = null
            var scheduledFuture = ThreadHelper.schedule(2000L, TimeUnit.MILLISECONDS) {
                // Removing the map entry claims the dismiss. If onAdHidden already removed and
                // cancelled it, this run does nothing, so the two paths never both report.
                if (closeEventScheduledFutureMap.remove(closeAd.adUnitId ?: "") == null) {
                    return@schedule
                }
                LogUtils.d("${tag} Max没有回调close事件，补发close回调")
                onAdListener?.onAdDismissedFullScreenContent(closeAd)

                LogUtils.d("${tag} The Ad has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                if (AdConfig.getInstance().isAutoPreLoadNextAd && context != null) {
                    loadingAdMap[closeAd.adUnitId ?: ""] = false
                    // reissue destroys and rebuilds the ad object. loadAd drops this reload when
                    // context is not an Activity.
                    loadAd(context!!, closeAd.adUnitId ?: "",true)
                    LogUtils.d("${tag} Auto to load next Ad.")
                }
            }
            scheduledFuture?.also {
                // Stored after scheduling and keyed by "" when the unit ID is null. The two-second
                // delay leaves time for the entry to be present before the task reads it.
                closeEventScheduledFutureMap[closeAd.adUnitId ?: ""] = it
            }
        }
    }

    //尝试重新加载广告
    private fun scheduledLoadAd(adUnitId: String?) {
        // Builds or reuses one ScheduledRunnable per unit and posts it through TimerManager. The
        // builder receives a base of 2, a multiple of 2 and a cap of Long.MAX_VALUE, in seconds.
        if (adUnitId.isNullOrBlank()) {
            return
        }
        LogUtils.d("${tag}, scheduledLoadAd, adUnitId = $adUnitId")
        // Reusing the stored runnable keeps its schedule state across consecutive failures until
        // onAdLoaded removes it.
        var scheduledRunnable: ScheduledRunnable? = scheduledRunnableReloadMap[adUnitId]
        if (null == scheduledRunnable) {
            scheduledRunnable = ScheduledRunnable.Builder()
                .setBaseScheduledTime(2f)
                .setScheduledMultiple(2f)
                .setMaxScheduledTime(Long.MAX_VALUE)
                .setTimeUnit(TimeUnit.SECONDS)
                .setRunnable(object : ScheduledRunnable.Runnable {
                    override fun run(runnable: ScheduledRunnable) {
                        LogUtils.d("${tag}, ScheduledRunnable#run() auto load ad[${adUnitId}]")
                        // The retry reloads without reissue, so a non-Activity context works only
                        // when adMap already holds the unit.
                        if (null != context) {
                            ThreadHelper.postUIThread {
                                loadAd(context!!, adUnitId)
                            }
                        } else {
                            LogUtils.e("The mContext is null. Can't load ad[${adUnitId}]")
                        }
                    }
                })
                .build()
            scheduledRunnableReloadMap[adUnitId] = scheduledRunnable
        }

        var scheduledFuture = TimerManager.postScheduledRunnable(scheduledRunnable)
        // Replaces any earlier future for the unit without cancelling it. Only the latest one is
        // cancelled by loadInterstitialAd or onAdLoaded.
        scheduledAutoAdReloadMap[adUnitId] = scheduledFuture
    }
}
