/*
 * Manages MAX rewarded ads per ad unit id. Each unit gets one MultiRewardedAd, created on its
 * first load through the public loadRewardedAd with an Activity, and its callbacks are passed to
 * the game's load, show and paid listeners. The private loadRewardedAd cancels any pending retry
 * and skips units already loaded or loading. A load failure posts a ScheduledRunnable retry, while
 * a close or a show failure starts a new load. currentAdData and callShowAd follow the ad on
 * screen, so handleGameActivityOnResume can send a substitute close after 2 seconds and onAdClose
 * can tell a real close from a duplicate.
 */
package com.wellevex.ad.platform.max.manager.reward

import android.app.Activity
import android.content.Context
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.WellevexRewardItem
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.protocol.manager.IRewardedAdManager
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import com.wellevex.common.utils.ScheduledRunnable
import com.wellevex.common.utils.TimerManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class MultiRewardedAdManagerImpl : IRewardedAdManager {
    private val tag = "MultiRewardedAdManager"
    private var onAdLoadListener: OnRewardedAdLoadListener? = null
    private var onAdShowListener: OnRewardedAdShowListener? = null
    private var onAdPaidEventListener: OnAdPaidEventListener? = null
    /**
     * Used only as the ad type of the sdk_adrequest BI event logged in the public loadRewardedAd.
     */
    private val adTypeInBI = BIDataUtils.getAdType(2)

    /**
     * Max的rewarded广告，同一个adUnitId下的广告共享一个MultiRewardedAd实例
     */
    private var multiRewardedAdMap = ConcurrentHashMap<String, MultiRewardedAd>()

    /**
     * 打点变量：callShowAd，是否调用了广告展示，
     * 在showRewardedAd()中置为true，在onAdShow()中置为false
     */
    private var callShowAd = false

    /**
     * 当前展示的广告信息
     * 在onAdShow()中赋值，在onAdClose()或handleGameActivityOnResume()中置空。
     * 用于max sdk没有回调onAdHidden()事件时补发close回调。
     */
    private var currentAdData: AdData? = null

    /**
     * 补发close回调的定时任务map，
     * 仅当currentAdData != null时在handleGameActivityOnResume()中开启，2s后执行。
     */
    private var closeEventScheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /**
     * 广告加载逻辑的定时器任务map
     */
    private var scheduledAutoAdReloadMap = ConcurrentHashMap<String, ScheduledFuture<*>?>()

    /**
     * 广告加载失败重新加载逻辑的定时器任务，内部使用map
     */
    private var scheduledRunnableReloadMap = ConcurrentHashMap<String, ScheduledRunnable?>()

    /**
     * 广告加载成功缓存状态map
     */
    private var loadedAdMap = ConcurrentHashMap<String, Boolean>()

    /**
     * 广告请求中状态保持map
     */
    private val loadingAdMap = ConcurrentHashMap<String, Boolean>()

    /**
     * Set by the public loadRewardedAd after the Activity check passes, and read only in onAdShow
     * to update the ANR ad info.
     */
    private var context: Context? = null

    /**
     * 获取广告Loaded状态：三种状态
     * 注：
     * 状态：1 LOADED, 2 UN_LOAD, 3 LOADING
     */
    override fun getAdLoadedStatus(adUnitId: String?): Int {
        // Readiness comes from MultiRewardedAd.isReady(), not loadedAdMap, and a showing ad counts
        // as 2 even when ready. For example, a ready unit on which showAd was just called returns
        // 2, not 1.
        if (adUnitId.isNullOrBlank()) {
            return 2
        }
        val multiRewardedAd = multiRewardedAdMap[adUnitId] ?: return 2
        if (multiRewardedAd.isShowing()) {
            return 2
        }
        if (multiRewardedAd.isReady()) {
            return 1
        }
        if (loadingAdMap[adUnitId] == true) {
            return 3
        }
        return 2
    }

    /**
     * 设置广告加载监听
     */
    override fun setRewardedAdLoadListener(listener: OnRewardedAdLoadListener) {
        // Each setter replaces the previous listener, so only one listener of each kind gets
        // callbacks.
        this@MultiRewardedAdManagerImpl.onAdLoadListener = listener
    }

    override fun setRewardedAdShowListener(listener: OnRewardedAdShowListener) {
        this@MultiRewardedAdManagerImpl.onAdShowListener = listener
    }

    override fun setOnPaidEventListener(listener: OnAdPaidEventListener) {
        this@MultiRewardedAdManagerImpl.onAdPaidEventListener = listener
    }

    override fun loadRewardedAd(context: Context, adUnitIds: List<String>?) {
        if (adUnitIds.isNullOrEmpty()) {
            LogUtils.d("$tag loadRewardedAd error, the adUnitIds is null.")
            return
        }
        // MultiRewardedAd is built with an Activity, so a non-Activity context returns before any
        // BI event or load.
        val activity = context as? Activity
        if (activity == null) {
            LogUtils.d("$tag loadRewardedAd error, the context is not activity.")
            return
        }

        this.context = context
        for (adUnitId in adUnitIds) {
            if (adUnitId.isBlank()) {
                continue
            }

            // Logged for every non-blank id, even when the load below is then ignored because the
            // unit is loaded or loading.
            BILogTrack.log(
                "sdk_adrequest", BIDataUtils.getGameCallAdRequestData(
                    adTypeInBI, adUnitId
                )
            )

            loadRewardedAd(activity, adUnitId)
        }
    }

    private fun loadRewardedAd(activity: Activity?, adUnitId: String) {
        // An explicit load replaces a pending retry timer, and this cancel runs even if the load
        // is then skipped. scheduledRunnableReloadMap is left as it is, so the retry runnable is
        // kept.
        if (scheduledAutoAdReloadMap.containsKey(adUnitId)) {
            LogUtils.d("$tag, call loadRewardedAd, remove the autoReload future [$adUnitId]")
            val future = scheduledAutoAdReloadMap.remove(adUnitId)
            if (future != null && future.isDone.not()) {
                future.cancel(true)
            }
        }
        // Stays true from onAdLoaded until showRewardedAd or onAdLoadFailed sets it to false.
        if (loadedAdMap[adUnitId] == true) {
            LogUtils.e("$tag Ignore, the reward ad[$adUnitId] had loaded.")
            return
        }

        if (loadingAdMap[adUnitId] == true) {
            LogUtils.e("$tag Ignore, the reward ad[$adUnitId] is loading.")
            return
        }

        var multiRewardedAd = multiRewardedAdMap[adUnitId]

        // 传入activity时创建MultiRewardedAd
        if (multiRewardedAd == null && null != activity) {
            LogUtils.d("$tag loadRewardedAd create the multiRewardedAd[$adUnitId]")
            multiRewardedAd = MultiRewardedAd(activity, adUnitId, rewardedAdListener)
            multiRewardedAdMap[adUnitId] = multiRewardedAd
        }

        if (multiRewardedAd == null) {
            LogUtils.d("$tag multiRewardedAd[$adUnitId] is null.")
            return
        }

        // 广告已在展示逻辑中，忽略广告加载
        if (multiRewardedAd.isShowing()) {
            LogUtils.d("$tag multiRewardedAd[$adUnitId] is showing, ignore load")
            return
        }

        // Set before loadAd so that a call arriving meanwhile is ignored. onAdLoaded,
        // onAdLoadFailed or the substitute close clears it.
        loadingAdMap[adUnitId] = true

        // 请求广告
        multiRewardedAd.loadAd()
    }

    /**
     * Used by the retry timer, onAdClose, onAdShowFailed and the substitute close, none of which
     * has an Activity.
     */
    private fun loadRewardedAd(adUnitId: String) {
        loadRewardedAd(null, adUnitId)
    }

    /**
     * One listener is shared by every MultiRewardedAd, and all its state changes are keyed by
     * adData.adUnitId.
     */
    private val rewardedAdListener = object : OnMultiRewardedAdListener {

        override fun onAdLoaded(adData: AdData) {
            val adUnitId = adData.adUnitId

            // 1. 缓存广告
            loadedAdMap[adUnitId] = true
            loadingAdMap[adUnitId] = false

            //2. 广告加载成功，清除自动重新加载定时器任务
            if (scheduledAutoAdReloadMap.containsKey(adUnitId)) {
                LogUtils.d("$tag, adLoad success, remove the autoReload future [$adUnitId]")
                val future = scheduledAutoAdReloadMap.remove(adUnitId)
                if (future != null && future.isDone.not()) {
                    future.cancel(true)
                }
            }

            //3. 清除广告加载失败定时器任务缓存
            if (scheduledRunnableReloadMap.containsKey(adUnitId)) {
                LogUtils.d("$tag, adLoad success, remove the scheduledRunnable [$adUnitId]")
                scheduledRunnableReloadMap.remove(adUnitId)
            }

            // 4. 广告事件回调
            onAdLoadListener?.onRewardedAdLoaded(adData)
        }

        override fun onAdLoadFailed(adData: AdData, error: WellevexAdError) {
            // 1. 重置加载状态
            loadedAdMap[adData.adUnitId] = false
            loadingAdMap[adData.adUnitId] = false

            // 2. 广告加载失败回调
            onAdLoadListener?.onRewardedAdFailedToLoaded(adData, error)

            // 3. 广告加载失败，触发定时器任务，重新加载广告。
            scheduledLoadAd(adData.adUnitId)
        }

        override fun onAdShow(adData: AdData) {
            onAdShowListener?.onAdShowedFullScreenContent(adData)

            // Kept so that a resume without a later onAdClose can build the substitute close from
            // it.
            currentAdData = adData

            // 标识Max sdk已调用广告展示
            callShowAd = false

            context?.run {
                AnrUtils.updateAdCurrentInfo(
                    this, Mediation.MAX.label,
                    adData.mediationAdapterClassName, "rewarded_video",
                    adData.responseId
                )
            }
        }

        override fun onAdShowFailed(adData: AdData, error: WellevexAdError) {
            onAdShowListener?.onAdFailedToShowFullScreenContent(adData, error)

            // showRewardedAd already set loadedAdMap to false, so this reload is not skipped by
            // the loaded check.
            loadRewardedAd(adData.adUnitId)
        }

        override fun onAdClicked(adData: AdData) {
            onAdShowListener?.onAdClick(adData)
        }

        override fun onUserRewarded(adData: AdData, rewardItem: WellevexRewardItem) {
            onAdShowListener?.onUserEarnedReward(adData, rewardItem)
        }

        override fun onAdClose(adData: AdData) {
            // Three cases. If currentAdData is set, the close is delivered normally. If it is null
            // and a substitute is still pending, the substitute is cancelled and this close is
            // delivered. If it is null and no substitute is pending, this close is dropped. For
            // example, with a resume at t0, a real close at t0+1s is delivered once, while a real
            // close at t0+3s comes after the substitute ran and is dropped.
            var isCallAdDismiss = true
            val adUnitId = adData.adUnitId

            // 检查currentAdData缓存
            if (currentAdData == null) {
                // 提前移除定时任务，节省资源
                var closeEventScheduledFuture = closeEventScheduledFutureMap.remove(adUnitId)
                // A pending future means handleGameActivityOnResume took currentAdData but its 2s
                // substitute close has not run yet, so it is cancelled and this real close is
                // delivered instead. A started future has already removed itself from the map, so
                // the removal gives null.
                if (closeEventScheduledFuture != null && closeEventScheduledFuture.isDone.not()) {
                    LogUtils.e("$tag 有定时任务，且定时任务还没执行，取消定时任务，使用正常回调")
                    closeEventScheduledFuture.cancel(true)
                } else {
                    isCallAdDismiss = false
                }
            }

            // 检查打点变量：callShowAd
            // Max sdk没有回调广告展示事件
            if (callShowAd) {
                LogUtils.e("$tag onAdDisplay没有被调用")
                isCallAdDismiss = true
            }

            if (isCallAdDismiss) {
                // Cleared so that a later resume does not schedule a second, substitute close.
                currentAdData = null

                LogUtils.d("$tag 正常回到onAdHidden事件")
                onAdShowListener?.onAdDismissedFullScreenContent(adData)

                // 重新请求广告
                loadRewardedAd(adData.adUnitId)
            } else {
                LogUtils.e("$tag Max sdk had callback the onAdHidden event, dismiss the max event.")
            }
        }

        override fun onAdValue(adData: AdData, adValueData: AdValueData) {
            // The value is logged before the paid listener is called.
            LogEventManger.logAdValue(adValueData)

            onAdPaidEventListener?.onPaidEvent(2, adData, adValueData)
        }
    }

    override fun showRewardedAd(activity: Activity, adUnitId: String?) {
        if (adUnitId.isNullOrBlank()) {
            // Failures are reported through the show listener instead of being thrown, using a
            // synthetic AdData built from the id.
            onAdShowListener?.onAdFailedToShowFullScreenContent(
                AdData("", ""),
                WellevexAdError(
                    1001, "ad is not loaded."
                )
            )
            return
        }
        // 1. 判断广告是否存在
        val multiRewardedAd = multiRewardedAdMap[adUnitId]
        if (multiRewardedAd == null) {
            LogUtils.d("$tag RewardedAd unitId[$adUnitId] is not loaded.")
            onAdShowListener?.onAdFailedToShowFullScreenContent(
                AdData(adUnitId, ""), WellevexAdError(
                    1001, "ad is not loaded."
                )
            )
            return
        }

        // 2. 判断广告是否在展示逻辑中
        if (multiRewardedAd.isShowing()) {
            LogUtils.d("$tag current rewarded ad is showing.")
            onAdShowListener?.onAdFailedToShowFullScreenContent(
                AdData(adUnitId, ""), WellevexAdError(
                    1004, "ad is showing."
                )
            )
            return
        }

        // 3. 清除本地加载成功标识
        loadedAdMap[adUnitId] = false

        // 4. 开启展示广告的打点开关
        callShowAd = true

        // 5. 展示广告
        multiRewardedAd.showAd(activity)
    }

    /**
     * Uses the same test as status 1 in getAdLoadedStatus, ready and not showing, and ignores
     * loadedAdMap.
     */
    override fun getLoadedRewardedAdList(): List<String> {
        val list = ArrayList<String>(multiRewardedAdMap.size)
        for (item in multiRewardedAdMap) {
            if (item.value.isReady() && item.value.isShowing().not()) {
                list.add(item.key)
            }
        }

        return list
    }

    /**
     * 若有广告在展示，2s内Max没有回调close事件，则补发close回调
     */
    fun handleGameActivityOnResume() {
        LogUtils.d("$tag handleGameActivityOnResume")

        // Returns at once unless onAdShow recorded an ad that no close has cleared yet.
        val adData = currentAdData ?: return
        LogUtils.e("$tag 开启定时任务，如果2秒内没发放close回调，则补发close回调")

        // The substitute close carries a copy of the shown ad's ids, and a null responseId becomes
        // an empty string.
        val closedAdInfo = AdData(adData.adUnitId, adData.mediationAdapterClassName, adData.currentAdapterResponseInfo, true).also {
            it.realPlacementId = adData.realPlacementId
            it.responseId = adData.responseId ?: ""
        }
        // Cleared before scheduling. From then on, onAdClose treats a real close either as the
        // replacement for the pending substitute or as a duplicate.
        currentAdData = null

        val future = ThreadHelper.schedule(2000L, TimeUnit.MILLISECONDS) {
            // The task claims its map entry before doing anything. If onAdClose already removed
            // the entry, the real close was delivered and the task stops here.
            if (closeEventScheduledFutureMap.remove(closedAdInfo.adUnitId ?: "") == null) {
                return@schedule
            }
            val multiRewardedAd = multiRewardedAdMap[closedAdInfo.adUnitId]
            // Clears the showing state that MAX never reset, so the status check and the reload
            // below are not blocked by isShowing.
            multiRewardedAd?.unsetShowing()
            LogUtils.d("$tag Max没有回调close事件，补发close回调")
            onAdShowListener?.onAdDismissedFullScreenContent(closedAdInfo)

            LogUtils.d("$tag The rewardedAd has closed. auto load next ad.")
            // Clears the loading flag so the reload below is not ignored.
            loadingAdMap[closedAdInfo.adUnitId ?: ""] = false
            // 重新加载广告
            loadRewardedAd(closedAdInfo.adUnitId)
        }

        if (future != null) {
            // This entry is what both the task and onAdClose check to decide which close wins.
            closeEventScheduledFutureMap[closedAdInfo.adUnitId ?: ""] = future
        }
    }

    /**
     * 监听广告加载失败，触发广告自动重新加载定时器
     */
    private fun scheduledLoadAd(adUnitId: String?) {
        if (adUnitId.isNullOrBlank()) {
            return
        }
        LogUtils.d("$tag, scheduledLoadAd, adUnitId = $adUnitId")
        // 1. 尝试从map中获取ScheduledRunnable，若获取到，直接复用
        var runnable = scheduledRunnableReloadMap[adUnitId]

        // 2. 若没有缓存的ScheduledRunnable，首次创建并缓存
        if (runnable == null) {
            // Configured with a base of 2, a multiple of 2 and a maximum of Long.MAX_VALUE, in
            // seconds. The delay itself is computed inside ScheduledRunnable.
            runnable = ScheduledRunnable.Builder()
                .setBaseScheduledTime(2.0f)
                .setScheduledMultiple(2.0f)
                .setMaxScheduledTime(Long.MAX_VALUE)
                .setTimeUnit(TimeUnit.SECONDS)
                .setRunnable(object : ScheduledRunnable.Runnable {
                    override fun run(runnable: ScheduledRunnable) {
                        LogUtils.d("$tag, ScheduledRunnable#run() auto load ad[$adUnitId]")
                        loadRewardedAd(adUnitId)
                    }
                }).build()

            scheduledRunnableReloadMap[adUnitId] = runnable
        }

        // 3. 执行定时器任务
        val future = TimerManager.postScheduledRunnable(runnable)
        // Each failure overwrites the stored future. A manual load or a successful load cancels
        // it.
        scheduledAutoAdReloadMap[adUnitId] = future
    }
}
