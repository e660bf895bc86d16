/*
 * Shows a full-screen, non-cancelable interstitial ad dialog whose image, GIF or YouTube video
 * sits inside a framed box, with a delayed close button, a download button and a more-games
 * button. The caller sets the data with setAdData, then calls showAd; the first show() runs
 * onCreate, which finds the views, sizes them with adjustLayout and then fills them with
 * loadAdContent. adjustLayout must run before loadAdContent because it stores the pixel sizes that
 * Glide uses as overrides. After onCreate, a change of data or a same-orientation screen-size
 * change repeats that pair. Activity pause and resume events stop and restart the video and the
 * countdown.
 */
package com.wellevex.crosspromotion.ad.interstitial.view

import android.app.Activity
import android.app.Dialog
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.crosspromotion.R
import com.wellevex.crosspromotion.ad.h5.view.H5AdDialog
import com.wellevex.crosspromotion.bean.H5AdSourceData
import com.wellevex.crosspromotion.bean.InterstitialAdSourceData
import com.wellevex.crosspromotion.config.SdkConfig
import com.wellevex.crosspromotion.listener.AdListener
import com.wellevex.crosspromotion.utils.AdEventReporter
import com.wellevex.crosspromotion.utils.CrossPromotionLog
import com.wellevex.crosspromotion.view.CountDownProgressBar
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.util.concurrent.TimeUnit

class InterstitialAdDialog(private val mActivity: Activity) :
    Dialog(mActivity, R.style.CpsAdDialogStyle), AdContainer {
    /**
     * Must be non-null before the dialog is first created, because adjustLayout dereferences it
     * with !! from onCreate.
     */
    var adSourceData: InterstitialAdSourceData? = null

    private var adListener: AdListener? = null

    /**
     * Set at the end of onCreate, so setAdData and the configuration callback only touch views
     * once they have been found.
     */
    private var ready: Boolean = false

    /**
     * Makes sure the YouTube view is initialized at most once; later video ads reuse the existing
     * player.
     */
    private var playerInitialized = false

    /**
     * Not assigned in this class; while it is null, every player call here is skipped through the
     * safe calls.
     */
    var youTubePlayer: YouTubePlayer? = null

    /**
     * Position the video resumes from in onActivityResumed; reset to 0 whenever a new video is
     * loaded on an existing player.
     */
    var playbackPosition = 0f

    private lateinit var mAdContent: FrameLayout

    private lateinit var mAdImageView: ImageView

    private lateinit var mYouTubePlayerView: YouTubePlayerView

    private lateinit var mCountDownView: CountDownProgressBar

    private lateinit var mCloseButton: ImageView

    private lateinit var mFunctionalArea: RelativeLayout

    private lateinit var mDownloadButton: ImageView

    private lateinit var mMoreGamesButton: ImageView

    private lateinit var mBoxFrameImageView: ImageView

    private var boxFrameWidth = 0

    private var boxFrameHeight = 0

    private var adWidth = 0

    private var adHeight = 0

    /**
     * Pixels per frame-layout unit; every view size in adjustLayout is a frame value multiplied by
     * this and truncated.
     */
    private var scale = 0f

    override fun setAdListener(adListener: AdListener?) {
        this.adListener = adListener
    }

    /**
     * Returns without a callback when there is no data. It reports a failure instead of showing
     * when any frame dimension used to compute or apply the scale is zero.
     */
    override fun showAd() {
        if (adSourceData == null) {
            return
        }

        val frameLayout = adSourceData!!.adFrameLayout
        if (frameLayout.containerWidth == 0 || frameLayout.containerHeight == 0 || frameLayout.backgroundWidth == 0 || frameLayout.backgroundHeight == 0 || frameLayout.adWidth == 0 || frameLayout.adHeight == 0) {
            adListener?.onAdFailedToShow(
                1,
                7,
                "frame error"
            )
            return
        }

        // show() comes before the close-button setup because the first show() runs onCreate, which
        // initializes the lateinit views touched below.
        adListener?.onAdShowed(adSourceData!!)
        this.show()

        val showCountDown = adSourceData!!.showCountDown()
        if (showCountDown) {
            CrossPromotionLog.d("Show count down.")
            mCloseButton.visibility = View.INVISIBLE
            mCountDownView.visibility = View.VISIBLE
            // For closeDelay 5, the countdown runs for 5 seconds and then its runnable hides
            // itself and reveals the close button.
            mCountDownView.startCountDown(
                adSourceData!!.closeDelay.toLong(), TimeUnit.SECONDS, Runnable {
                    mCountDownView.visibility = View.GONE
                    mCloseButton.visibility = View.VISIBLE
                })
        } else {
            // Without a countdown, a positive delay keeps the close button invisible and reveals
            // it later, for example 3 seconds becomes a 3000 ms post. A zero or negative delay
            // shows it at once.
            if (adSourceData!!.closeDelay > 0) {
                mCloseButton.visibility = View.INVISIBLE
                mCountDownView.visibility = View.GONE
                mCloseButton.postDelayed({
                    mCloseButton.visibility = View.VISIBLE
                }, TimeUnit.SECONDS.toMillis(adSourceData!!.closeDelay.toLong()))
            } else {
                mCloseButton.visibility = View.VISIBLE
                mCountDownView.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestFeature must come before setContentView, since Android rejects window features
        // requested after content is added.
        this.window?.requestFeature(Window.FEATURE_NO_TITLE)
        this.window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        setContentView(R.layout.cps_dialog_interstitial_ad)

        // set view
        mAdContent = findViewById(R.id.iv_content)

        // set clip
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAdContent.clipToOutline = true
        }

        mAdImageView = findViewById(R.id.iv_ad_img)
        mYouTubePlayerView = findViewById(R.id.youtube_player_view)
        mCloseButton = findViewById(R.id.iv_close)
        mCountDownView = findViewById(R.id.count_down_view)
        mFunctionalArea = findViewById(R.id.functional_area)
        mDownloadButton = findViewById(R.id.iv_download)
        mMoreGamesButton = findViewById(R.id.iv_more_games)
        mBoxFrameImageView = findViewById(R.id.iv_box_frame)

        // full screen
        val params = this.window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.window?.attributes = params

        // set bg
        val bgColor = ColorDrawable(Color.BLACK)
        // Alpha comes from SdkConfig.scale times 255, so 0.6 gives a black dim of alpha 153.
        bgColor.alpha = (SdkConfig.scale * 255).toInt()
        this.window?.setBackgroundDrawable(bgColor)

        // Order matters: the layout sizes are computed first, so the Glide overrides in
        // loadAdContent use real dimensions instead of zeros.
        adjustLayout()
        bindClickListeners()
        loadAdContent()

        ready = true
        
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        // 隐藏底部导航栏
        WindowUtils.hideSystemUI(this.window)

        // 横竖屏切换处理
        orientation = context.resources.configuration.orientation
        // These values are the baseline that configChangeCallbacks compares against to detect
        // resizes that keep the same orientation.
        screenWidthDp = context.resources.configuration.screenWidthDp
        screenHeightDp = context.resources.configuration.screenHeightDp
        // The current configuration is the baseline the callback compares against. The callback
        // is registered in onStart and unregistered in onStop.
        mainHandler = Handler(mActivity.mainLooper)
    }

    override fun onStart() {
        super.onStart()
        // Configuration changes are watched only while the dialog is started, so the callback is
        // not left registered after onStop.
        context.registerComponentCallbacks(configChangeCallbacks)
    }

    override fun onStop() {
        super.onStop()
        context.unregisterComponentCallbacks(configChangeCallbacks)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // 隐藏底部导航栏
            WindowUtils.hideSystemUI(this.window)
            // The focus change is forwarded to the host activity as well, so the activity can
            // react when the dialog regains focus.
            mActivity.onWindowFocusChanged(hasFocus)
        }
    }

    override fun show() {
        // Keep the window not focusable while it is being added
        this.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )

        // The window is added while it cannot take focus. Clearing the flag afterwards gives it
        // input back, and onWindowFocusChanged then hides the system UI again.
        super.show()

        // Set the dialog to focusable again.
        this.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    override fun dismiss() {
        super.dismiss()
        // Pausing here stops video audio after the close button or any other path dismisses the
        // dialog.
        youTubePlayer?.pause()
    }

    override fun setAdData(data: InterstitialAdSourceData?) {
        adSourceData = data

        // Before onCreate, the data is only stored, since onCreate will lay it out itself.
        if (ready) {
            adjustLayout()
            loadAdContent()
        }
    }

    /**
     * Picks a scale so the frame fits the screen. In landscape it fits the height first and falls
     * back to the width; in portrait it does the reverse.
     */
    private fun adjustLayout() {
        val frameLayout = adSourceData!!.adFrameLayout

        // 横屏适配方案
        if (DeviceUtils.isLandscape(mActivity)) {
            // 临时比例
            scale = context.resources.displayMetrics.heightPixels * 1.0f / frameLayout.containerHeight

            // 高度不适应，按照宽度进行适配
            if (scale * frameLayout.backgroundWidth > context.resources.displayMetrics.widthPixels) {
                CrossPromotionLog.d("高度不适配，按宽度进行适配")
                scale = context.resources.displayMetrics.widthPixels * 1.0f / frameLayout.containerWidth
            }
        } else {
            // 竖屏适配方案
            // 临时比例
            scale = context.resources.displayMetrics.widthPixels * 1.0f / frameLayout.containerWidth

            // 宽度不适配，按照高度进行适配
            if (scale * frameLayout.backgroundHeight > context.resources.displayMetrics.heightPixels) {
                CrossPromotionLog.d("宽度不适配，按高度进行适配")
                scale = context.resources.displayMetrics.heightPixels * 1.0f / frameLayout.containerHeight
            }
        }

        // 游戏盒
        val boxFrameLp = mBoxFrameImageView.layoutParams as ViewGroup.MarginLayoutParams
        boxFrameLp.width = (frameLayout.backgroundWidth * scale).toInt()
        boxFrameLp.height = (frameLayout.backgroundHeight * scale).toInt()
        // Kept so loadAdContent can ask Glide for an image decoded at exactly the box size.
        boxFrameWidth = boxFrameLp.width
        boxFrameHeight = boxFrameLp.height
        mBoxFrameImageView.layoutParams = boxFrameLp

        // 下载按钮
        val downloadLp = mDownloadButton.layoutParams as ViewGroup.MarginLayoutParams
        downloadLp.width = (frameLayout.functionAreaButtonWidth * scale).toInt()
        downloadLp.height = (frameLayout.functionAreaButtonHeight * scale).toInt()
        // Only the download button gets the interval as a left margin, which spaces it from its
        // neighbour in the functional area.
        downloadLp.leftMargin = (frameLayout.functionAreaButtonInterval * scale).toInt()
        mDownloadButton.layoutParams = downloadLp

        // 更多游戏
        val moreGamesLp = mMoreGamesButton.layoutParams as ViewGroup.MarginLayoutParams
        moreGamesLp.width = (frameLayout.functionAreaButtonWidth * scale).toInt()
        moreGamesLp.height = (frameLayout.functionAreaButtonHeight * scale).toInt()
        mMoreGamesButton.layoutParams = moreGamesLp

        // 功能区
        val functionAreaLp = mFunctionalArea.layoutParams as ViewGroup.MarginLayoutParams
        functionAreaLp.height = (frameLayout.functionAreaButtonHeight * scale).toInt()
        functionAreaLp.topMargin = (frameLayout.functionAreaMarginTop * scale).toInt()
        mFunctionalArea.layoutParams = functionAreaLp

        // 关闭按钮
        val closeButtonLp = mCloseButton.layoutParams as ViewGroup.MarginLayoutParams
        closeButtonLp.width = (frameLayout.closeButtonWidth * scale).toInt()
        closeButtonLp.height = (frameLayout.closeButtonHeight * scale).toInt()
        closeButtonLp.topMargin = (frameLayout.closeButtonMarginTop * scale).toInt()
        closeButtonLp.marginEnd = (frameLayout.closeButtonMarginEnd * scale).toInt()
        mCloseButton.layoutParams = closeButtonLp

        // 倒计时
        val countDownLp = mCountDownView.layoutParams as ViewGroup.MarginLayoutParams
        countDownLp.width = (frameLayout.closeButtonWidth * scale).toInt()
        countDownLp.height = (frameLayout.closeButtonHeight * scale).toInt()
        countDownLp.topMargin = (frameLayout.closeButtonMarginTop * scale).toInt()
        countDownLp.marginEnd = (frameLayout.closeButtonMarginEnd * scale).toInt()
        mCountDownView.layoutParams = countDownLp
        mCountDownView.setBackgroundWidth(countDownLp.width)
        // The countdown digits are sized to half the countdown's scaled width.
        mCountDownView.setCountDownTextSize(countDownLp.width / 2)

        // 广告主体
        val adLp = mAdImageView.layoutParams as ViewGroup.MarginLayoutParams
        adLp.width = (frameLayout.adWidth * scale).toInt()
        adLp.height = (frameLayout.adHeight * scale).toInt()
        adWidth = adLp.width
        adHeight = adLp.height
        mAdImageView.layoutParams = adLp
        // The image view and the YouTube view share one params object, so both occupy the same ad
        // slot.
        mYouTubePlayerView.layoutParams = adLp
        val lp = mAdContent.layoutParams as RelativeLayout.LayoutParams
        lp.width = (frameLayout.adWidth * scale).toInt()
        lp.height = (frameLayout.adHeight * scale).toInt()
        lp.topMargin = (frameLayout.adMarginTop * scale).toInt()
        mAdContent.layoutParams = lp
    }

    private fun bindClickListeners() {
        // Dismissing first pauses any video; the close callback fires only when data is present.
        mCloseButton.setOnClickListener {
            dismiss()

            if (adSourceData != null) {
                adListener?.onAdClosed(adSourceData!!)
            }
        }

        // 点击下载按钮
        mDownloadButton.setOnClickListener {
            if (adSourceData == null) {
                return@setOnClickListener
            }

            // 点击跳转
            adSourceData!!.jumpUrl(context)
            // clickType tells the listener which control produced the click: 2 here, 3 for more
            // games.
            adSourceData!!.clickType = 2
            adListener?.onAdClicked(adSourceData!!)
        }

        // 点击更多游戏
        mMoreGamesButton.setOnClickListener {
            if (adSourceData == null) {
                return@setOnClickListener
            }

            val h5Data = H5AdSourceData().apply {
                val jumpUrl = adSourceData!!.adMoreGamesJumpUrl
                // The tracking query is appended with '&' when the jump URL already has a query
                // string, and with '?' otherwise.
                h5Url = if (jumpUrl.contains("?")) {
                    "$jumpUrl&targetGameId=${adSourceData!!.targetGameId}&gameId=${SdkConfig.gameId}"
                } else {
                    "$jumpUrl?targetGameId=${adSourceData!!.targetGameId}&gameId=${SdkConfig.gameId}"
                }
                planId = adSourceData!!.planId
                targetGameId = adSourceData!!.targetGameId
                adId = adSourceData!!.adId
                adType = 3
            }

            // 打开H5广告
            val dialog = H5AdDialog(mActivity)
            dialog.setListener(AdEventReporter(null))
            dialog.setAdSourceData(h5Data)
            dialog.showAd()

            adSourceData!!.clickType = 3
            adListener?.onAdClicked(adSourceData!!)
        }
    }

    /**
     * Does nothing without data. It loads the button and frame images, then switches on
     * displayType to show either the image view or the YouTube view.
     */
    private fun loadAdContent() {
        if (adSourceData == null) {
            return
        }

        // 关闭按钮
        Glide.with(context).load(adSourceData!!.adCloseButtonImgUrl).into(mCloseButton)

        // 下载按钮
        Glide.with(context).load(adSourceData!!.adDownloadButtonImgUrl).into(mDownloadButton)

        // 更多游戏按钮
        Glide.with(context).load(adSourceData!!.adMoreGamesButtonImgUrl).into(mMoreGamesButton)

        // 游戏盒
        Glide.with(context).load(adSourceData!!.adBoxFrameImgUrl).override(boxFrameWidth, boxFrameHeight).into(mBoxFrameImageView)

        // 显示类型
        when (adSourceData!!.displayType) {
            // image
            1 -> {
                mAdImageView.visibility = View.VISIBLE
                mYouTubePlayerView.visibility = View.GONE
                Glide.with(context).load(adSourceData!!.displaySource).override(adWidth, adHeight)
                    .into(mAdImageView)
            }
            // YouTube video
            2 -> {
                mAdImageView.visibility = View.GONE
                mYouTubePlayerView.visibility = View.VISIBLE
                // On the first video ad, the view is initialized with hidden controls and a
                // listener that receives this dialog. Later video ads load straight into
                // youTubePlayer from the start.
                if (!playerInitialized) {
                    CrossPromotionLog.d("init YouTube")
                    playerInitialized = true
                    val options = IFramePlayerOptions.Builder()
                        .controls(0)
                        .build()
                    mYouTubePlayerView.initialize(
                        InterstitialVideoListener(this),
                        true,
                        options
                    )
                } else {
                    playbackPosition = 0f
                    youTubePlayer?.loadVideo(adSourceData!!.displaySource, 0f)
                }
            }
            // gif
            3 -> {
                CrossPromotionLog.d("Show gif ad.")
                mAdImageView.visibility = View.VISIBLE
                mYouTubePlayerView.visibility = View.GONE
                Glide.with(context).asGif().load(adSourceData!!.displaySource)
                    .override(adWidth, adHeight).into(mAdImageView)
            }
            else -> {
                // An unknown type leaves both ad views in their previous visibility, so earlier
                // content may stay on screen.
                CrossPromotionLog.w("The display type is not support.")
            }
        }
    }

    private var orientation = 0

    private var screenWidthDp = 0

    private var screenHeightDp = 0

    private var mainHandler: Handler? = null

    /**
     * Relayouts only when orientation is unchanged but the dp size differs, such as a window
     * resize. An orientation flip with this check only updates the baseline.
     */
    private val configChangeCallbacks: ComponentCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            if (newConfig.orientation == orientation
                && (newConfig.screenWidthDp != screenWidthDp || newConfig.screenHeightDp != screenHeightDp)
            ) {
                // The 200 ms delay lets the new display metrics settle before adjustLayout reads
                // them. The ready check covers a callback that arrives before the views exist.
                mainHandler?.postDelayed({
                    if (ready) {
                        adjustLayout()
                        loadAdContent()
                    }
                }, 200)
            }

            // The baseline is always updated, so each later change is compared with the most
            // recent configuration.
            orientation = newConfig.orientation
            screenWidthDp = newConfig.screenWidthDp
            screenHeightDp = newConfig.screenHeightDp
        }

        override fun onLowMemory() {
        }
    }

    /**
     * Events from other activities are ignored. While showing, a video ad seeks back to
     * playbackPosition before playing, and the countdown continues.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity != this.mActivity) {
            return
        }

        if (isShowing) {
            if (adSourceData != null && adSourceData!!.displayType == 2) {
                youTubePlayer?.seekTo(playbackPosition)
                youTubePlayer?.play()
            }
            mCountDownView.resume()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity != this.mActivity) {
            return
        }

        if (isShowing) {
            youTubePlayer?.pause()
            CrossPromotionLog.d("CountDownProgressBar onPause")
            // Removing the countdown runnable freezes the countdown until mCountDownView.resume()
            // is called on activity resume.
            mCountDownView.removeCallbacks(mCountDownView.countDownRunnable)
        }
    }

    override fun isAdShowing(): Boolean {
        return isShowing
    }
}
