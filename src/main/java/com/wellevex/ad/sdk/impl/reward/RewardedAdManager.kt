/*
 * Loads AdMob rewarded ads by ad unit id, keeps at most one ready ad per id, shows them and passes
 * their events to the app's listeners. Loading runs through loadAd, which marks the id as loading
 * in adLoadingMap and posts RewardedAd.load to the UI thread with a per-id load listener; that
 * listener stores the ad in adMap and can schedule an expiry that drops and reloads it.
 * showRewardedAd takes the ad from adMap, cancels its expiry and attaches a per-id content
 * listener along with paid and reward callbacks. currentAdData is shared by that listener and
 * handleGameActivityOnResume, which together use closeEventScheduledFutureMap to decide which of
 * them sends the close event. A load listener must be set before loading.
 */
package com.wellevex.ad.sdk.impl.reward

import android.app.Activity
import android.content.Context
import android.os.Build
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexRewardItem
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnFullScreenContentCallback
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.sdk.AdRequestCreator
import com.wellevex.ad.sdk.FullScreenContentListener
import com.wellevex.ad.sdk.manager.IRewardedAdManager
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Rewarded ad manager, load、show etc.
 */
class RewardedAdManager : IRewardedAdManager {

    private val tag = RewardedAdManager::class.java.simpleName

    /**
     * Kept from the last loadRewardedAd call and used to preload the next ad after a close; it
     * stays null until that call.
     */
    private var mContext: Context? = null

    private var adLoadListener: OnRewardedAdLoadListener? = null
    private var adShowListener: OnRewardedAdShowListener? = null
    private var adPaidEventListener: OnAdPaidEventListener? = null

    // 存储广告对应的 listener
    private val adLoadListenerMap = ConcurrentHashMap<String, RewardedAdLoadListener>()
    /**
     * One content listener per id, built on the first show and reused; each show refreshes its ad
     * data through updateAdData.
     */
    private val adShowListenerMap = ConcurrentHashMap<String, FullScreenContentListener>()

    // 存储广告
    private val adMap = ConcurrentHashMap<String, RewardedAd>()

    // 存储广告过期的调度任务
    private var scheduledFutureMap: ConcurrentHashMap<String, ScheduledFuture<*>>? = null

    // 存储广告加载状态
    private val adLoadingMap = ConcurrentHashMap<String, Boolean>()

    /**
     * Set when an ad appears full screen and cleared by a normal dismiss or by
     * handleGameActivityOnResume, so non-null means an ad has shown and the app has not yet had
     * its close.
     */
    private var currentAdData: AdData? = null

    /**
     * Created lazily on the first resume that finds an ad on screen; maps an id to its pending
     * one-second close task.
     */
    private var closeEventScheduledFutureMap: ConcurrentHashMap<String, ScheduledFuture<*>>? = null

    override fun setRewardedAdLoadListener(loadListener: OnRewardedAdLoadListener) {
        adLoadListener = loadListener
        // Clearing the cache makes later loads build new listeners that wrap the new load
        // listener; loads already in flight keep the listener they were given.
        adLoadListenerMap.clear()
    }

    override fun setRewardedAdShowListener(adShowListener: OnRewardedAdShowListener) {
        this.adShowListener = adShowListener
    }

    override fun setOnPaidEventListener(adPaidEventListener: OnAdPaidEventListener) {
        this.adPaidEventListener = adPaidEventListener
    }

    /**
     * The context is saved even when a check below fails, and every failed check only logs, so the
     * app gets no callback for a rejected call.
     */
    override fun loadRewardedAd(context: Context, adUnitIds: List<String>?) {
        mContext = context
        if (Build.VERSION.SDK_INT < 19) {
            LogUtils.e("$tag, 广告最低支持API19，低于API19的设备不加载广告")
            return
        }
        if (adUnitIds == null || adUnitIds.isEmpty()) {
            LogUtils.e("$tag, AdUnitIds is null or empty.")
            return
        }
        if (adLoadListener == null) {
            LogUtils.e("$tag, 加载广告前，请先设置广告事件监听。")
            return
        }

        // Ids are loaded one by one; a repeated id in the list is skipped, because the first call
        // has already flagged it as loading.
        for (adUnitId in adUnitIds) {
            loadAd(context, adUnitId)
        }

    }

    private fun loadAd(context: Context, adUnitId: String) {
        LogUtils.d("Load rewarded ad, adUnitId = $adUnitId")
        if (adUnitId.isBlank()) {
            LogUtils.e("$tag, Ignore, the rewarded adUnitId is blank.")
            return
        }
        // A stored ad stays until it is shown, fails to show, is dismissed or expires, so a second
        // load for the same id is ignored until then.
        if (adMap.containsKey(adUnitId)) {
            LogUtils.e("$tag, Ignore load rewarded ad[$adUnitId], had loaded.")
            return
        }
        if (adLoadingMap[adUnitId] == true) {
            LogUtils.e("$tag, Ignore, the rewarded ad[$adUnitId] is loading.")
            return
        }
        var listener = adLoadListenerMap[adUnitId]
        if (listener == null) {
            // Created once per adUnitId and reused until a new load listener is set.
            listener = object : RewardedAdLoadListener(adUnitId, adLoadListener) {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    adMap[adUnitId] = rewardedAd
                    adLoadingMap[adUnitId] = false
                    var scheduledFuture: ScheduledFuture<*>? = null
                    if (AdConfig.getInstance().isEnableAdExpiredScheduled) {
                        LogUtils.d("$tag, Rewarded, Start the scheduled, expiredTime = ${AdConfig.getInstance().expiredTime}, timeUnit = ${AdConfig.getInstance().expiredTimeUnit}")
                        // When the delay passes, the task removes the ad before calling loadAd, so
                        // the adMap check in loadAd passes and a fresh ad is requested.
                        scheduledFuture = ThreadHelper.schedule(
                            AdConfig.getInstance().expiredTime,
                            AdConfig.getInstance().expiredTimeUnit
                        ) {
                            LogUtils.e("$tag, The Rewarded Ad is expired. adUnitId = $adUnitId, auto to reload the ad.")
                            adMap.remove(adUnitId)
                            loadAd(context, adUnitId)
                            scheduledFutureMap?.remove(adUnitId)
                        }
                        if (scheduledFutureMap == null) {
                            scheduledFutureMap = ConcurrentHashMap()
                        }
                        scheduledFuture?.let {
                            scheduledFutureMap?.set(adUnitId, it)
                        }
                    }
                    // The app hears of the ad once it is stored, so it reads as ready there.
                    super.onAdLoaded(rewardedAd)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // The flag is cleared, not removed, so the key stays in adLoadingMap after a
                    // failure. Cleared first, so the app can load again from this callback.
                    adLoadingMap[adUnitId] = false
                    super.onAdFailedToLoad(loadAdError)
                }
            }
            adLoadListenerMap[adUnitId] = listener
        }

        // The flag is set before posting, so a second loadAd for this id that runs before the
        // posted load starts is ignored.
        adLoadingMap[adUnitId] = true
        ThreadHelper.postUIThread {
            RewardedAd.load(
                context,
                adUnitId,
                AdRequestCreator.create().build(),
                listener as RewardedAdLoadCallback
            )
        }
    }

    override fun showRewardedAd(activity: Activity, adUnitId: String?) {
        LogUtils.d("$tag, Call showRewardedAd, $adUnitId")
        if (adUnitId.isNullOrBlank()) {
            val adError = AdError(2, "adUnitId is null.", "")
            adShowListener?.onAdFailedToShowFullScreenContent(AdData(), adError)
            return
        }
        val rewardedAd = adMap[adUnitId]
        if (rewardedAd == null) {
            val adError = AdError(2, "Not ready.", "")
            adShowListener?.onAdFailedToShowFullScreenContent(AdData(adUnitId, ""), adError)
            return
        }

        // 在展示广告时，如果注册了定时任务，则取消定时任务
        val scheduledFuture = scheduledFutureMap?.remove(adUnitId)
        if (scheduledFuture != null && !scheduledFuture.isCancelled) {
            LogUtils.d("$tag, Stop the scheduled, adUnitId = $adUnitId, type = RewardedAd")
            scheduledFuture.cancel(true)
        }

        var listener = adShowListenerMap[adUnitId]
        if (listener == null) {
            listener = object :
                FullScreenContentListener(adShowListener as OnFullScreenContentCallback?) {

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    // A non-null value here lets handleGameActivityOnResume tell that the ad is
                    // still showing.
                    currentAdData = adData
                }

                override fun onAdDismissedFullScreenContent() {
                    // If currentAdData is set, this is the normal close. If it was cleared by a
                    // resume and the close task is still pending, the task is cancelled and this
                    // close is used. If the task is gone or done, the resume path has already sent
                    // the close, so this event is dropped.
                    var bReissue = false
                    if (currentAdData == null) {
                        // 补发close回调的定时任务还没执行时，取消它并使用正常的回调，否则说明已经补发过
                        val scheduledFuture = closeEventScheduledFutureMap?.remove(adUnitId)
                        if (scheduledFuture == null || scheduledFuture.isDone) {
                            bReissue = true
                        } else {
                            LogUtils.e("有定时任务，且定时任务还没执行，取消定时任务，使用正常的回调")
                            scheduledFuture.cancel(true)
                            closeEventScheduledFutureMap?.remove(adUnitId)
                        }
                    }

                    if (bReissue) {
                        LogUtils.e("$tag, sdk had callback the onAdDismissedFullScreenContent event, dismiss the admob event.")
                        return
                    }
                    currentAdData = null

                    LogUtils.d("$tag, 正常回调onAdDismissedFullScreenContent事件")
                    super.onAdDismissedFullScreenContent()
                    // Removing the ad makes getAdLoadedStatus stop reporting 1 and lets loadAd
                    // request a new ad for this id.
                    adMap.remove(adUnitId)

                    LogUtils.d("$tag, The rewardedAd has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                    if (AdConfig.getInstance().isAutoPreLoadNextAd && mContext != null) {
                        LogUtils.d("Auto to load next rewardedAd.")
                        loadAd(mContext!!, adUnitId)
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    // A failed show drops the ad, and no new load starts here, so the app must
                    // call loadRewardedAd again.
                    adMap.remove(adUnitId)
                }

            }
            adShowListenerMap[adUnitId] = listener
        }
        // An empty string stands in for a null adapter class name, so listeners always receive a
        // non-null value.
        val adData = AdData(adUnitId, rewardedAd.responseInfo.mediationAdapterClassName ?: "")
        listener.updateAdData(adUnitId, adData.mediationAdapterClassName)
        rewardedAd.fullScreenContentCallback = listener
        // Paid events are reported with type 2 and the ad data built for this show.
        rewardedAd.setOnPaidEventListener {
            adPaidEventListener?.onPaidEvent(
                2,
                adData,
                it
            )
        }
        // The SDK's reward type and amount are copied into a WellevexRewardItem together with this
        // show's ad data.
        rewardedAd.show(activity, object : OnUserEarnedRewardListener {
            override fun onUserEarnedReward(item: RewardItem) {
                adShowListener?.onUserEarnedReward(
                    adData,
                    WellevexRewardItem(item.type, item.amount)
                )
            }

        })
    }

    /**
     * Returns 1 if an ad is stored, 3 if a load is in flight and 2 otherwise, including a null id;
     * a stored ad wins even if a reload has begun.
     */
    override fun getAdLoadedStatus(adUnitId: String?): Int {
        return if (adUnitId != null && adMap.containsKey(adUnitId)) {
            1
        } else if (adUnitId != null && adLoadingMap[adUnitId] == true) {
            3
        } else {
            2
        }
    }

    override fun getLoadedRewardedAdList(): List<String> {
        // A new list is returned, so callers get a snapshot that later loads or shows do not
        // change.
        val mutableList = mutableListOf<String>()
        mutableList.addAll(adMap.keys)
        return mutableList
    }

    /**
     * 判断给出的 adUnitId 是否是激励广告
     * @param adUnitId
     * @return
     */
    fun isRewardedAdUnitId(adUnitId: String?): Boolean {
        // Keys in adLoadingMap are set to false but never removed, so any id that has ever started
        // loading here counts, even after a failed load.
        return adUnitId != null && (adMap.containsKey(adUnitId) || adLoadingMap.containsKey(adUnitId))
    }

    // 激励广告优化，激励广告展示成功后，手动关闭广告时，在游戏从后台重新切回前台时，如果激励广告的 close 回调没有执行，那么触发重发激励广告的 close 回调
    fun handleGameActivityOnResume() = run {
        LogUtils.d("$tag, handleGameActivityOnResume")
        if (currentAdData != null) {
            LogUtils.e("$tag, 开启定时任务，如果1秒还没有发放close回调，则补发close回调")
            // The copy is marked as a reissue event, so listeners can tell it apart from a close
            // coming from AdMob.
            val changeAdData = AdData(
                currentAdData?.adUnitId, currentAdData?.mediationAdapterClassName
            )
            changeAdData.setSdkReissueEvent(true)
            // Clearing currentAdData sends a later AdMob dismiss down the branch that checks this
            // task's map entry.
            currentAdData = null

            // 注册定时任务，过期时间内如果广告没有消失那么就执行重发游戏回调
            val scheduledFuture = ThreadHelper.schedule(1, TimeUnit.SECONDS) {
                // The entry is taken first, so a dismiss that already took it keeps the only close.
                if (closeEventScheduledFutureMap?.remove(changeAdData.adUnitId) == null) return@schedule
                LogUtils.e("$tag, Admob没有发放close回调，补发close回调.")
                adShowListener?.onAdDismissedFullScreenContent(changeAdData)
                // The same cleanup as a normal dismiss: the ad is dropped and, if the config
                // allows, the next one is preloaded.
                adMap.remove(changeAdData.adUnitId)

                LogUtils.d("$tag, The rewardedAd has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                if (AdConfig.getInstance().isAutoPreLoadNextAd && mContext != null) {
                    LogUtils.d("Auto to load next rewardedAd.")
                    loadAd(mContext!!, changeAdData.adUnitId)
                }

                // 任务执行成功，移除列表中的任务
                closeEventScheduledFutureMap?.remove(changeAdData.adUnitId)
            }

            scheduledFuture?.let {
                if (closeEventScheduledFutureMap == null) {
                    closeEventScheduledFutureMap = ConcurrentHashMap()
                }

                // The task is stored under the ad's id so that onAdDismissedFullScreenContent can
                // find it and cancel it before it runs.
                closeEventScheduledFutureMap?.set(changeAdData.adUnitId, it)
            }
        }
    }
}
