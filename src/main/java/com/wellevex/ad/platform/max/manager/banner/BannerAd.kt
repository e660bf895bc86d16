/*
 * Wraps one AppLovin MAX banner view for a single activity and ad unit. createAd builds the view
 * hidden, sizes it and layers it over the activity's content; loadAd requests an ad; show and hide
 * toggle visibility and auto-refresh; destroy detaches and frees the view. Placement comes either
 * from a position code mapped to gravity or from pixel offsets, and getLayoutParams combines the
 * stored size, the placement and the display-cutout safe insets. An inner listener forwards every
 * SDK callback to the caller's listener and, for adaptive banners, resizes the view when a loaded
 * ad reports a new height. Listeners should be set before createAd, and createAd must run before
 * loadAd.
 */
package com.wellevex.ad.platform.max.manager.banner

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.wellevex.ad.bean.WellevexAdSize
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.BannerAdUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper

class BannerAd(private val activity: Activity, private val unitId: String) {

    private var adListener: MaxAdViewAdListener? = null
    private var maxAdRevenueListener: MaxAdRevenueListener? = null

    /**
     * Read inside each callback, so it can be set or replaced at any time.
     */
    fun setAdListener(listener: MaxAdViewAdListener) {
        adListener = listener
    }

    /**
     * Only takes effect if called before createAd, which hands the current value to the view;
     * later calls don't reach an existing view.
     */
    fun setAdRevenueListener(listener: MaxAdRevenueListener) {
        maxAdRevenueListener = listener
    }

    /**
     * Null until createAd and again after destroy; createAd returns early while it is set, so a
     * BannerAd holds at most one view at a time.
     */
    internal var adView: MaxAdView? = null

    /**
     * Height in dp, used only for adaptive banners to detect when a loaded ad changes height.
     */
    private var heightDp = 0

    private var isHeightWrapContent = false

    /**
     * Set by show and hide, and checked by updatePosition.
     */
    private var isShowing = false

    /**
     * -1 means no position code, so getLayoutParams places the view by the stored offsets instead
     * of by gravity.
     */
    private var mPositionCode = -1

    private var mHorizontalOffset = 0

    private var mVerticalOffset = 0

    /**
     * Pixel sizes for the layout params. The defaults -1 and -2 equal Android's MATCH_PARENT and
     * WRAP_CONTENT, and createAd keeps a non-positive size as-is so those constants pass through.
     */
    private var width = -1

    private var height = -2

    private val maxAdViewAdListener = object : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            adListener?.onAdLoaded(ad)
            if (isHeightWrapContent) {
                val newHeightDp = ad.size.height
                if (newHeightDp != heightDp) { // Update the placeholder and ad container if an ad loads with different height.
                    LogUtils.d("Update the banner heightDp = $newHeightDp")
                    heightDp = newHeightDp
                    // height is stored in pixels, so the new dp value is converted before the
                    // layout params are rebuilt.
                    height = AppLovinSdkUtils.dpToPx(activity, heightDp)
                    // The view's layout is changed on the UI thread through a posted task rather
                    // than directly inside the callback.
                    ThreadHelper.postUIThread {
                        adView?.layoutParams = getLayoutParams()
                    }
                }
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adListener?.onAdDisplayed(ad)
            // Also reports the shown ad's network and creative to AnrUtils, tagged as a MAX
            // banner.
            AnrUtils.updateAdCurrentInfo(
                activity,
                Mediation.MAX.label,
                ad.networkName,
                "banner",
                ad.creativeId
            )
        }

        // The remaining callbacks only forward to adListener; the elvis to Unit gives these
        // expression-bodied overrides a Unit result when no listener is set.
        override fun onAdHidden(ad: MaxAd) = adListener?.onAdHidden(ad) ?: Unit

        override fun onAdClicked(ad: MaxAd) = adListener?.onAdClicked(ad) ?: Unit

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) =
            adListener?.onAdLoadFailed(adUnitId, error) ?: Unit

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) =
            adListener?.onAdDisplayFailed(ad, error) ?: Unit

        override fun onAdExpanded(ad: MaxAd) = adListener?.onAdExpanded(ad) ?: Unit

        override fun onAdCollapsed(ad: MaxAd) = adListener?.onAdCollapsed(ad) ?: Unit
    }

    /**
     * Does nothing if a view already exists or adSize is null. Example: width 320 and height 50
     * are converted to pixels, while a width of -1 stays -1.
     */
    fun createAd(adSize: WellevexAdSize?, positionCode: Int) {
        if (adView != null || adSize == null) {
            return
        }
        adView = MaxAdView(unitId, activity).apply {
            setListener(maxAdViewAdListener)
            setRevenueListener(maxAdRevenueListener)
            visibility = View.GONE
            this@BannerAd.width = if (adSize.width > 0) BannerAdUtils.convertDpToPixel((adSize.width * 1f)).toInt() else adSize.width
            this@BannerAd.height = if (adSize.height > 0) BannerAdUtils.convertDpToPixel((adSize.height * 1f)).toInt() else adSize.height
            mPositionCode = positionCode
            // Type 1 means adaptive: the height is replaced by the SDK's adaptive height for the
            // given width, and onAdLoaded later follows any change.
            if (adSize.type == 1) {
                isHeightWrapContent = true
                heightDp = MaxAdFormat.BANNER.getAdaptiveSize(adSize.width, activity).height
                this@BannerAd.height = AppLovinSdkUtils.dpToPx(activity, heightDp)
                // Set extra parameter for adaptive banner
                setExtraParameter("adaptive_banner", "true")
            }
            // The view starts as GONE, so nothing appears until show is called.
            activity.addContentView(this, this@BannerAd.getLayoutParams())
        }
    }

    /**
     * Same steps as the position-code variant, but mPositionCode stays at -1, so getLayoutParams
     * places the view by these offsets.
     */
    fun createAd(adSize: WellevexAdSize?, horizontalOffset: Int, verticalOffset: Int) {
        if (adView != null || adSize == null) {
            return
        }
        adView = MaxAdView(unitId, activity).apply {
            setListener(maxAdViewAdListener)
            setRevenueListener(maxAdRevenueListener)
            visibility = View.GONE
            this@BannerAd.width = if (adSize.width > 0) BannerAdUtils.convertDpToPixel((adSize.width * 1f)).toInt() else adSize.width
            this@BannerAd.height = if (adSize.height > 0) BannerAdUtils.convertDpToPixel((adSize.height * 1f)).toInt() else adSize.height
            mHorizontalOffset = horizontalOffset
            mVerticalOffset = verticalOffset
            if (adSize.type == 1) {
                isHeightWrapContent = true
                heightDp = MaxAdFormat.BANNER.getAdaptiveSize(adSize.width, activity).height
                this@BannerAd.height = AppLovinSdkUtils.dpToPx(activity, heightDp)
                // Set extra parameter for adaptive banner
                setExtraParameter("adaptive_banner", "true")
            }
            activity.addContentView(this, this@BannerAd.getLayoutParams())
        }
    }

    /**
     * Logs an error and returns if createAd was never called or returned early.
     */
    fun loadAd() {
        adView ?: run {
            LogUtils.e("Load banner Ad failed. please call createAd first.")
            return
        }
        adView?.loadAd()
    }

    /**
     * Auto-refresh runs only while the banner is visible; hide turns it off again.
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

    /**
     * Removes the view from its parent before destroying it, then clears adView so createAd can
     * build a new one; with no view each step is skipped.
     */
    fun destroy() {
        (adView?.parent as? ViewGroup)?.removeView(adView)
        adView?.destroy()
        adView = null
    }

    /**
     * The right margin and the default left margin both use the larger of the left and right
     * cutout insets. Example with no position code, offsets 10 and 20, and insets left 0, right
     * 30, top 40: leftMargin 40, topMargin 60, rightMargin 30.
     */
    internal fun getLayoutParams(): FrameLayout.LayoutParams {
        val layoutParams = FrameLayout.LayoutParams(width, height)
        if (mPositionCode != -1) {
            layoutParams.gravity = BannerAdUtils.getLayoutGravityForPositionCode(mPositionCode)
        }

        val safeInsets = getSafeInsets()
        val rightInsetMarginInPixels = maxOf(safeInsets.left, safeInsets.right)
        val topInsetMarginInPixels = safeInsets.top
        val bottomInsetMarginInPixels = safeInsets.bottom
        layoutParams.rightMargin = rightInsetMarginInPixels
        layoutParams.bottomMargin = bottomInsetMarginInPixels
        when (mPositionCode) {
            -1 -> {
                layoutParams.leftMargin = mHorizontalOffset + rightInsetMarginInPixels
                layoutParams.topMargin = mVerticalOffset + topInsetMarginInPixels
            }

            // Codes 0, 2 and 3 also take the top inset as the top margin; any other code gets only
            // the side margins.
            0, 2, 3 -> {
                layoutParams.topMargin = topInsetMarginInPixels
                layoutParams.leftMargin = rightInsetMarginInPixels
            }

            else -> layoutParams.leftMargin = rightInsetMarginInPixels
        }
        return layoutParams
    }

    /**
     * Reapplies the layout params only when a view exists and is showing; a hidden banner keeps
     * its old params.
     */
    private fun updatePosition() {
        if (adView == null || !isShowing) {
            return
        }
        ThreadHelper.postUIThread {
            val layoutParams = getLayoutParams()
            adView?.layoutParams = layoutParams
        }
    }

    /**
     * Returns all zeros below Android P, or when the window, the root insets or the display cutout
     * is missing, so no inset margin is added then.
     */
    private fun getSafeInsets(): Insets {
        val insets = Insets()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = activity.window ?: return insets
            val rootWindowInset = window.decorView.rootWindowInsets ?: return insets
            val displayCutout = rootWindowInset.displayCutout ?: return insets
            insets.top = displayCutout.safeInsetTop
            insets.left = displayCutout.safeInsetLeft
            insets.bottom = displayCutout.safeInsetBottom
            insets.right = displayCutout.safeInsetRight
        }

        return insets
    }

    /**
     * Mutable pixel holder filled by getSafeInsets; every side defaults to 0.
     */
    private class Insets() {
        var top = 0
        var bottom = 0
        var left = 0
        var right = 0
    }
}
