/*
 * Wraps one AppLovin MAX banner view attached to an activity's content area. createAd builds the
 * view hidden, records its size and placement, and adds it with layout params from
 * getLayoutParams; loadAd then starts a load, and show and hide switch visibility and auto-refresh
 * together. getLayoutParams combines the stored size with either a gravity position code or dp
 * offsets, plus the display-cutout safe insets from getSafeInsets. SDK callbacks pass through the
 * internal maxAdViewAdListener, which forwards them to the caller's listener and, for adaptive
 * banners, resizes the view when the loaded ad's height differs from the estimate.
 */
package com.wellevex.ad.sdk.impl.max.banner

import android.app.Activity
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.wellevex.ad.utils.BannerAdUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper

/**
 * The activity is internal so BannerAdManagerImpl can compare it by identity and drop a banner
 * that was built for an activity since replaced.
 */
class BannerAd(
    internal val activity: Activity,
    private val unitId: String
) {
    private var adListener: MaxAdViewAdListener? = null
    private var maxAdRevenueListener: MaxAdRevenueListener? = null
    private var isShowing = false
    /**
     * Width and height are the pixel sizes handed to FrameLayout.LayoutParams. The defaults -1 and
     * -2 are MATCH_PARENT and WRAP_CONTENT, and createAd keeps any non-positive argument
     * unchanged.
     */
    private var width = -1
    private var height = -2
    /**
     * Adaptive height in dp, compared against each loaded ad's height in onAdLoaded.
     */
    private var heightDp = 0
    private var isHeightWrapContent = false
    /**
     * -1 means there is no position code, so getLayoutParams places the banner by
     * mHorizontalOffset and mVerticalOffset (dp) instead of by gravity.
     */
    private var mPositionCode = -1
    private var mHorizontalOffset = 0
    private var mVerticalOffset = 0

    internal var adView: MaxAdView? = null

    fun setAdListener(listener: MaxAdViewAdListener) {
        this.adListener = listener
    }

    fun setAdRevenueListener(listener: MaxAdRevenueListener) {
        this.maxAdRevenueListener = listener
    }

    /**
     * Only the first call has effect; later calls return early, so size and position stay fixed
     * for this instance. The revenue listener is handed to the view here, so setAdRevenueListener
     * must be called before this; adListener is read at callback time and may be set later.
     */
    fun createAd(width: Int, height: Int, position: Int) {
        if (adView != null) {
            return
        }
        val adView = MaxAdView(unitId, activity)
        adView.setListener(maxAdViewAdListener)
        adView.setRevenueListener(maxAdRevenueListener)
        // Starts GONE so nothing appears until show() is called.
        adView.visibility = View.GONE
        this.width = if (width > 0) BannerAdUtils.convertDpToPixel(width * 1.0f).toInt() else width
        this.height = if (height > 0) BannerAdUtils.convertDpToPixel(height * 1.0f).toInt() else height
        this.mPositionCode = position

        // The check uses the raw argument, so only a height of -2 selects adaptive mode. Its
        // height then comes from the SDK's adaptive banner size for this activity instead of wrap
        // content.
        if (height == -2) { // Adaptive Banner
            isHeightWrapContent = true
            heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).height
            this.height = AppLovinSdkUtils.dpToPx(activity, heightDp)
            adView.setExtraParameter("adaptive_banner", "true")
        }

        activity.addContentView(adView, getLayoutParams())
        this.adView = adView
    }

    /**
     * Same steps as the position variant, but it leaves mPositionCode at -1, so x and y (dp) place
     * the banner through margins.
     */
    fun createAd(width: Int, height: Int, x: Int, y: Int) {
        if (adView != null) {
            return
        }
        val adView = MaxAdView(unitId, activity)
        adView.setListener(maxAdViewAdListener)
        adView.setRevenueListener(maxAdRevenueListener)
        adView.visibility = View.GONE
        this.width = if (width > 0) BannerAdUtils.convertDpToPixel(width * 1.0f).toInt() else width
        this.height = if (height > 0) BannerAdUtils.convertDpToPixel(height * 1.0f).toInt() else height
        this.mHorizontalOffset = x
        this.mVerticalOffset = y

        if (height == -2) { // Adaptive Banner
            isHeightWrapContent = true
            heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).height
            this.height = AppLovinSdkUtils.dpToPx(activity, heightDp)
            adView.setExtraParameter("adaptive_banner", "true")
        }

        activity.addContentView(adView, getLayoutParams())
        this.adView = adView
    }

    fun loadAd() {
        // Without createAd there is no view, so the ?: branch logs an error and nothing loads.
        this.adView?.loadAd() ?: LogUtils.e("Load banner Ad failed. please call createAd first.")
    }

    /**
     * Visibility and auto-refresh change together, so a hidden banner does not keep refreshing.
     */
    fun show() {
        isShowing = true
        adView?.visibility = View.VISIBLE
        adView?.startAutoRefresh()
    }

    fun hide() {
        isShowing = false
        adView?.visibility = View.GONE
        adView?.stopAutoRefresh()
    }

    internal fun getLayoutParams(): FrameLayout.LayoutParams {
        val params = FrameLayout.LayoutParams(width, height)

        // Gravity is set only for a position code. The offset path relies on margins from
        // FrameLayout's default top-start placement.
        if (mPositionCode != -1) {
            params.gravity = BannerAdUtils.getLayoutGravityForPositionCode(mPositionCode)
        }
        // Include the safe insets in the offset.
        val insets = getSafeInsets()
        val leftSafeInset = insets.left
        val topSafeInset = insets.top
        val bottomSafeInset = insets.bottom
        val rightSafeInset = insets.right
        // Bottom and right insets apply in both placement modes.
        params.bottomMargin = bottomSafeInset
        params.rightMargin = rightSafeInset

        // Without a position code, the ad is placed by the given offsets.
        if (mPositionCode == -1) {
            val offsetLeft = BannerAdUtils.convertDpToPixel(mHorizontalOffset.toFloat()).toInt()
            val offsetTop = BannerAdUtils.convertDpToPixel(mVerticalOffset.toFloat()).toInt()
            // Adjust for top/left safe insets if needed.
            val paddingLeft = if (offsetLeft >= leftSafeInset) offsetLeft else leftSafeInset
            val paddingTop = if (offsetTop >= topSafeInset) offsetTop else topSafeInset
            params.leftMargin = paddingLeft
            params.topMargin = paddingTop
        } else {
            params.leftMargin = leftSafeInset
            // Apply the top safe inset for position codes 0, 2 and 3.
            when (mPositionCode) {
                0,
                2,
                3 ->
                    params.topMargin = topSafeInset
            }
        }

        return params
    }

    /**
     * Re-create the ad view's layout params using the current view state.
     */
    private fun updatePosition() {
        // Does nothing while hidden; otherwise the new params are built and applied on the UI
        // thread.
        adView?.takeIf { isShowing }?.let {
            ThreadHelper.postUIThread {
                val params = getLayoutParams()
                adView?.layoutParams = params
            }
        }
    }

    private class Insets {
        var top = 0
        var left = 0
        var right = 0
        var bottom = 0
    }

    /**
     * All four insets stay 0 below API 28 (P). They also stay 0 when the window, its root insets
     * (null before the decor view is attached) or a display cutout is missing.
     */
    private fun getSafeInsets(): Insets {
        val insets = Insets()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = activity.window ?: return insets
            val rootWindowInsets = window.decorView.rootWindowInsets ?: return insets

            val displayCutout = rootWindowInsets.displayCutout ?: return insets
            insets.top = displayCutout.safeInsetTop
            insets.left = displayCutout.safeInsetLeft
            insets.bottom = displayCutout.safeInsetBottom
            insets.right = displayCutout.safeInsetRight
        }
        return insets
    }

    private val maxAdViewAdListener: MaxAdViewAdListener = object : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd?) {
            adListener?.onAdLoaded(ad)

            // For example, with an estimate of 50 dp and an ad that loads at 90 dp, heightDp
            // becomes 90, height becomes its pixel value, and the params are rebuilt on the UI
            // thread. The caller's listener has already been notified before this resize.
            if (isHeightWrapContent && ad != null && ad.size?.height != heightDp) {
                LogUtils.d("Update the banner heightDp = ${ad.size.height}")
                heightDp = ad.size.height
                height = AppLovinSdkUtils.dpToPx(activity, heightDp)
                ThreadHelper.postUIThread {
                    adView?.let {
                        it.layoutParams = getLayoutParams()
                    }
                }
            }
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            adListener?.onAdDisplayed(ad)
        }

        override fun onAdHidden(ad: MaxAd?) {
            adListener?.onAdHidden(ad)
        }

        override fun onAdClicked(ad: MaxAd?) {
            adListener?.onAdClicked(ad)
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            adListener?.onAdLoadFailed(adUnitId, error)
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            adListener?.onAdDisplayFailed(ad, error)
        }

        override fun onAdExpanded(ad: MaxAd?) {
            adListener?.onAdExpanded(ad)
        }

        override fun onAdCollapsed(ad: MaxAd?) {
            adListener?.onAdCollapsed(ad)
        }
    }
}
