/*
 * Shows a full-screen image ad as a dialog that cannot be cancelled, with its close button locked
 * until a countdown ends. One AdData is built from the parameters when the dialog is constructed
 * and passed to every listener callback. onCreate runs on the first show(): it inflates the
 * layout, starts the countdown, moves the close button clear of any notch, loads the image, then
 * reports the showed and paid events. Those two events read the listeners only once, so the
 * setters must be called before show(). Focus changes pause and resume the countdown while it
 * runs.
 */
package com.wellevex.ad.custom

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.wellevex.ad.R
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.WellevexRewardItem
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnFullScreenContentCallback
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.NotchUtils
import com.wellevex.common.utils.WindowUtils

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class DefaultImageAd(
    private val activity: Activity,
    private val param: DefaultAdParam,
) : Dialog(activity, R.style.OmniAdDialogStyle) {

    private val tag = "DefaultAd"
    private lateinit var countDownView: CountDownProgressBar
    private lateinit var closeContainerView: View
    private var notchSafeInset: Int = 0
    /**
     * Built once in init and reused unchanged by the dismiss, click, reward, showed and paid
     * callbacks.
     */
    private val adData: AdData

    private var adShowListener: OnFullScreenContentCallback? = null
    private var onUserEarnedRewardListener: OnRewardedAdShowListener? = null
    private var onAdPaidEventListener: OnAdPaidEventListener? = null

    init {
        adData = AdData(param.adUnitId, "wellevex163").apply {
            responseId = param.materialId
            // Wraps the material id as a one-key JSON object string, for example
            // {"materialId":"m1"}, and falls back to an empty string if building it throws.
            currentAdapterResponseInfo = try {
                JSONObject().put("materialId", param.materialId).toString()
            } catch (e: Exception) {
                ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.omni_ads_dialog_custom_image)
        WindowUtils.hideSystemUI(window)

        closeContainerView = findViewById<View>(R.id.close_container).apply {
            setOnClickListener {
                dismiss()
                adShowListener?.onAdDismissedFullScreenContent(adData)
            }
            // Stays disabled until the countdown callback enables it, so the ad cannot be closed
            // before closeDelay seconds have passed.
            isEnabled = false
        }
        countDownView = findViewById(R.id.count_down_bar)
        // Used only to log how long the countdown actually took.
        val startTime = System.currentTimeMillis()
        // The completion block hides the bar, unlocks and reveals the close button, and for a
        // rewarded ad grants a reward of amount 0, so the reward fires only if the user stays
        // until the countdown ends.
        countDownView.startCountDown(param.closeDelay, TimeUnit.SECONDS) {
            LogUtils.d("$tag close time = ${System.currentTimeMillis() - startTime}")
            countDownView.visibility = View.GONE
            closeContainerView.isEnabled = true
            findViewById<View>(R.id.iv_close).visibility = View.VISIBLE
            // ad type 2 is the rewarded ad
            if (param.adType == 2) {
                LogUtils.d("$tag reward ad onUserEarnedReward")
                onUserEarnedRewardListener?.onUserEarnedReward(
                    adData,
                    WellevexRewardItem("wellevex163", 0)
                )
            }
        }

        // Without a notch the inset stays 0, and handleNotch then returns early.
        if (NotchUtils.hasNotchInScreen(activity)) {
            notchSafeInset = NotchUtils.getNotchSafeInset(activity)
        }
        // Has to run after closeContainerView is assigned above, because it edits that view's
        // layout params.
        handleNotch()
        initAdContent()

        adShowListener?.onAdShowedFullScreenContent(adData)
        LogUtils.d("$tag onPaidEvent, adType = ${param.adType}")
        onAdPaidEventListener?.onPaidEvent(
            param.adType,
            adData,
            AdValueData("wellevex163").apply {
                currencyCode = "USD"
            })

        // With back and outside-touch cancelling blocked, the close container is the only way to
        // dismiss the dialog.
        setCancelable(false)
    }

    private fun handleNotch() {
        if (notchSafeInset == 0) {
            LogUtils.d("$tag don't need handle notch")
            return
        }
        // Pushes the close button away from the cutout: an end margin in landscape and a top
        // margin in portrait. If the params are not RelativeLayout params, the margins are
        // skipped.
        val params = closeContainerView.layoutParams as? RelativeLayout.LayoutParams
        if (DeviceUtils.isLandscape(activity)) {
            params?.marginEnd = notchSafeInset
            LogUtils.d("$tag handleNotch, notchSafeInset = $notchSafeInset, margin end")
        } else {
            params?.topMargin = notchSafeInset
            LogUtils.d("$tag handleNotch, notchSafeInset = $notchSafeInset, margin top")
        }
        closeContainerView.layoutParams = params
    }

    @SuppressLint("CheckResult")
    private fun initAdContent() {
        val adContent = findViewById<ImageView>(R.id.iv_ad_content)
        // Treats jumpUrl as an app package id. It tries the Play Store app first and opens the
        // store's web page when goToMarket returns false. The click is reported to the listener in
        // both cases.
        adContent.setOnClickListener {
            LogUtils.d("$tag click ad, target pk name: ${param.jumpUrl}")
            // Try open the play store
            if (!AppUtils.goToMarket(
                    context,
                    param.jumpUrl,
                    "com.android.vending"
                )
            ) {
                // Failed to open, jump the browser
                AppUtils.goToOutsideWeb(context, "https://play.google.com/store/apps/details?id=${param.jumpUrl}")
            }
            adShowListener?.onAdClick(adData)
        }
        try {
            // source type 0 is a local drawable resource
            if (param.adSourceType == 0) {
                val resId = context.resources.getIdentifier(
                    param.adSource,
                    "drawable",
                    context.packageName
                )
                LogUtils.d("$tag show ad with local res, resId = $resId")
                Glide.with(context)
                    .load(resId)
                    .into(adContent)
            } else {
                // For a remote source, adSource is loaded as a URL, and the drawable named by
                // adDefaultSource is shown if the load fails.
                val defaultRes = context.resources.getIdentifier(
                    param.adDefaultSource,
                    "drawable",
                    context.packageName
                )
                LogUtils.d("$tag show ad with url: ${param.adSource}, defaultRes = $defaultRes")
                Glide.with(context)
                    .load(param.adSource)
                    .error(defaultRes)
                    .into(adContent)
            }
        } catch (e: Exception) {
            // Failures are only logged, and the dialog still shows with the close countdown
            // running.
            LogUtils.d("$tag show ad content with exception: ${e.message}")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        LogUtils.d("$tag onWindowFocusChanged: $hasFocus")
        // Re-hides the system bars, which can reappear when focus returns. The countdown is paused
        // and resumed only while the bar is visible, which is before it has finished.
        if (hasFocus) {
            WindowUtils.hideSystemUI(window)
            if (countDownView.visibility == View.VISIBLE) {
                countDownView.onResume()
            }
        } else {
            if (countDownView.visibility == View.VISIBLE) {
                countDownView.onPause()
            }
        }
    }

    /**
     * The showed callback fires in onCreate, so this must be set before the first show(). The
     * dismiss and click handlers read the field when they fire.
     */
    fun setAdShowListener(listener: OnFullScreenContentCallback?) {
        adShowListener = listener
    }

    fun setOnUserEarnedRewardListener(listener: OnRewardedAdShowListener?) {
        onUserEarnedRewardListener = listener
    }

    fun setOnAdPaidEventListener(listener: OnAdPaidEventListener?) {
        onAdPaidEventListener = listener
    }
}
