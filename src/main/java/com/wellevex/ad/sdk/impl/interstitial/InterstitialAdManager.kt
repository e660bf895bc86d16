/*
 * Loads, stores and shows interstitial ads keyed by ad unit id, and reports each outcome to one
 * app listener. loadInterstitialAd checks preconditions and calls loadAd for each id. loadAd skips
 * ids that are already stored in adMap or flagged in adLoadingMap, then posts the library load to
 * the UI thread with a per-unit callback; that callback stores the ad and may schedule an expiry
 * reload. showInterstitialAd takes the stored ad, stops its expiry task, attaches a per-unit
 * full-screen callback that drops the ad on dismiss or show failure, and shows it.
 * setInterstitialAdListener must be called before loading.
 */
package com.wellevex.ad.sdk.impl.interstitial

import android.app.Activity
import android.content.Context
import android.os.Build

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.sdk.AdRequestCreator
import com.wellevex.ad.sdk.FullScreenContentListener
import com.wellevex.ad.sdk.manager.IInterstitialAdManager
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture

/**
 * 插屏广告加载管理
 */
class InterstitialAdManager : IInterstitialAdManager {

    /**
     * Holds the context from the latest loadInterstitialAd call so that a dismissed ad can be
     * reloaded.
     */
    private var mContext: Context? = null

    /**
     * 定时任务Future集合
     */
    var scheduledFutureMap: ConcurrentHashMap<String, ScheduledFuture<*>>? = null

    /**
     * Each cached load callback captures onAdListener when it is created, which is why
     * setInterstitialAdListener empties this map.
     */
    private val adLoadListenerMap = ConcurrentHashMap<String, InterstitialAdLoadListener>()
    private val adShowListenerMap = ConcurrentHashMap<String, FullScreenContentListener>()

    /**
     * 插屏广告
     */
    val adMap = ConcurrentHashMap<String, InterstitialAd>()

    /**
     * 加载的状态
     */
    val adLoadingMap = ConcurrentHashMap<String, Boolean>()

    /**
     * Set only through setInterstitialAdListener; loadInterstitialAd does nothing while it is
     * null.
     */
    private var onAdListener: OnInterstitialAdListener? = null

    private var onAdPaidEventListener: OnAdPaidEventListener? = null

    /**
     * 设置广告监听器
     */
    override fun setInterstitialAdListener(loadListener: OnInterstitialAdListener) {
        onAdListener = loadListener
        // Emptying both caches makes the next loadAd and showInterstitialAd build callbacks bound
        // to the new listener, instead of reusing ones that still hold the old one.
        adLoadListenerMap.clear()
        adShowListenerMap.clear()
    }

    /**
     * 设置广告收益回传监听
     */
    override fun setOnPaidEventListener(listener: OnAdPaidEventListener) {
        this.onAdPaidEventListener = listener
    }

    /**
     * 加载广告
     */
    override fun loadInterstitialAd(context: Context, adUnitIds: List<String>?) {
        // Stored before the checks below, so even a rejected call replaces the context used for
        // auto reloads.
        this.mContext = context
        if (Build.VERSION.SDK_INT < 19) {
            LogUtils.e("广告最低支持API19，低于API19的设备不加载广告")
            return
        }
        if (adUnitIds.isNullOrEmpty()) {
            LogUtils.e("AdUnitIds is null or empty.")
            return
        }
        if (onAdListener == null) {
            LogUtils.e("加载广告前，请先设置广告事件监听。")
            return
        }
        // Ids are handled one by one; blank, stored or loading ids are skipped inside loadAd
        // without stopping the rest.
        adUnitIds.forEach { id ->
            loadAd(context, id)
        }
    }

    /**
     * 加载广告
     */
    internal fun loadAd(context: Context, adUnitId: String) {
        LogUtils.d("Load interstitial ad, adUnitId = $adUnitId")
        if (adUnitId.isBlank()) {
            LogUtils.e("Ignore, the interstitial adUnitId is blank.")
            return
        }
        // A stored ad stays until it is dismissed, fails to show or expires, so a unit holds at
        // most one ad.
        if (adMap.containsKey(adUnitId)) {
            LogUtils.e("Ignore load interstitial ad[$adUnitId], had loaded.")
            return
        }
        // Only true blocks; a unit whose earlier load finished holds false and may load again.
        if (adLoadingMap[adUnitId] == true) {
            LogUtils.e("Ignore, the interstitial ad[$adUnitId] is loading.")
            return
        }
        // Cached per unit and reused on every reload until setInterstitialAdListener sets a new
        // listener.
        val listener = adLoadListenerMap[adUnitId] ?: object : InterstitialAdLoadListener(adUnitId, onAdListener) {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                adMap[adUnitId] = interstitialAd
                adLoadingMap[adUnitId] = false
                //启动定时检测，刷新广告
                if (AdConfig.getInstance().isEnableAdExpiredScheduled) {
                    //开启定时任务，当已加载成功
                    LogUtils.d("InterstitialAd, Start the scheduled, expiredTime = ${AdConfig.getInstance().expiredTime}, timeUnit = ${AdConfig.getInstance().expiredTimeUnit}")
                    // One-shot task: after the configured expiredTime it drops the ad and reloads
                    // the unit, unless showInterstitialAd cancels it first.
                    val future = ThreadHelper.schedule(
                        AdConfig.getInstance().expiredTime,
                        AdConfig.getInstance().expiredTimeUnit
                    ) {
                        LogUtils.e("The Interstitial Ad is expired. adUnitId = $adUnitId, auto to reload the ad.")
                        // The removal must come first, or the loadAd call below would find the
                        // unit stored and skip the reload.
                        adMap.remove(adUnitId)
                        loadAd(context, adUnitId)
                        scheduledFutureMap?.remove(adUnitId)
                    }
                    if (scheduledFutureMap == null) {
                        scheduledFutureMap = ConcurrentHashMap()
                    }
                    // A null future leaves no entry, so nothing is cancelled for this unit when it
                    // is shown.
                    future?.let { scheduledFutureMap?.put(adUnitId, it) }
                }
                // The app hears of the ad once it is stored, so it reads as ready there.
                super.onAdLoaded(interstitialAd)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Cleared first, so the app can load again from this callback.
                adLoadingMap[adUnitId] = false
                super.onAdFailedToLoad(loadAdError)
            }
        }.apply {
            adLoadListenerMap[adUnitId] = this
        }
        // Set before the load is posted, so a second loadAd in the meantime is stopped by the
        // check above.
        adLoadingMap[adUnitId] = true
        ThreadHelper.postUIThread {
            InterstitialAd.load(context, adUnitId, AdRequestCreator.create().build(), listener)
        }
    }

    /**
     * 检测AdUnitId 是否是插屏广告的ID
     */
    fun isInterstitialAdUnitId(adUnitId: String?): Boolean {
        if (adUnitId == null) {
            return false
        }
        if (adMap.containsKey(adUnitId)) {
            return true
        }
        // An entry remains here, true or false, once a unit has started loading; for example, a
        // unit whose load failed still returns true.
        if (adLoadingMap.containsKey(adUnitId)) {
            return true
        }
        return false
    }

    /**
     * 检测广告是否已准备就绪
     * 1: 已加载，3: 加载中，2: 未加载
     */
    override fun getAdLoadedStatus(adUnitId: String?): Int {
        return when {
            adUnitId == null -> 2
            // A stored ad takes precedence over the flag; a unit reloading after expiry is absent
            // from adMap with its flag true, so it reports 3.
            adMap.containsKey(adUnitId) -> 1
            adLoadingMap[adUnitId] == true -> 3
            else -> 2
        }
    }

    /**
     * 弹出广告
     */
    override fun showInterstitialAd(activity: Activity, adUnitId: String?) {
        LogUtils.d("Call showInterstitialAd, $adUnitId")
        // Both early exits report through onAdListener and return without showing; the AdData is
        // empty here because there is no unit id.
        if (adUnitId.isNullOrBlank()) {
            val adError = AdError(2, "adUnitId is null.", "")
            onAdListener?.onAdFailedToShowFullScreenContent(AdData(), adError)
            return
        }
        val interstitialAd = adMap[adUnitId]
        // Absence covers units never loaded, still loading, or already shown and dismissed.
        if (interstitialAd == null) {
            val adError = AdError(2, "Not ready.", "")
            onAdListener?.onAdFailedToShowFullScreenContent(AdData(adUnitId, ""), adError)
            return
        }
        // The expiry task is removed and cancelled so that the ad on screen is not dropped and
        // reloaded mid-show; cancel(true) may interrupt it if it is already running.
        scheduledFutureMap?.remove(adUnitId)?.let { future ->
            if (!future.isCancelled) {
                LogUtils.d("Stop the scheduled, adUnitId = $adUnitId, type = InterstitialAd")
                future.cancel(true)
            }
        }
        // Cached per unit across shows until setInterstitialAdListener sets a new listener.
        var callback = adShowListenerMap[adUnitId]
        if (callback == null) {
            callback = object : FullScreenContentListener(onAdListener) {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    // Each ad is shown once; after removal the unit is not ready until a new load
                    // finishes.
                    adMap.remove(adUnitId)
                    LogUtils.d("The interstitialAd has closed. The autoPreloadNextAd config is ${AdConfig.getInstance().isAutoPreLoadNextAd}")
                    // The reload needs a context from an earlier loadInterstitialAd call and
                    // passes through loadAd's usual guards.
                    if (AdConfig.getInstance().isAutoPreLoadNextAd && mContext != null) {
                        LogUtils.d("Auto to load next interstitialAd.")
                        loadAd(mContext!!, adUnitId)
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    // A failed show discards the ad too, but starts no reload.
                    adMap.remove(adUnitId)
                }
            }
            adShowListenerMap[adUnitId] = callback
        }
        val adData = AdData(adUnitId, interstitialAd.responseInfo.mediationAdapterClassName ?: "")
        // The reused callback gets this ad's unit id and adapter name on every show.
        callback.updateAdData(adUnitId, adData.mediationAdapterClassName)
        interstitialAd.fullScreenContentCallback = callback
        // A new paid-event listener is bound on each show and captures this show's adData.
        interstitialAd.onPaidEventListener = OnPaidEventListener { event ->
            onAdPaidEventListener?.onPaidEvent(1, adData, event)
        }
        interstitialAd.show(activity)
    }

    override fun getLoadedInterstitialAdList(): MutableList<String> {
        // Copies the keys into a new list, so changing the result leaves adMap untouched; only
        // stored units appear, not loading ones.
        return adMap.keys().toList().toMutableList()
    }
}
