package com.wellevex.crosspromotion.ad.interstitial.view

import android.app.Activity
import com.wellevex.crosspromotion.bean.InterstitialAdSourceData
import com.wellevex.crosspromotion.listener.AdListener

/**
 * A view that shows one interstitial ad (InterstitialAdDialog). It follows the host activity's
 * pause and resume, which CrossPromotionManager forwards to it.
 */
interface AdContainer {
    fun setAdListener(adListener: AdListener?)

    fun setAdData(data: InterstitialAdSourceData?)

    fun showAd()

    fun isAdShowing(): Boolean

    fun onActivityResumed(activity: Activity)

    fun onActivityPaused(activity: Activity)
}
