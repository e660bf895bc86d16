/*
 * Keeps one BannerAd per unit id and turns MAX banner callbacks into the app's OnAdListener and
 * OnAdPaidEventListener calls. A show call reuses the kept banner for its unit. If none is usable
 * and an activity is given, it creates, loads and stores a new banner before showing it. Hide
 * calls only hide, leaving entries in the map for reuse. Every banner it creates shares the two
 * listener objects below, which read listener and paidListener at callback time, so those may be
 * set before or after banners exist.
 */
package com.wellevex.ad.sdk.impl.max.banner

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.google.android.gms.ads.AdSize
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.listener.OnAdListener
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.sdk.manager.IBannerAdManager
import com.wellevex.ad.utils.BeanUtils
import com.wellevex.ad.utils.LogUtils
import java.util.concurrent.ConcurrentHashMap

class BannerAdManagerImpl : IBannerAdManager {
    /**
     * Keyed by unit id. A new banner for the same id replaces the entry, while hideAllBannerAd
     * leaves entries in place.
     */
    private val adMap = ConcurrentHashMap<String, BannerAd>()
    private var listener: OnAdListener? = null
    private var paidListener: OnAdPaidEventListener? = null

    override fun setBannerAdListener(listener: OnAdListener?) {
        this.listener = listener
    }

    override fun setOnPaidEventListener(onAdPaidEventListener: OnAdPaidEventListener?) {
        this.paidListener = onAdPaidEventListener
    }

    /**
     * The banner kept for this unit, or null when there is none or it was kept for another activity
     * (one since recreated, e.g. on rotation), which is then stopped so one is made anew.
     */
    private fun keptBanner(context: Activity?, unitId: String): BannerAd? {
        val ad = adMap[unitId]
        // The activities are compared by identity. A null context skips the check and returns
        // whatever banner is kept.
        if (ad != null && context != null && ad.activity !== context) {
            ad.hide()
            return null
        }
        return ad
    }

    override fun showBannerAd(context: Activity?, unitId: String?, adSize: AdSize?, x: Int, y: Int) {
        LogUtils.d("banner width = ${adSize?.width ?: 0} height = ${adSize?.height ?: 0}")
        unitId ?: return

        var ad = keptBanner(context, unitId)
        // The first call for a unit id in an activity fixes its size and placement. Later calls
        // only show it again. With no cached ad and a null context, nothing is shown.
        if (ad == null && context != null) {
            ad = BannerAd(context, unitId)
            ad.setAdListener(maxAdListener)
            ad.setAdRevenueListener(maxAdRevenueListener)
            // An AdSize width of -1 or height of -2 reaches BannerAd unchanged and selects full
            // width or adaptive height there. A null adSize gives 0 for both.
            ad.createAd(adSize?.width ?: 0, adSize?.height ?: 0, x, y)
            ad.loadAd()
            // Stored after loadAd, overwriting any stale entry that keptBanner hid.
            adMap[unitId] = ad
        }
        ad?.show()
    }

    override fun showBannerAd(context: Activity?, unitId: String?, adSize: AdSize?, position: Int) {
        LogUtils.d("banner width = ${adSize?.width ?: 0} height = ${adSize?.height ?: 0}")
        unitId ?: return

        // Same flow as the offset variant, but it places the banner by position code.
        var ad = keptBanner(context, unitId)
        if (ad == null && context != null) {
            ad = BannerAd(context, unitId)
            ad.setAdListener(maxAdListener)
            ad.setAdRevenueListener(maxAdRevenueListener)
            ad.createAd(adSize?.width ?: 0, adSize?.height ?: 0, position)
            ad.loadAd()
            adMap[unitId] = ad
        }
        ad?.show()
    }

    /**
     * A null or unknown unit id is ignored.
     */
    override fun hideBannerAd(unitId: String?) {
        unitId?.let {
            adMap[it]?.hide()
        }
    }

    override fun hideAllBannerAd() {
        // Hides every kept banner but keeps it in the map, so the next show for its unit reuses
        // the same view.
        adMap.forEach {
            it.value.hide()
        }
    }

    /**
     * Translates each MAX callback into an OnAdListener call, turning the ad into AdData through
     * BeanUtils; displayed maps to onAdOpened and hidden to onAdClosed.
     */
    private val maxAdListener = object : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd?) {
            listener?.onAdLoaded(BeanUtils.getAdData(ad?.adUnitId, ad?.networkName, ad?.waterfall, ad?.creativeId))
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            listener?.onAdOpened(BeanUtils.getAdData(ad?.adUnitId, ad?.networkName, ad?.waterfall, ad?.creativeId))
        }

        override fun onAdHidden(ad: MaxAd?) {
            listener?.onAdClosed(BeanUtils.getAdData(ad?.adUnitId, ad?.networkName, ad?.waterfall, ad?.creativeId))
        }

        override fun onAdClicked(ad: MaxAd?) {
            listener?.onAdClicked(BeanUtils.getAdData(ad?.adUnitId, ad?.networkName, ad?.waterfall, ad?.creativeId))
        }

        // A load failure carries no ad object, so AdData is built from the unit id alone. A null
        // error yields code -1 and an empty message.
        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            listener?.onAdFailedToLoad(
                AdData(adUnitId, ""),
                BeanUtils.getWellevexAdError(error?.code ?: -1, error?.message ?: "", error?.waterfall)
            )
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            listener?.onAdShowFailed(
                BeanUtils.getAdData(ad?.adUnitId, ad?.networkName, ad?.waterfall, ad?.creativeId),
                BeanUtils.getWellevexAdError(error?.code ?: -1, error?.message ?: "", error?.waterfall)
            )
        }

        override fun onAdExpanded(ad: MaxAd?) {
            listener?.onAdExpanded(BeanUtils.getAdData(ad?.adUnitId, ad?.networkName, ad?.waterfall, ad?.creativeId))
        }

        override fun onAdCollapsed(ad: MaxAd?) {
            listener?.onAdCollapsed(BeanUtils.getAdData(ad?.adUnitId, ad?.networkName, ad?.waterfall, ad?.creativeId))
        }
    }

    /**
     * A null ad reports revenue 0.0 and a null precision. The value is logged through
     * LogEventManger before paidListener is told, with the fixed first argument 3.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val revenue = ad?.revenue ?: 0.0
        val precision = ad?.revenuePrecision
        LogUtils.d("BannerAd#onAdRevenuePaid, revenue = ${ad?.revenue}, revenuePrecision = $precision")
        val adValueData = BeanUtils.getAdValueData(revenue, precision)

        LogEventManger.logAdValue(adValueData)
        paidListener?.onPaidEvent(
            3,
            BeanUtils.getAdData(ad?.adUnitId, ad?.networkName, ad?.waterfall, ad?.creativeId),
            adValueData
        )
    }
}
