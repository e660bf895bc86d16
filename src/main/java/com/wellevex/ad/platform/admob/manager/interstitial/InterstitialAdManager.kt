/*
 * Manages AdMob interstitial ads by ad unit id: it loads them, keeps loaded ones ready, shows
 * them, and reloads them after a failure, an expiry or a close. Every load goes through loadAd,
 * which builds one InterstitialAdLoadListener per unit and calls InterstitialAd.load on the UI
 * thread. On success the ad goes into adMap and an optional expiry task starts; on failure
 * scheduledLoadAd queues a timed reload. showInterstitialAd takes the ad out of adMap, stops its
 * expiry task, attaches a FullScreenContentListener and a paid-event handler, and shows it.
 * setInterstitialAdListener must come before any load, and handleGameActivityOnResume works with
 * the dismiss callback through currentAdData and closeEventScheduledFutureMap so that the app gets
 * one close event per shown ad.
 */
package com.wellevex.ad.platform.admob.manager.interstitial

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.admob.manager.AdRequestCreator
import com.wellevex.ad.platform.admob.manager.FullScreenContentListener
import com.wellevex.ad.platform.admob.utils.TransUtils
import com.wellevex.ad.platform.protocol.manager.IInterstitialAdManager
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import com.wellevex.common.utils.ScheduledRunnable
import com.wellevex.common.utils.TimerManager

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Implements IInterstitialAdManager; all per-unit state lives in concurrent maps keyed by ad unit
 * id, because loads, timers and SDK callbacks reach it from several threads.
 */
class InterstitialAdManager : IInterstitialAdManager {
    private val tag = "InterstitialAdManager"
    /**
     * Computed once and passed with every request event this manager logs.
     */
    private val adTypeInBI = BIDataUtils.getAdType(1)

    private var onAdListener: OnInterstitialAdListener? = null
    /**
     * Each load listener is cached per ad unit and reused for every reload of that unit. It
     * captures onAdListener when it is built, so the cache is cleared whenever the app listener is
     * replaced.
     */
    private val adLoadListenerMap = ConcurrentHashMap<String, InterstitialAdLoadListener>()
    private val adShowListenerMap =
        ConcurrentHashMap<String, FullScreenContentListener<InterstitialAd>>()
    /**
     * Held weakly so that a shown ad does not keep its activity alive; onAdShowedFullScreenContent
     * reads it to report the ad to AnrUtils.
     */
    private val adShowActivityMap = ConcurrentHashMap<String, WeakReference<Activity>>()

    private var onAdPaidEventListener: OnAdPaidEventListener? = null
    /**
     * Holds only ads that are ready to show. An entry is removed when the ad is shown, expires or
     * is dismissed, and getAdLoadedStatus and getLoadedInterstitialAdList read this map.
     */
    private val adMap = ConcurrentHashMap<String, InterstitialAd>()

    //adUnitId, 当前这个adUnitId是否正在加载广告
    private val adLoadingMap = ConcurrentHashMap<String, Boolean>()
    /**
     * Expiry tasks of loaded ads, keyed by ad unit. The map is created lazily by the first
     * successful load while expiry is enabled.
     */
    private var scheduledFutureMap: ConcurrentHashMap<String, ScheduledFuture<*>>? = null

    //广告加载失败后，定时重新加载广告，某些情况广告加载一直失败
    private val scheduledAutoAdReloadMap = ConcurrentHashMap<String, ScheduledFuture<*>>()
    /**
     * One retry runnable per unit is reused across failed loads. It is dropped on a successful
     * load, so the next failure after a success builds a fresh one.
     */
    private val scheduledRunnableReloadMap = ConcurrentHashMap<String, ScheduledRunnable>()
    /**
     * Pending reissued-close tasks started by handleGameActivityOnResume. A real dismiss that
     * finds an entry here cancels it and delivers its own close instead.
     */
    private var closeEventScheduledFutureMap: ConcurrentHashMap<String, ScheduledFuture<*>>? = null

    /**
     * The last context passed to loadInterstitialAd. Expiry, retry and auto-preload reloads all
     * use it.
     */
    private var mContext: Context? = null
    /**
     * Non-null only while an ad is on screen and no close has been sent or scheduled yet. Dismiss
     * and resume handling use it to decide which of them delivers the close.
     */
    private var currentAdData: AdData? = null

    override fun setInterstitialAdListener(loadListener: OnInterstitialAdListener) {
        onAdListener = loadListener
        // Clearing both caches makes the next load and show build new listeners bound to the new
        // app listener.
        adLoadListenerMap.clear()
        adShowListenerMap.clear()
    }

    override fun setOnPaidEventListener(listener: OnAdPaidEventListener) {
        onAdPaidEventListener = listener
    }

    override fun loadInterstitialAd(context: Context, adUnitIds: List<String>?) {
        // The context is stored before validation, so even a call with an empty list updates the
        // context used by later automatic reloads.
        mContext = context
        if (adUnitIds.isNullOrEmpty()) {
            LogUtils.e("AdUnitIds is null or empty.")
            return
        }
        if (onAdListener == null) {
            LogUtils.e("加载广告前，请先设置广告事件监听。")
            return
        }

        for (adUnitId in adUnitIds) {
            //加载广告前，先取消自动重新加载
            if (scheduledAutoAdReloadMap.containsKey(adUnitId)) {
                LogUtils.d("${tag}, call loadInterstitialAd, remove the autoReload future [${adUnitId}]")
                val future = scheduledAutoAdReloadMap.remove(adUnitId)
                // A pending retry is cancelled so that the explicit load and the timer do not both
                // start a request for the same unit.
                if (future != null && !future.isDone) {
                    future.cancel(true)
                }
            }
            BILogTrack.log(
                "sdk_adrequest", BIDataUtils.getGameCallAdRequestData(
                    adTypeInBI,
                    adUnitId
                )
            )
            //开始加载广告
            loadAd(context, adUnitId)
        }

    }

    /**
     * Duplicate requests do nothing. For example, if loadAd("X") is called twice before X's
     * callback arrives, the second call sees adLoadingMap["X"] == true and returns; once X is
     * loaded, calls return on the adMap check until the ad is shown or expires.
     */
    private fun loadAd(context: Context, adUnitId: String) {
        LogUtils.d("Load interstitial ad, adUnitId = $adUnitId")
        if (adUnitId.isBlank()) {
            LogUtils.e("Ignore, the interstitial adUnitId is blank.")
            return
        }
        if (adMap.containsKey(adUnitId)) {
            LogUtils.e("Ignore load interstitial ad[$adUnitId], had loaded.")
            return
        }
        if (adLoadingMap[adUnitId] == true) {
            LogUtils.e("Ignore, the interstitial ad[$adUnitId] is loading.")
            return
        }
        //创建adLoadListener
        var interstitialAdLoadListener = adLoadListenerMap[adUnitId]
        if (interstitialAdLoadListener == null) {
            interstitialAdLoadListener =
                object : InterstitialAdLoadListener(adUnitId, onAdListener) {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        //清除重新加载的定时任务
                        if (scheduledAutoAdReloadMap.containsKey(adUnitId)) {
                            LogUtils.d("$tag, adLoad success, remove the autoReload future [${adUnitId}]")
                            val future = scheduledAutoAdReloadMap.remove(adUnitId)
                            if (future != null && !future.isDone) {
                                future.cancel(true)
                            }
                        }

                        if (scheduledRunnableReloadMap.containsKey(adUnitId)) {
                            LogUtils.d("$tag, adLoad success, remove the scheduledRunnable [${adUnitId}]")
                            scheduledRunnableReloadMap.remove(adUnitId)
                        }

                        // The ad is stored and the loading flag cleared before the expiry task
                        // starts, so a reload fired by that task passes the guards in loadAd.
                        adMap[adUnitId] = interstitialAd
                        adLoadingMap[adUnitId] = false

                        //调用onAdLoaded后，开始设置广告过期的定时任务
                        //设置广告过期自动重新加载
                        if (AdConfig.getInstance().isEnableAdExpiredScheduled) {
                            LogUtils.d("InterstitialAd, Start the scheduled, expiredTime = ${AdConfig.getInstance().expiredTime}, timeUnit = ${AdConfig.getInstance().expiredTimeUnit}")
                            val future =
                                ThreadHelper.schedule(
                                    AdConfig.getInstance().expiredTime,
                                    AdConfig.getInstance().expiredTimeUnit
                                ) {
                                    LogUtils.e("The Interstitial Ad is expired. adUnitId = $adUnitId, auto to reload the ad.")
                                    adMap.remove(adUnitId)

                                    loadAd(context, adUnitId)
                                    //本次定时任务执行完后，就从集合删除数据
                                    scheduledFutureMap?.remove(adUnitId)
                                }

                            //插屏广告
                            if (scheduledFutureMap == null) {
                                scheduledFutureMap = ConcurrentHashMap()
                            }
                            if (future != null) {
                                scheduledFutureMap?.put(adUnitId, future)
                            }
                        }
                        // The app hears of the ad once it is stored, so it reads as ready there.
                        super.onAdLoaded(interstitialAd)
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        // The loading flag is reset before the retry is queued; otherwise the
                        // retry's loadAd would be rejected as still loading.
                        adLoadingMap[adUnitId] = false
                        scheduledLoadAd(adUnitId)
                    }
                }
            adLoadListenerMap[adUnitId] = interstitialAdLoadListener
        }
        // Marked as loading before the request is posted, so repeated calls made before the UI
        // thread runs it are rejected.
        adLoadingMap[adUnitId] = true
        // Each attempt gets a new session id, which is logged with the inner request event.
        val adSessionId = AdSessionIDManager.generateAndSaveAdSessionID(adUnitId)
        BILogTrack.log(
            "sdk_adrequestinner",
            BIDataUtils.getAdRequestInnerData(adTypeInBI, adUnitId, adSessionId)
        )
        val adLoadListener = interstitialAdLoadListener
        // The request always runs on the UI thread, because loadAd is also reached from timer
        // threads through the expiry task.
        ThreadHelper.postUIThread {
            // Create an ad request.

            InterstitialAd.load(
                context,
                adUnitId,
                AdRequestCreator.create(context, 1),
                adLoadListener as InterstitialAdLoadCallback
            )
        }
    }

    /**
     * Also true for any unit that was ever requested and has since been shown or failed, because
     * the shown code sets adLoadingMap entries to false but never removes them.
     */
    fun isInterstitialAdUnitId(adUnitId: String): Boolean {
        return adMap.containsKey(adUnitId) || adLoadingMap.containsKey(adUnitId)
    }

    /**
     * Returns 1 when the ad is in adMap, 3 while a request is in flight, and 2 in every other
     * case, including units never requested, failed loads and ads already shown.
     */
    override fun getAdLoadedStatus(adUnitId: String): Int {
        if (adMap.containsKey(adUnitId)) {
            return 1
        } else if (adLoadingMap[adUnitId] == true) {
            return 3
        } else {
            return 2
        }
    }

    override fun showInterstitialAd(activity: Activity, adUnitId: String?) {
        LogUtils.d("Call showInterstitialAd, $adUnitId")
        // A blank or null id is reported through the listener with code 2 and an AdData built from
        // an empty string, not by throwing.
        if (adUnitId.isNullOrBlank()) {
            val wellevexAdError = WellevexAdError(
                2,
                "adUnitId is null."
            )
            onAdListener?.onAdFailedToShowFullScreenContent(
                AdData(""), wellevexAdError
            )
            return
        }
        val interstitialAd = adMap[adUnitId]
        if (interstitialAd == null) {
            val wellevexAdError = WellevexAdError(
                2,
                "Not ready."
            )

            onAdListener?.onAdFailedToShowFullScreenContent(
                AdData(adUnitId, ""), wellevexAdError
            )
            return
        }

        //需要重新设置广告回调
        val future = scheduledFutureMap?.remove(adUnitId)
        if (future != null && !future.isCancelled) {
            LogUtils.d("Stop the scheduled, adUnitId = $adUnitId, type = InterstitialAd")
            //停止掉定时任务
            future.cancel(true)
        }


        var fullScreenContentListener = adShowListenerMap[adUnitId]
        if (fullScreenContentListener == null) {
            fullScreenContentListener = object :
                FullScreenContentListener<InterstitialAd>(onAdListener) {

                // The ad was already removed from adMap when it was shown, so a failed show queues
                // a retry to make the unit ready again.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    scheduledLoadAd(adUnitId)

                }


                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()

                    // Marks an ad as on screen; handleGameActivityOnResume reads this to decide
                    // whether a close may still be owed.
                    currentAdData = adData
                    adShowActivityMap[adUnitId]?.get()?.let { showActivity ->
                        AnrUtils.updateAdCurrentInfo(
                            showActivity,
                            Mediation.ADMOB.label,
                            adData.mediationAdapterClassName,
                            "interstitial",
                            adData.responseId
                        )
                    }
                }

                // If currentAdData is null, the resume handler already took the close. If that
                // handler's task is still pending, it is cancelled and this callback delivers the
                // close normally; if the task has run, or no close was owed, this callback is
                // dropped. The result is a single close either way.
                override fun onAdDismissedFullScreenContent() {

                    //currentAdData为空说明close回调已补发
                    var alreadyCallClosed = (currentAdData == null)
                    if (alreadyCallClosed) {
                        val closedFuture = closeEventScheduledFutureMap?.remove(adUnitId)
                        if (closedFuture != null && !closedFuture.isDone) {
                            LogUtils.e("有定时任务，且定时任务还没执行，取消定时任务，使用正常的回调")
                            closedFuture.cancel(true)
                            closeEventScheduledFutureMap?.remove(adUnitId)
                            alreadyCallClosed = false
                        }
                    }
                    if (alreadyCallClosed) {
                        LogUtils.e("$tag, sdk had callback the onAdDismissedFullScreenContent event, dismiss the admob event.")
                        return
                    }
                    currentAdData = null
                    LogUtils.d("$tag, 正常回调onAdDismissedFullScreenContent事件")
                    super.onAdDismissedFullScreenContent()

                    adMap.remove(adUnitId)

                    LogUtils.d("$tag, The interstitialAd has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                    //自动重新加载广告逻辑
                    if (AdConfig.getInstance().isAutoPreLoadNextAd) {
                        if (mContext != null) {
                            LogUtils.d("Auto to load next interstitialAd.")
                            loadAd(mContext!!, adUnitId)
                        }
                    }
                }
            }
            adShowListenerMap[adUnitId] = fullScreenContentListener
        }
        // A null adapter class name or response id from responseInfo becomes an empty string.
        val adData = AdData(
            adUnitId,
            interstitialAd.responseInfo.mediationAdapterClassName ?: "",
            TransUtils.transResponseInfo(interstitialAd.responseInfo),
            interstitialAd.responseInfo.responseId ?: ""
        )
        fullScreenContentListener.updateAdData(
            interstitialAd,
            adUnitId,
            adData.mediationAdapterClassName,
            interstitialAd.responseInfo
        )
        interstitialAd.fullScreenContentCallback = fullScreenContentListener
        // Every paid event is logged to Firebase first, then tagged with the unit id, the "INTER"
        // label and the adapter name for the general value log, and finally passed to the app
        // listener with the same AdData.
        interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
            val currencyCode = adValue.currencyCode
            val valueMicros = adValue.valueMicros
            val precisionType = adValue.precisionType

            val adValueData =
                AdValueData(
                    "admob",
                    currencyCode,
                    valueMicros,
                    precisionType,
                    "interstitial"
                )
            LogEventManger.logFirebasePAMAdValue(1, adValueData)
            adValueData.adUnitName = adUnitId
            adValueData.formatLabel = "INTER"
            adValueData.adSource = adData.mediationAdapterClassName
            LogEventManger.logAdValue(adValueData)

            onAdPaidEventListener?.onPaidEvent(1, adData, adValueData)
        }
        // The activity is recorded before show so that onAdShowedFullScreenContent can find it.
        adShowActivityMap[adUnitId] = WeakReference(activity)
        interstitialAd.show(activity)
        // Removing the ad right after show means the same object cannot be shown twice, and
        // getAdLoadedStatus reports 2 while it is on screen.
        adMap.remove(adUnitId)

    }

    /**
     * 创建定时任务，一定时间后，自动重新加载广告
     */
    private fun scheduledLoadAd(adUnitId: String) {
        // The runnable is configured with a base time of 2.0, a multiple of 2.0 and
        // TimeUnit.SECONDS, with Long.MAX_VALUE as its maximum time. It is posted to TimerManager
        // on every failure.
        LogUtils.d("$tag, scheduledLoadAd, adUnitId = $adUnitId")
        var scheduledRunnable = scheduledRunnableReloadMap[adUnitId]
        if (scheduledRunnable == null) {
            //创建ScheduledRunnable对象
            scheduledRunnable =
                ScheduledRunnable.Builder().setBaseScheduledTime(2.0f).setScheduledMultiple(2.0f)
                    .setMaxScheduledTime(Long.MAX_VALUE).setTimeUnit(TimeUnit.SECONDS)
                    .setRunnable(object : ScheduledRunnable.Runnable {
                        override fun run(runnable: ScheduledRunnable) {
                            LogUtils.d("$tag, ScheduledRunnable#run() auto load ad[${adUnitId}]")
                            //自动重新加载广告
                            if (mContext != null) {
                                // The retry's load is posted to the UI thread. If no context was
                                // ever stored, the retry only logs and no further retry is queued.
                                ThreadHelper.postUIThread {
                                    loadAd(mContext!!, adUnitId)
                                }
                            } else {
                                LogUtils.e("The mContext is null. Can't load ad[${adUnitId}]")
                            }
                        }
                    }).build()

            scheduledRunnableReloadMap[adUnitId] = scheduledRunnable
        }
        val future = TimerManager.postScheduledRunnable(scheduledRunnable)
        // The future is kept so that loadInterstitialAd and a successful load can cancel a pending
        // retry.
        scheduledAutoAdReloadMap[adUnitId] = future
    }

    override fun getLoadedInterstitialAdList(): MutableList<String> {
        // Returns a copy, so the caller's list does not change as ads load or are shown.
        return ArrayList<String>(adMap.keys)
    }

    /**
     * When the game activity resumes while an ad is still marked as on screen, the close is taken
     * over. For example, with a resume at t=0: if AdMob dismisses at t=0.5 s, that callback
     * cancels this task and delivers the close; if nothing comes by t=2 s, this task sends a
     * reissued close, and a later AdMob dismiss is dropped.
     */
    fun handleGameActivityOnResume() {
        LogUtils.d("$tag, handleGameActivityOnResume")
        if (null != currentAdData) {
            LogUtils.e("$tag, 开启定时任务，如果2秒还没有发放close回调，则补发close回调")
            val adData = AdData(
                currentAdData?.adUnitId,
                currentAdData?.mediationAdapterClassName,
                currentAdData?.currentAdapterResponseInfo
            )
            // Flags the event so listeners can tell a close sent by the SDK from one reported by
            // AdMob.
            adData.setSdkReissueEvent(true)
            adData.responseId = currentAdData?.responseId ?: ""
            // Cleared now so that a dismiss arriving before the timer fires takes the path that
            // checks for this pending task.
            currentAdData = null
            val future =
                ThreadHelper.schedule(
                    2000L, TimeUnit.MILLISECONDS
                ) {
                    // The entry is taken first, so a dismiss that already took it keeps the only close.
                    if (closeEventScheduledFutureMap?.remove(adData.adUnitId) == null) return@schedule
                    LogUtils.e("$tag, Admob没有发放close回调，补发close回调.")
                    onAdListener?.onAdDismissedFullScreenContent(adData)
                    adMap.remove(adData.adUnitId)

                    LogUtils.d("$tag, The interstitialAd has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                    //自动重新加载广告逻辑
                    if (AdConfig.getInstance().isAutoPreLoadNextAd) {
                        if (mContext != null) {
                            LogUtils.d("Auto to load next rewardedAd.")
                            loadAd(mContext!!, adData.adUnitId)
                        }
                    }

                    //本次定时任务执行完后，就从集合删除数据
                    closeEventScheduledFutureMap?.remove(adData.adUnitId)
                }
            // The future is stored under the unit id, which is the key both the dismiss callback
            // and the task itself use to claim the close.
            if (future != null) {
                if (closeEventScheduledFutureMap == null) {
                    closeEventScheduledFutureMap = ConcurrentHashMap()
                }
                closeEventScheduledFutureMap?.put(adData.adUnitId, future)
            }
        }
    }
}
