/*
 * Loads rewarded ads for one ad unit from several placement IDs and shows the loaded ad with the
 * highest revenue. Public loadAd fills loadPlacementIdQueue, and loadAdQueue polls it and starts
 * at most one request per call. Every load callback calls loadAdQueue again, so the queue drains
 * one placement after another. Loaded ads enter a revenue-ordered heap and, when enabled, get an
 * expiry timer that removes them and may reload. showAd pops the heap until it finds a ready ad,
 * cancels that ad's timer and shows it on the UI thread, with the outer listener receiving each
 * result.
 */
package com.wellevex.ad.platform.max.manager.reward

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.max.utils.BeanUtils
import com.wellevex.ad.platform.protocol.AdsMultiLoadConfigManager
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledFuture

class MultiRewardedAd(
    private val context: Activity,
    val adUnitId: String,
    private val listener: OnMultiRewardedAdListener,
) {
    private val tag: String = "MultiRewardedAd"
    /**
     * Set by loadAd and cleared as soon as the outer listener gets onAdLoaded or onAdLoadFailed,
     * so at most one load result is reported per loadAd call and background reloads stay silent.
     */
    private var needCallbackAdLoadResult = false
    private val adTypeInBI = BIDataUtils.getAdType(2)
    /**
     * Set in showAd and cleared by onAdHidden, onAdDisplayFailed or unsetShowing; the expiry timer
     * reads it to skip reloading while an ad is on screen.
     */
    private var isShowingAd = false

    // Highest revenue first
    private val loadedAdHighRevenueHeap =
        PriorityQueue<MaxAd>(3, compareBy { -it.revenue })
    /**
     * True while a request for that placement is in flight; entries are set false instead of
     * removed, which is why loadingQueueIsNotEmpty scans the values.
     */
    private val loadingPlacementIdMap = ConcurrentHashMap<String, Boolean>()
    /**
     * True while the placement's ad sits in the heap; cleared on expiry, when showAd skips or
     * takes the ad, so addLoadPlacementIdQueue accepts the placement again.
     */
    private val loadedPlacementIdMap = ConcurrentHashMap<String, Boolean>()
    /**
     * Placements waiting to be requested, with no duplicates because addLoadPlacementIdQueue
     * checks contains first.
     */
    private val loadPlacementIdQueue = ConcurrentLinkedQueue<String>()
    /**
     * At most one pending expiry timer per placement; removed when it fires or when the ad is
     * shown.
     */
    private val expiredScheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /**
     * One listener shared by every MaxRewardedAd instance this class loads; the placement is
     * recovered from ad.adUnitId in each callback.
     */
    private val maxRewardedAdListener = object : MaxRewardedAdListener {
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            LogUtils.d(
                "$tag callback#onUserRewarded" +
                        " adUnitId=${adUnitId}" +
                        ", placementId=${ad.adUnitId}"
            )
            listener.onUserRewarded(
                BeanUtils.getAdData(adUnitId, ad),
                BeanUtils.getRewardItem(reward)
            )
        }

        override fun onAdLoaded(ad: MaxAd) {
            val placementId = ad.adUnitId
            LogUtils.d(
                "$tag callback#onAdLoaded" +
                        " adUnitId=${adUnitId}" +
                        ", placementId=${placementId}" +
                        ", networkName=${ad.networkName}" +
                        " revenue=${ad.revenue}"
            )

            // The ad's unit id is the placement that was requested. Marking it loaded keeps
            // addLoadPlacementIdQueue from queuing it again while its ad is held in the heap.
            loadedPlacementIdMap[placementId!!] = true
            loadingPlacementIdMap[placementId] = false
            // The heap compares by negative revenue, so with revenues 0.02 and 0.05 the 0.05 ad is
            // polled first.
            loadedAdHighRevenueHeap.add(ad)

            val adData = BeanUtils.getAdData(adUnitId, ad)
            val realPlacementId = adData.realPlacementId
            BILogTrack.log(
                "sdk_adloadinner",
                BIDataUtils.getAdLoadInnerSuccessData(
                    adTypeInBI,
                    adData,
                    AdSessionIDManager.getAdSessionID(realPlacementId)
                )
            )

            // Only the first success after loadAd reaches the outer listener; later loads just
            // refill the heap.
            if (needCallbackAdLoadResult) {
                needCallbackAdLoadResult = false
                listener.onAdLoaded(adData)
            }

            if (AdConfig.getInstance().isEnableAdExpiredScheduled()) {
                LogUtils.d(
                    "$tag adUnitId=${adUnitId}" +
                            ", placementId=${placementId}" +
                            " Start the scheduled" +
                            ", expiredTime = ${AdConfig.getInstance().getExpiredTime()}" +
                            ", timeUnit = ${AdConfig.getInstance().getExpiredTimeUnit()}"
                )

                // The timer may come back null, in which case nothing is stored and the ad never
                // expires through this path.
                val scheduledFuture = ThreadHelper.schedule(
                    AdConfig.getInstance().getExpiredTime(),
                    AdConfig.getInstance().getExpiredTimeUnit()
                ) {
                    LogUtils.e("$tag adUnitId=${adUnitId}, placementId=${placementId} is expired.")
                    // Dropping the ad and clearing the loaded flag lets a later loadAd request
                    // this placement again.
                    loadedPlacementIdMap[placementId] = false
                    loadedAdHighRevenueHeap.remove(ad)

                    if (isShowingAd) {
                        LogUtils.d("$tag adUnitId=${adUnitId}, it's showing ad, just remove loaded ad.")
                    } else {
                        // A reload is triggered only when no other ready ad is left, so one expiry
                        // among several loaded ads does not cause a load burst.
                        if (findCanShowAd() == null) {
                            LogUtils.d("$tag adUnitId=${adUnitId}, all loaded ad is expired, call load ad.")
                            loadAd()
                        }
                    }
                    expiredScheduledFutureMap.remove(placementId)
                }

                if (scheduledFuture != null) {
                    // put returns the previous timer for the same placement, which is cancelled so
                    // only the newest load can expire it.
                    expiredScheduledFutureMap.put(placementId, scheduledFuture)?.cancel(true)
                }
            }

            // Chains to the next queued placement; this callback is what keeps the serial loading
            // going.
            loadAdQueue()
        }

        override fun onAdLoadFailed(placementId: String, error: MaxError) {
            LogUtils.d(
                "$tag callback#onAdLoadFailed" +
                        " adUnitId=${adUnitId}" +
                        ", placementId=${placementId}"
            )
            // Clearing the in-flight flag lets this placement be queued again on the next loadAd.
            loadingPlacementIdMap[placementId] = false

            val adData = BeanUtils.getAdData(adUnitId, placementId)
            val adError = BeanUtils.getWellevexAdError(error)

            val realPlacementId = adData.realPlacementId
            BILogTrack.log(
                "sdk_adloadinner",
                BIDataUtils.getAdLoadInnerFailedData(
                    this@MultiRewardedAd.adTypeInBI,
                    adData,
                    adError,
                    AdSessionIDManager.getAdSessionID(realPlacementId)
                )
            )

            // Failure is reported only once the queue is empty. Example: queue [B, C] when A fails
            // gives no callback and B starts; if C fails last with the queue empty and nothing has
            // loaded, onAdLoadFailed fires.
            if (needCallbackAdLoadResult && loadPlacementIdQueue.isEmpty()) {
                needCallbackAdLoadResult = false
                listener.onAdLoadFailed(adData, adError)
            }
            loadAdQueue()
        }


        override fun onAdDisplayed(ad: MaxAd) {
            LogUtils.d(
                "$tag callback#onAdDisplayed" +
                        " adUnitId=${adUnitId}" +
                        ", placementId=${ad.adUnitId}"
            )
            listener.onAdShow(BeanUtils.getAdData(adUnitId, ad))

            AnrUtils.updateAdCurrentInfo(
                context,
                Mediation.MAX.label,
                ad.networkName,
                "rewarded_video",
                ad.creativeId
            )
        }

        override fun onAdHidden(ad: MaxAd) {
            this@MultiRewardedAd.isShowingAd = false
            val placementId = ad.adUnitId
            LogUtils.d(
                "$tag callback#onAdHidden" +
                        " adUnitId=${adUnitId}" +
                        ", placementId=${placementId}"
            )

            // The shown placement is queued only when another request is in flight, because that
            // request's callback will drain the queue; otherwise it waits for the next loadAd,
            // which re-adds every configured placement.
            if (loadingQueueIsNotEmpty()) {
                LogUtils.d(
                    "$tag loading queue is not empty, add placementId=${placementId} to adUnitId=${adUnitId} loadQueue"
                )
                addLoadPlacementIdQueue(placementId)
            }
            listener.onAdClose(BeanUtils.getAdData(adUnitId, ad))
        }

        override fun onAdClicked(ad: MaxAd) {
            val placementId = ad.adUnitId
            LogUtils.d(
                "$tag callback#onAdClicked" +
                        " adUnitId=${adUnitId}" +
                        ", placementId=${placementId}"
            )
            listener.onAdClicked(BeanUtils.getAdData(adUnitId, ad))
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            this@MultiRewardedAd.isShowingAd = false
            val placementId = ad.adUnitId
            LogUtils.d(
                "$tag callback#onAdDisplayFailed" +
                        " adUnitId=${adUnitId}" +
                        ", placementId=${placementId}"
            )

            // Same re-queue rule as onAdHidden: it only helps if a running request's callback
            // later calls loadAdQueue.
            if (loadingQueueIsNotEmpty()) {
                LogUtils.d(
                    "$tag loading queue is not empty, add placementId=${placementId} to adUnitId=${adUnitId} loadQueue"
                )
                addLoadPlacementIdQueue(placementId)
            }
            listener.onAdShowFailed(
                BeanUtils.getAdData(adUnitId, ad),
                BeanUtils.getWellevexAdError(error)
            )
        }

    }

    /**
     * Attached in showAd only to the instance about to be shown, so revenue is reported for
     * displayed ads.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        LogUtils.d(
            "$tag callback#onAdRevenuePaid" +
                    " adUnitId=${adUnitId}" +
                    ", placementId=${ad.adUnitId}" +
                    ", revenue=${ad.revenue}"
        )
        listener.onAdValue(
            BeanUtils.getAdData(adUnitId, ad),
            BeanUtils.getAdValueData(ad, "rewarded_video")
        )
    }

    /**
     * Reports success at once if any heap ad is ready, but still queues every configured placement
     * that is not loaded, loading or queued, so the heap keeps refilling.
     */
    fun loadAd() {
        needCallbackAdLoadResult = true
        if (loadedAdHighRevenueHeap.isNotEmpty()) {
            val maxAd = findCanShowAd()
            if (maxAd != null) {
                LogUtils.d(
                    "$tag adUnitId=${adUnitId}" +
                            ", had loaded=${maxAd.adUnitId}" +
                            ", callback adLoaded event."
                )
                needCallbackAdLoadResult = false
                listener.onAdLoaded(BeanUtils.getAdData(adUnitId, maxAd))
            }
        }

        var placementIdArray = AdsMultiLoadConfigManager.getAdMultiPlacementIDArray(adUnitId)
        val stringBuilder = StringBuilder()
        for (placementId in placementIdArray) {
            stringBuilder.append(placementId).append(", ")
        }
        LogUtils.d("$tag adUnitId=${adUnitId}, update placementIDArray = $stringBuilder")

        for (placement in placementIdArray) {
            addLoadPlacementIdQueue(placement)
        }

        // A running request's callback will call loadAdQueue itself; calling it here too could
        // start a second request in parallel.
        if (loadingQueueIsNotEmpty()) {
            LogUtils.d(
                "$tag adUnitId=${adUnitId}" +
                        ", call loadAd, current is loading ad, don't call loadAdQueue"
            )
            return
        }

        LogUtils.d(
            "$tag adUnitId=${adUnitId}" +
                    ", call loadAd, call loadAdQueue"
        )
        loadAdQueue()
    }

    /**
     * Rejects null or blank IDs and placements already queued, loaded or in flight, so each
     * placement has at most one pending entry.
     */
    private fun addLoadPlacementIdQueue(placementId: String?) {
        if (placementId.isNullOrBlank()) {
            return
        }

        if (loadPlacementIdQueue.contains(placementId)) {
            LogUtils.d(
                "$tag adUnitId=${adUnitId}" +
                        ", placementId=${placementId}" +
                        " addLoadPlacementIdQueue fail, already in load queue."
            )
            return
        }

        if (loadedPlacementIdMap[placementId] == true) {
            LogUtils.d(
                "$tag adUnitId=${adUnitId}" +
                        ", placementId=${placementId}" +
                        " addLoadPlacementIdQueue fail, already loaded."
            )
            return
        }

        if (loadingPlacementIdMap[placementId] == true) {
            LogUtils.d(
                "$tag adUnitId=${adUnitId}" +
                        ", placementId=${placementId}" +
                        " addLoadPlacementIdQueue fail, it's loading."
            )
            return
        }

        loadPlacementIdQueue.add(placementId)
        LogUtils.d(
            "$tag adUnitId=${adUnitId}" +
                    ", placementId=${placementId}" +
                    " addLoadPlacementIdQueue success"
        )
    }

    /**
     * Polls until one request is started, dropping blank or already-loaded entries. Example: queue
     * [A loaded, B] drops A, starts B and stops with the queue empty. An entry that is still in
     * flight is also consumed, because the private loadAd returns early but the loop still breaks.
     */
    private fun loadAdQueue() {
        printLoadAdQueue()

        while (loadPlacementIdQueue.isNotEmpty()) {
            val placementId: String? = loadPlacementIdQueue.poll()

            if (placementId.isNullOrBlank()) {
                LogUtils.d("$tag illegal placementId.")
                continue
            }

            if (loadedPlacementIdMap[placementId] != true) {
                loadAd(placementId)
                break
            } else {
                LogUtils.d("$tag adUnitId=$adUnitId, placementId=$placementId, the ad had loaded")
            }
        }
    }

    private fun printLoadAdQueue() {
        val log = StringBuilder().apply {
            append("[")
            loadPlacementIdQueue.forEach { placementId ->
                append(placementId).append(",")
            }
            append("]")
        }
        LogUtils.d("$tag adUnitId=${adUnitId}" + " print loadAdQueue => $log")
    }

    /**
     * The loading flag is set before the request so repeated calls for the same placement return
     * early; each request gets a freshly generated session ID, which the load callbacks look up
     * again for their BI events.
     */
    private fun loadAd(placementId: String) {
        LogUtils.d("$tag load adUnitId=${adUnitId}, placementId=${placementId}")
        if (placementId.isBlank()) {
            LogUtils.d("$tag placementId is blank.")
            return
        }

        if (loadingPlacementIdMap.get(placementId) == true) {
            LogUtils.d("$tag adUnitId=${adUnitId}, placementId=${placementId} is loading.")
            return
        }

        loadingPlacementIdMap[placementId] = true
        val maxRewardedAd = MaxRewardedAd.getInstance(placementId, context)
        // The shared listener is set before loading so this instance's callbacks route back into
        // the maps and heap of this class.
        maxRewardedAd.setListener(maxRewardedAdListener)
        BILogTrack.log(
            "sdk_adrequestinner",
            BIDataUtils.getAdRequestInnerData(
                adTypeInBI,
                adUnitId,
                placementId,
                AdSessionIDManager.generateAndSaveAdSessionID(placementId)
            )
        )
        // The request itself runs on the UI thread, while the bookkeeping above happens on the
        // calling thread.
        ThreadHelper.postUIThread {
            maxRewardedAd.loadAd()
        }
    }

    /**
     * With an empty heap, error 1002 is sent when placements are still queued and 1001 otherwise;
     * requests already in flight do not count toward 1002.
     */
    fun showAd(activity: Activity) {
        if (loadedAdHighRevenueHeap.isEmpty()) {
            if (loadPlacementIdQueue.isNotEmpty()) {
                listener.onAdShowFailed(
                    BeanUtils.getAdData(adUnitId, ""),
                    WellevexAdError(
                        1002,
                        "ad is loading"
                    )
                )
            } else {
                listener.onAdShowFailed(
                    BeanUtils.getAdData(adUnitId, ""),
                    WellevexAdError(
                        1001,
                        "ad is not loaded"
                    )
                )
            }
            return
        }
        var maxRewardedAd: MaxRewardedAd? = null

        while (loadedAdHighRevenueHeap.isNotEmpty()) {
            // Polling removes each ad, so ads that are not ready are discarded, and the chosen ad
            // also leaves the heap because it is about to be used.
            val maxAd = loadedAdHighRevenueHeap.poll() ?: continue
            val rewardedAd = MaxRewardedAd.getInstance(maxAd.adUnitId, context)
            if (rewardedAd?.isReady == true) {
                maxRewardedAd = rewardedAd
                break
            }
            loadedPlacementIdMap[maxAd.adUnitId] = false
        }

        // Every heap entry was popped without finding a ready one, so the heap is now empty.
        if (maxRewardedAd == null) {
            listener.onAdShowFailed(
                BeanUtils.getAdData(adUnitId, ""),
                WellevexAdError(1003, "ad is not ready")
            )
            return
        }

        val maxAdUnitId = maxRewardedAd.adUnitId
        // Marking the shown placement not loaded lets onAdHidden or the next loadAd queue it
        // again.
        loadedPlacementIdMap[maxAdUnitId] = false
        // Attach the revenue listener to the ad about to be shown
        maxRewardedAd.setRevenueListener(maxAdRevenueListener)
        // The timer is cancelled so it cannot fire during or after the show and trigger loadAd for
        // an ad already used.
        val future = expiredScheduledFutureMap.remove(maxRewardedAd.adUnitId)
        if (future != null && !future.isCancelled) {
            LogUtils.d("$tag adUnitId=$adUnitId, placementId=${maxRewardedAd.adUnitId} stop the expired scheduled")
            future.cancel(true)
        }

        LogUtils.d("$tag show adUnitId=$adUnitId, placementId=${maxRewardedAd.adUnitId}")
        // Set before the show is posted, so an expiry firing in between only removes its ad and
        // does not reload.
        isShowingAd = true
        ThreadHelper.postUIThread {
            maxRewardedAd.showAd(activity)
        }
    }

    /**
     * A PriorityQueue iterates in no particular order, so this returns some ready ad, not
     * necessarily the highest-revenue one; showAd uses poll to get revenue order.
     */
    private fun findCanShowAd(): MaxAd? {
        for (maxAd in loadedAdHighRevenueHeap) {
            val maxAdUnitId = maxAd?.adUnitId
            if (!maxAdUnitId.isNullOrBlank() && MaxRewardedAd.getInstance(maxAdUnitId, context).isReady) {
                return maxAd
            }
        }
        return null
    }

    fun isReady(): Boolean {
        return this.findCanShowAd() != null
    }

    fun isShowing(): Boolean {
        return isShowingAd
    }

    /**
     * Clears the flag without a hide or failure callback; afterwards a firing expiry timer may
     * call loadAd again.
     */
    fun unsetShowing() {
        LogUtils.d("$tag adUnitId=$adUnitId unsetShowing")
        this.isShowingAd = false
    }

    /**
     * Entries are kept with false after a load ends, so any true value means a request is still in
     * flight.
     */
    private fun loadingQueueIsNotEmpty(): Boolean {
        for (entry in loadingPlacementIdMap) {
            if (entry.value) {
                return true
            }
        }
        return false
    }
}
