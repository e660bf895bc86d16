/*
 * Implements the banner manager interface on AppLovin MAX, keeping at most one BannerAd per ad
 * unit id in a concurrent map. Each showBannerAd call first tears down any banner for that unit,
 * logs two BI request events, then creates, loads, stores and shows a fresh BannerAd. Two shared
 * listeners are attached to every banner: one turns MAX callbacks into the SDK's own ad data and
 * error types for the OnAdListener and logs load results, and the other reports revenue to the
 * event log and to the paid listener. Both read the manager's listener fields at callback time, so
 * changing them affects banners already showing.
 */
package com.wellevex.ad.platform.max.manager.banner

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.wellevex.ad.bean.WellevexAdSize
import com.wellevex.ad.listener.OnAdListener
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.max.utils.BeanUtils
import com.wellevex.ad.platform.protocol.manager.IBannerAdManager
import com.wellevex.ad.utils.LogUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * desc : MaxBannerAd 的ImplManager
 */
class BannerAdManagerImpl: IBannerAdManager {

    private var listener: OnAdListener? = null
    private var paidListener: OnAdPaidEventListener? = null

    /**
     * Computed once per manager from type 3, the same code passed as the ad type to onPaidEvent.
     */
    private val adTypeInBI = BIDataUtils.getAdType(3)
    /**
     * Keyed by unit id; a new show for the same id replaces the old entry only after hideBannerAd
     * has destroyed it.
     */
    private val adMap = ConcurrentHashMap<String, BannerAd>()

    override fun setBannerAdListener(listener: OnAdListener?) {
        this.listener = listener
    }

    override fun setOnPaidEventListener(onAdPaidEventListener: OnAdPaidEventListener?) {
        this.paidListener = onAdPaidEventListener
    }

    /**
     * A null or blank id stops here before any BI logging. The request events are still logged
     * when context is null, but then no banner is created or stored.
     */
    override fun showBannerAd(context: Activity?, unitId: String?, adSize: WellevexAdSize?, positionCode: Int) {
        LogUtils.d("banner width = ${adSize?.width ?: 0} height = ${adSize?.height ?: 0}, adUnitId = $unitId")
        if (unitId.isNullOrBlank()) {
            LogUtils.e("show max BannerAd failed, the adUnitId is null or empty.")
            return
        }
        // Destroys any banner already stored for this unit, so the map holds one banner per id.
        hideBannerAd(unitId)
        BILogTrack.log("sdk_adrequest", BIDataUtils.getGameCallAdRequestData(adTypeInBI, unitId))
        BILogTrack.log("sdk_adrequestinner", BIDataUtils.getAdRequestInnerData(adTypeInBI, unitId, null))
        if (context != null) {
            val bannerAd = BannerAd(context, unitId)
            bannerAd.setAdListener(maxAdListener)
            bannerAd.setAdRevenueListener(maxAdRevenueListener)
            bannerAd.createAd(adSize, positionCode)
            bannerAd.loadAd()
            adMap[unitId] = bannerAd
            // Shown right after the load request, so the view is visible and auto-refreshing while
            // the ad is still loading.
            bannerAd.show()
        }
    }

    /**
     * Same flow as the position-code variant, but placement uses pixel offsets instead of a
     * position code.
     */
    override fun showBannerAd(
        context: Activity?,
        unitId: String?,
        adSize: WellevexAdSize?,
        horizontalOffset: Int,
        verticalOffset: Int
    ) {
        LogUtils.d("banner width = ${adSize?.width ?: 0} height = ${adSize?.height ?: 0}, adUnitId = $unitId")
        if (unitId.isNullOrBlank()) {
            LogUtils.e("show max BannerAd failed, the adUnitId is null or empty.")
            return
        }
        hideBannerAd(unitId)
        BILogTrack.log("sdk_adrequest", BIDataUtils.getGameCallAdRequestData(adTypeInBI, unitId))
        BILogTrack.log("sdk_adrequestinner", BIDataUtils.getAdRequestInnerData(adTypeInBI, unitId, null))
        if (context != null) {
            val bannerAd = BannerAd(context, unitId)
            bannerAd.setAdListener(maxAdListener)
            bannerAd.setAdRevenueListener(maxAdRevenueListener)
            bannerAd.createAd(adSize, horizontalOffset, verticalOffset)
            bannerAd.loadAd()
            adMap[unitId] = bannerAd
            bannerAd.show()
        }
    }

    /**
     * A null or unknown id does nothing; hide stops auto-refresh before destroy removes the view.
     */
    override fun hideBannerAd(unitId: String?) {
        unitId?.let {
            adMap[it]?.apply {
                hide()
                destroy()
                adMap.remove(it)
            }
        }
    }

    /**
     * Destroys every banner first, then clears the map in one step instead of removing entries
     * during iteration.
     */
    override fun hideAllBannerAd() {
        adMap.forEach {
            it.value.hide()
            it.value.destroy()
        }
        adMap.clear()
    }

    private val maxAdListener = object : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            val adUnitId = ad.adUnitId
            val adData = BeanUtils.getAdData(adUnitId, ad)
            listener?.onAdLoaded(adData)
            // Only load success and failure are logged to BI here; the other callbacks go only to
            // listener.
            BILogTrack.log(
                "sdk_adloadinner",
                BIDataUtils.getAdLoadInnerSuccessData(adTypeInBI, adData, null)
            )
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val adUnitId = ad.adUnitId
            listener?.onAdOpened(BeanUtils.getAdData(adUnitId, ad))
        }

        override fun onAdHidden(ad: MaxAd) {
            val adUnitId = ad.adUnitId
            listener?.onAdClosed(BeanUtils.getAdData(adUnitId, ad))
        }

        override fun onAdClicked(ad: MaxAd) {
            val adUnitId = ad.adUnitId
            listener?.onAdClicked(BeanUtils.getAdData(adUnitId, ad))
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // No MaxAd exists on a load failure, so the ad data is built from the unit id alone,
            // and a null error message becomes an empty string.
            val adData = BeanUtils.getAdData(adUnitId, adUnitId)
            val wellevexAdError = BeanUtils.getWellevexAdError(error.code, error.message ?: "", error.waterfall)
            listener?.onAdFailedToLoad(adData, wellevexAdError)
            BILogTrack.log(
                "sdk_adloadinner",
                BIDataUtils.getAdLoadInnerFailedData(adTypeInBI, adData, wellevexAdError, null)
            )
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            val adUnitId = ad.adUnitId
            listener?.onAdShowFailed(
                BeanUtils.getAdData(adUnitId, ad),
                BeanUtils.getWellevexAdError(error.code, error.message ?: "", error.waterfall)
            )
        }

        override fun onAdExpanded(ad: MaxAd) {
            val adUnitId = ad.adUnitId
            listener?.onAdExpanded(BeanUtils.getAdData(adUnitId, ad))
        }

        override fun onAdCollapsed(ad: MaxAd) {
            val adUnitId = ad.adUnitId
            listener?.onAdCollapsed(BeanUtils.getAdData(adUnitId, ad))
        }
    }

    /**
     * Runs for each paid impression on any banner: it logs the value through LogEventManger, then
     * passes ad type 3 and the ad data to the paid listener if one is set.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        LogUtils.d("BannerAd#onAdRevenuePaid, revenue = ${ad.revenue}, revenuePrecision = ${ad.revenuePrecision}")
        val adValueData = BeanUtils.getAdValueData(ad, "banner")
        LogEventManger.logAdValue(adValueData)
        paidListener?.onPaidEvent(3, BeanUtils.getAdData(ad.adUnitId, ad), adValueData)
    }


}
