/*
 * Loads, caches, shows and reloads AdMob rewarded ads, keyed by ad unit id. Each load goes through
 * loadAd, which skips units that are cached or in flight, marks the unit as loading and starts
 * RewardedAd.load on the UI thread with a per-unit listener. That listener stores the ad in adMap
 * and can schedule an expiry that drops and reloads it. Failed loads and failed shows queue a
 * retry through scheduledLoadAd, which the next explicit load or a successful load cancels.
 * showRewardedAd takes the cached ad, cancels its expiry, wires the content, paid and reward
 * callbacks to the app listeners, shows it and removes it from the cache. The dismiss callback and
 * handleGameActivityOnResume share currentAdData and closeEventScheduledFutureMap to choose
 * between the SDK's dismiss and a reissued close.
 */
package com.wellevex.ad.platform.admob.manager.reward

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.WellevexRewardItem
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.admob.manager.AdRequestCreator
import com.wellevex.ad.platform.admob.manager.FullScreenContentListener
import com.wellevex.ad.platform.admob.utils.TransUtils
import com.wellevex.ad.platform.protocol.manager.IRewardedAdManager
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import com.wellevex.common.utils.ScheduledRunnable
import com.wellevex.common.utils.TimerManager
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class RewardedAdManager : IRewardedAdManager {
    val tag = "RewardedAdManager"

    /**
     * Set when an ad is shown. It is cleared when handleGameActivityOnResume hands the ad to a
     * reissue, or when a dismiss is handled normally, so non-null means a shown ad whose close is
     * not yet accounted for.
     */
    var currentAdData: AdData? = null

    /**
     * Expiry futures per unit. The map is created on the first scheduled expiry, and
     * showRewardedAd cancels and removes the unit's entry.
     */
    var scheduledFutureMap: ConcurrentHashMap<String, ScheduledFuture<*>>? = null
    /**
     * Pending reissued-close tasks per unit, created on first use by handleGameActivityOnResume.
     * The entry is taken either by the normal dismiss or by the task itself.
     */
    var closeEventScheduledFutureMap: ConcurrentHashMap<String, ScheduledFuture<*>>? = null

    private val adTypeInBI = BIDataUtils.getAdType(2)

    /**
     * The context from the latest loadRewardedAd call, used by retries, expiry reloads and
     * auto-preload. If it is still null when a retry runs, the retry only logs.
     */
    var mContext: Context? = null
    /**
     * An entry means the ad is loaded and not yet shown. showRewardedAd removes it and the expiry
     * task drops it.
     */
    val adMap = ConcurrentHashMap<String,  RewardedAd>()
    /**
     * True while a request is in flight. After completion the entry stays as false, so
     * isRewardedAdUnitId still counts units that were requested but not loaded.
     */
    val adLoadingMap = ConcurrentHashMap<String, Boolean>()
    private val adLoadListenerMap = ConcurrentHashMap<String, RewardedAdLoadListener>()

    var scheduledAutoAdReloadMap = ConcurrentHashMap<String, ScheduledFuture<*>?>()
    /**
     * Retry runnables are reused across repeated failures of a unit and dropped on a successful
     * load, so the next failure builds a fresh one.
     */
    var scheduledRunnableReloadMap = ConcurrentHashMap<String, ScheduledRunnable?>()


    private var adLoadListener: OnRewardedAdLoadListener? = null
    private var adShowListener: OnRewardedAdShowListener? = null
    private var adPaidEventListener: OnAdPaidEventListener? = null

    private val adShowListenerMap = ConcurrentHashMap<String, FullScreenContentListener<RewardedAd>>()

    /**
     * Clearing the cached per-unit listeners makes the next loadAd build wrappers around this new
     * listener.
     */
    override fun setRewardedAdLoadListener(loadListener: OnRewardedAdLoadListener)  {
        adLoadListener = loadListener
        adLoadListenerMap.clear()
    }

    override fun setRewardedAdShowListener(adShowListener: OnRewardedAdShowListener) {
        this.adShowListener = adShowListener
    }

    override fun setOnPaidEventListener(adPaidEventListener: OnAdPaidEventListener) {
        this.adPaidEventListener = adPaidEventListener
    }

    /**
     * Loads nothing and only logs if the id list is empty or no load listener was set. Duplicate
     * ids in the list are stopped by loadAd's in-flight guard.
     */
    override fun loadRewardedAd(context: Context, adUnitIds: List<String>?) {
        this.mContext = context
        if (adUnitIds == null || adUnitIds.isEmpty()) {
            LogUtils.e("$tag, AdUnitIds is null or empty.")
            return
        }
        if (adLoadListener == null) {
            LogUtils.e("$tag, 加载广告前，请先设置广告事件监听。")
            return
        }
        adUnitIds.forEach { adUnitId ->
            if(scheduledAutoAdReloadMap.containsKey(adUnitId)) {
                LogUtils.d("$tag, call loadRewardedAd, remove the autoReload future [$adUnitId]")
                val future = scheduledAutoAdReloadMap.remove(adUnitId)
                future?.let {
                    if(!future.isDone) {
                        future.cancel(true)
                    }
                }
            }
            BILogTrack.log("sdk_adrequest", BIDataUtils.getGameCallAdRequestData(adTypeInBI, adUnitId))
            loadAd(context, adUnitId)
        }
    }

    /**
     * Guards run in order: blank id, already cached, already loading. An ad that is already cached
     * is not refreshed until it is shown or expires.
     */
    internal fun loadAd(context: Context, adUnitId: String) {
        LogUtils.d("Load rewarded ad, adUnitId = $adUnitId")
        if (adUnitId.isBlank()) {
            LogUtils.e("$tag, Ignore, the rewarded adUnitId is blank.")
            return
        }
        if (adMap.containsKey(adUnitId)) {
            LogUtils.e("$tag, Ignore load rewarded ad[$adUnitId], had loaded.")
            return
        }
        if(adLoadingMap.get(adUnitId) == true) {
            LogUtils.e("$tag, Ignore, the rewarded ad[$adUnitId] is loading.")
            return
        }
        var adLoadListener: RewardedAdLoadListener? = adLoadListenerMap.get(adUnitId)
        if(adLoadListener == null) {
            // The local variable shadows the field, so this.adLoadListener is the listener set by
            // setRewardedAdLoadListener. The listener is cached per unit and keeps the context and
            // outer listener from its first creation until a new load listener is set.
            adLoadListener = object: RewardedAdLoadListener(adUnitId, this.adLoadListener) {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    // A success cancels the pending retry and drops its runnable.
                    if(scheduledAutoAdReloadMap.containsKey(adUnitId)) {
                        LogUtils.d("$tag, adLoad success, remove the autoReload future [$adUnitId]")
                        val future = scheduledAutoAdReloadMap.remove(adUnitId)
                        future?.let {
                            if(!future.isDone) {
                                future.cancel(true)
                            }
                        }
                    }
                    if(scheduledRunnableReloadMap.containsKey(adUnitId)) {
                        LogUtils.d("$tag, adLoad success, remove the scheduledRunnable [$adUnitId]")
                        scheduledRunnableReloadMap.remove(adUnitId)
                    }

                    // The ad is stored and the loading flag cleared before the app is notified, so
                    // getAdLoadedStatus returns 1 inside the app's callback.
                    adMap[adUnitId] = rewardedAd
                    adLoadingMap[adUnitId] = false
                    // Drop and reload the ad once it has expired
                    if (AdConfig.getInstance().isEnableAdExpiredScheduled) {
                        LogUtils.d("$tag, Rewarded, Start the scheduled, expiredTime = ${AdConfig.getInstance().expiredTime}, timeUnit = ${AdConfig.getInstance().expiredTimeUnit}")
                        // The task removes the ad before calling loadAd, because loadAd ignores
                        // units still in adMap.
                        val scheduledFuture = ThreadHelper.schedule(AdConfig.getInstance().expiredTime, AdConfig.getInstance().expiredTimeUnit) {
                            LogUtils.e("$tag, The Rewarded Ad is expired. adUnitId = $adUnitId, auto to reload the ad.")
                            adMap.remove(adUnitId)
                            loadAd(context, adUnitId)
                            scheduledFutureMap?.remove(adUnitId)
                        }
                        if (scheduledFutureMap == null) {
                            scheduledFutureMap = ConcurrentHashMap()
                        }
                        scheduledFuture?.let {
                            scheduledFutureMap?.put(adUnitId, it)
                        }
                    }
                    // The app hears of the ad once it is stored, so it reads as ready there.
                    super.onAdLoaded(rewardedAd)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // The app is told before the loading flag is cleared, so getAdLoadedStatus
                    // still returns 3 inside its failure callback. A retry is queued afterwards.
                    super.onAdFailedToLoad(loadAdError)
                    adLoadingMap[adUnitId] = false
                    scheduledLoadAd(adUnitId)
                }
            }
            adLoadListenerMap[adUnitId] = adLoadListener
        }
        
        // The flag is set before the load is posted, so a second call made before the UI-thread
        // job runs is ignored.
        adLoadingMap[adUnitId] = true
        BILogTrack.log("sdk_adrequestinner", BIDataUtils.getAdRequestInnerData(adTypeInBI, adUnitId, AdSessionIDManager.generateAndSaveAdSessionID(adUnitId)))
        ThreadHelper.postUIThread {
            RewardedAd.load(
                context,
                adUnitId,
                AdRequestCreator.create(context, 2),
                adLoadListener
            )
        }
    }

    /**
     * A blank id or a unit with no cached ad is reported through the app's show-failure callback
     * with a WellevexAdError, and nothing is shown.
     */
    override fun showRewardedAd(activity: Activity, adUnitId: String?) {
        LogUtils.d("$tag, Call showRewardedAd, $adUnitId")
        if (adUnitId.isNullOrBlank()) {
            val adError = WellevexAdError(2, "adUnitId is null.")
            adShowListener?.onAdFailedToShowFullScreenContent(AdData(""), adError)
            return
        }
        val ad = adMap[adUnitId]
        if (ad == null) {
            val adError = WellevexAdError(2, "Not ready.")
            adShowListener?.onAdFailedToShowFullScreenContent(AdData(adUnitId, ""), adError)
            return
        }
        // Cancelling the expiry keeps the timer from removing and reloading the unit while its ad
        // is on screen.
        val future = scheduledFutureMap?.remove(adUnitId)
        future?.let {
            if (!future.isCancelled) {
                LogUtils.d("$tag, Stop the scheduled, adUnitId = $adUnitId, type = RewardedAd")
                future.cancel(true)
            }
        }
        // Any listener left from an earlier show of this unit is dropped, so every show wraps the
        // current app show listener.
        adShowListenerMap.remove(adUnitId)
        var adShowListener: FullScreenContentListener<RewardedAd>? = adShowListenerMap.get(adUnitId)
        if(adShowListener == null) {
            adShowListener = object: FullScreenContentListener<RewardedAd>(this.adShowListener) {
                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    // Here adData is the listener's own field, filled by updateAdData before show
                    // is called.
                    currentAdData = adData
                    AnrUtils.updateAdCurrentInfo(activity, Mediation.ADMOB.label, adData.mediationAdapterClassName, "rewarded_video", adData.responseId)
                }
                override fun onAdDismissedFullScreenContent() {
                    // Removes the entry only if it still maps to this listener, so a newer show's
                    // listener is kept.
                    adShowListenerMap.remove(adUnitId, this)
                    // With no current ad data the close event was either reissued already or is still pending
                    var isErrorClose =  false
                    if(currentAdData == null) {
                        // Example: on resume at t, a task is scheduled for t+2s. If the SDK
                        // dismiss comes at t+1s, the future is pending, so it is cancelled and the
                        // normal close is delivered. If the dismiss comes at t+3s, the task has
                        // already taken the entry and sent the close, so this dismiss is dropped.
                        val future = closeEventScheduledFutureMap?.remove(adUnitId)
                        future?.let {
                            if(!future.isDone) {
                                LogUtils.e("有定时任务，且定时任务还没执行，取消定时任务，使用正常的回调")
                                future.cancel(true)
                                closeEventScheduledFutureMap?.remove(adUnitId)
                            } else {
                                isErrorClose = true
                            }
                        } ?: run {
                            isErrorClose = true
                        }
                    }
                    if(isErrorClose) {
                        LogUtils.e("$tag, sdk had callback the onAdDismissedFullScreenContent event, dismiss the admob event.")
                        return
                    }
                    // Cleared so a later resume does not schedule a reissue for an ad that has
                    // already closed.
                    currentAdData = null

                    LogUtils.d("$tag, 正常回调onAdDismissedFullScreenContent事件")
                    super.onAdDismissedFullScreenContent()
                    LogUtils.d("$tag, The rewardedAd has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                    // Auto-preload needs a stored context. Without one the next ad waits for an
                    // explicit load.
                    if (AdConfig.getInstance().isAutoPreLoadNextAd && mContext != null) {
                        LogUtils.d("Auto to load next rewardedAd.")
                        loadAd(mContext!!, adUnitId)
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    adShowListenerMap.remove(adUnitId, this)
                    super.onAdFailedToShowFullScreenContent(adError)
                    // A failed show starts the same retry path as a failed load. The unit's ad was
                    // already removed from adMap after show().
                    scheduledLoadAd(adUnitId)
                }
            }
            adShowListenerMap[adUnitId] = adShowListener
        }
        // AdData is built from the ad's response info, and a null adapter class name or response
        // id becomes an empty string.
        val adData = AdData(
            adUnitId,
            ad.responseInfo.mediationAdapterClassName ?: "",
            TransUtils.transResponseInfo(ad.responseInfo),
            ad.responseInfo.responseId ?: ""
        )
        adShowListener.updateAdData(
            ad,
            adUnitId,
            adData.mediationAdapterClassName,
            ad.responseInfo)
        // Both callbacks are attached before show() so that no early event is missed.
        ad.fullScreenContentCallback = adShowListener
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            val currencyCode = adValue.currencyCode
            val valueMicros = adValue.valueMicros
            val precisionType = adValue.precisionType
            val adValueData = AdValueData("admob", currencyCode, valueMicros, precisionType, "rewarded_video")
            LogEventManger.logFirebasePAMAdValue(2, adValueData)
            // These fields are set after the Firebase call, so at call time that call sees them
            // unset. The later logAdValue and app callback see them filled.
            adValueData.adUnitName = adUnitId
            adValueData.formatLabel = "REWARDED"
            adValueData.adSource = adData.mediationAdapterClassName
            LogEventManger.logAdValue(adValueData)
            adPaidEventListener?.onPaidEvent(2, adData, adValueData)
        }
        // The reward callback sends the SDK's reward type and amount to the app with this show's
        // AdData.
        ad.show(activity) {
            this.adShowListener?.onUserEarnedReward(adData, WellevexRewardItem(it.type, it.amount))
        }
        // After this removal getAdLoadedStatus reports the unit as not loaded, and the next loadAd
        // can request again.
        adMap.remove(adUnitId)
    }

    /**
     * Retries are handed to TimerManager with a runnable built with base time 2, multiple 2 and
     * seconds as the unit. The returned future is stored so that loadRewardedAd or a successful
     * load can cancel it.
     */
    internal fun scheduledLoadAd(adUnitId: String) {
        LogUtils.d("$tag, scheduledLoadAd, adUnitId = $adUnitId")
        var scheduledRun: ScheduledRunnable? = scheduledRunnableReloadMap[adUnitId]
        if(scheduledRun == null) {
            scheduledRun = ScheduledRunnable.Builder()
                .setBaseScheduledTime(2f).setScheduledMultiple(2F).setMaxScheduledTime(Long.MAX_VALUE)
                .setTimeUnit(TimeUnit.SECONDS)
                .setRunnable(object : ScheduledRunnable.Runnable {
                    override fun run(runnable: ScheduledRunnable) {
                        LogUtils.d(
                            "$tag, ScheduledRunnable#run() auto load ad[$adUnitId]"
                        )
                        // The context is checked when the retry runs, not when it is scheduled.
                        if (mContext != null) {
                            ThreadHelper.postUIThread { loadAd(mContext!!, adUnitId) }
                        } else {
                            LogUtils.e("The mContext is null. Can't load ad[$adUnitId]")
                        }
                    }
                })
                .build()
            scheduledRunnableReloadMap[adUnitId] = scheduledRun
        }
        val future = TimerManager.postScheduledRunnable(scheduledRun)
        scheduledAutoAdReloadMap[adUnitId] = future
    }
    /**
     * A cached ad takes precedence over an in-flight request. Any other state, including units
     * never requested, returns 2.
     */
    override fun getAdLoadedStatus(adUnitId: String): Int {
        return if(adMap.containsKey(adUnitId)) {
            1
        } else if(adLoadingMap[adUnitId] == true) {
            3
        } else {
            2
        }
    }

    override fun getLoadedRewardedAdList(): List<String> {
        // Returns a snapshot copy, so later loads and shows do not change the returned list.
        return ArrayList(adMap.keys)
    }

    /**
     * True for any unit that has been requested, not only for units whose ads are ready.
     */
    fun isRewardedAdUnitId(adUnitId: String): Boolean {
        return adMap.containsKey(adUnitId) || adLoadingMap.containsKey(adUnitId)
    }

    /**
     * Only acts if a shown ad has not yet closed. Its data is copied into an AdData flagged as a
     * reissue, and currentAdData is cleared so the dismiss callback knows a reissue is pending.
     */
    fun handleGameActivityOnResume(){
        LogUtils.d("$tag, handleGameActivityOnResume")
        // Reissue the close event if the ad SDK does not deliver it within 2 seconds
        currentAdData?.let {
            LogUtils.e("$tag, 开启定时任务，如果2秒还没有发放close回调，则补发close回调")
            val adData = AdData(it.adUnitId, it.mediationAdapterClassName, it.currentAdapterResponseInfo)
            adData.isSdkReissueEvent = true
            adData.responseId = it.responseId?:""
            currentAdData = null
            val future = ThreadHelper.schedule(2000L, TimeUnit.MILLISECONDS) {
                // The entry is taken first, so a dismiss that already took it keeps the only close.
                if (closeEventScheduledFutureMap?.remove(adData.adUnitId) == null) return@schedule
                LogUtils.e("$tag, Admob没有发放close回调，补发close回调.")
                adShowListener?.onAdDismissedFullScreenContent(adData)
                LogUtils.d("$tag, The rewardedAd has closed.The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                // A reissued close triggers the same auto-preload as a normal dismiss, using the
                // unit id carried in the copied data.
                if (AdConfig.getInstance().isAutoPreLoadNextAd && mContext != null) {
                    LogUtils.d("Auto to load next rewardedAd.")
                    loadAd(mContext!!, adData.adUnitId!!)
                }
                closeEventScheduledFutureMap?.remove(adData.adUnitId)
            }

            future?.let {
                if(null == closeEventScheduledFutureMap ){
                    closeEventScheduledFutureMap  = ConcurrentHashMap()
                }
                // The future is registered only after scheduling, and the 2-second delay gives
                // time for this put to happen before the task looks for its entry.
                closeEventScheduledFutureMap?.put(adData.adUnitId, future)
            }


        }
    }


}
