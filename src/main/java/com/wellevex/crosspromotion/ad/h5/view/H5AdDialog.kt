/*
 * Shows an H5 ad full screen in a non-cancelable dialog whose BridgeWebView loads the ad URL and
 * receives messages from the page. onCreate inflates the layout and configures the web view. On
 * notched screens it also shifts the content container away from the cutout, and
 * H5OrientationListener reads rotation and statusBarInset from this dialog to move that margin
 * when the screen turns. A page "download" message opens the store or a deep link and reports a
 * click. The close button destroys the web view and reports onAdClosed, and a load error swaps in
 * an error view with a retry button.
 */
package com.wellevex.crosspromotion.ad.h5.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.NotchUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.crosspromotion.R
import com.wellevex.crosspromotion.bean.H5AdSourceData
import com.wellevex.crosspromotion.listener.AdListener
import com.wellevex.crosspromotion.utils.CrossPromotionLog
import org.json.JSONObject

/**
 * 对话框形式的广告
 */
internal class H5AdDialog(val mActivity: Activity) :
    Dialog(mActivity, R.style.CpsAdDialogStyle), H5AdContainer {

    /**
     * These lateinit views are assigned in initViews during onCreate, and H5OrientationListener
     * also reads mViewContainer, so touching them before the dialog is first shown throws.
     */
    lateinit var mViewContainer: ViewGroup
    lateinit var webView: BridgeWebView
    lateinit var errorView: View

    private var adSourceData: H5AdSourceData? = null
    private var listener: AdListener? = null

    // 用于判断手机旋转方向，处理刘海屏差异
    var sensorListener: SensorEventListener? = null
    var sensorManager: SensorManager? = null
    /**
     * Last display rotation applied to the container margins; it is -1 until onCreate reads the
     * real value on notched screens, and H5OrientationListener updates it afterwards.
     */
    var rotation = -1
    /**
     * Notch thickness measured once in onCreate and kept as one number, so it can be moved to the
     * left, right or top margin as the screen rotates; it stays 0 without a notch.
     */
    var statusBarInset = 0

    /**
     * Extra URL that showAd loads whenever it is non-empty, separately from adSourceData.
     */
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        setContentView(R.layout.cps_dialog_interstitial_web_ad)
        WindowUtils.hideSystemUI(window)
        // initViews must run before the notch handling below, which reads mViewContainer.
        initViews()
        // 适配刘海屏，避免H5被刘海屏遮挡
        if (NotchUtils.hasNotchInScreen(mActivity)) {
            CrossPromotionLog.logDebug("handleNotch, ObservedOrientationChanged.")
            rotation = mActivity.windowManager.defaultDisplay.rotation
            sensorListener = H5OrientationListener(this)
            // The listener is created here but registered only in onStart, so on screens without a
            // notch sensorManager stays null and no rotation tracking happens.
            sensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val displayCutout =
                    mActivity.window.decorView.rootWindowInsets?.displayCutout
                if (displayCutout != null) {
                    LogUtils.d("Handle API >= Android P Notch.")
                    val params = mViewContainer.layoutParams as FrameLayout.LayoutParams
                    // The inset is taken from the side that matches the rotation. For example, at
                    // ROTATION_90 an 80 px safeInsetLeft becomes an 80 px left margin and
                    // statusBarInset 80; at ROTATION_0 or ROTATION_180 the top inset is used.
                    statusBarInset = when (rotation) {
                        Surface.ROTATION_90 -> {
                            params.setMargins(displayCutout.safeInsetLeft, 0, 0, 0)
                            displayCutout.safeInsetLeft
                        }
                        Surface.ROTATION_270 -> {
                            params.setMargins(0, 0, displayCutout.safeInsetRight, 0)
                            displayCutout.safeInsetRight
                        }
                        else -> {
                            params.setMargins(0, displayCutout.safeInsetTop, 0, 0)
                            displayCutout.safeInsetTop
                        }
                    }
                    mViewContainer.layoutParams = params
                }
            } else if (NotchUtils.hasNotchInScreenUnderAndroidP(mActivity)) {
                LogUtils.d("Handle API < Android P Notch.")
                // Without cutout insets below Android P, the status-bar height is used as the
                // notch thickness and placed by the same rotation rule.
                statusBarInset = DeviceUtils.getStatusBarHeight(mActivity)
                val params = mViewContainer.layoutParams as FrameLayout.LayoutParams
                when (rotation) {
                    Surface.ROTATION_90 -> params.setMargins(statusBarInset, 0, 0, 0)
                    Surface.ROTATION_270 -> params.setMargins(0, 0, statusBarInset, 0)
                    else -> params.setMargins(0, statusBarInset, 0, 0)
                }
                mViewContainer.layoutParams = params
            }
        }
        // Back presses and outside touches cannot dismiss the dialog, so onAdClosed is reported
        // only through the close button.
        setCancelable(false)
    }

    override fun onStart() {
        super.onStart()
        // Accelerometer events serve only as a trigger, since H5OrientationListener ignores their
        // values and compares display rotation instead; this registration is paired with the
        // unregister in onStop.
        sensorManager?.registerListener(
            sensorListener,
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    override fun onStop() {
        super.onStop()
        sensorManager?.unregisterListener(sensorListener)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            WindowUtils.hideSystemUI(window)
            // System bars are hidden again when focus returns, and the host activity is told it
            // has focus as well.
            mActivity.onWindowFocusChanged(hasFocus)
        }
    }

    private fun initViews() {
        mViewContainer = findViewById(R.id.view_container)
        webView = findViewById(R.id.web_view)
        errorView = findViewById(R.id.view_error)
        val webSettings = webView.settings
        webSettings.domStorageEnabled = true
        // Caching is disabled, so each show and each retry fetches the page again.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.registerHandler("callNativeFromWeb") { data, function ->
            onNativeCall(data, function)
        }
        webView.webViewClient = object: BridgeWebViewClient(webView) {
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Any load error replaces the web view with errorView until onRetryClick reverses
                // it.
                errorView.visibility = View.VISIBLE
                webView.visibility = View.GONE
            }
        }
        findViewById<View>(R.id.iv_close).setOnClickListener { v: View -> onCloseClick(v) }
        findViewById<View>(R.id.iv_refresh).setOnClickListener { v: View -> onRetryClick(v) }
    }

    /**
     * 用于处理H5发送过来的消息
     */
    private fun onNativeCall(data: String?, function: CallBackFunction) {
        CrossPromotionLog.logDebug("callNativeFromWeb, data = $data")
        // Blank messages are ignored and malformed JSON is caught below, so neither produces a
        // click callback.
        if (data.isNullOrBlank()) {
            return
        }
        //data格式为： {action = "", data = {}}
        var remoteId = 0
        try {
            val json = JSONObject(data)
            val info = json.optJSONObject("data")
            if (json.optString("action") == "download") {
                //ActionData
                if (info != null) {
                    remoteId = info.optInt("targetGameId")
                    // With jumpType 1, jumpUrl is a package name opened in the Play Store app, and
                    // the web store page is opened when that fails; any other jumpType opens
                    // jumpDeeplink.
                    if (info.optInt("jumpType") == 1) {
                        val pkgName = info.optString("jumpUrl")
                        CrossPromotionLog.logDebug("Jump appstore: $pkgName")
                        if (!AppUtils.goToMarket(context, pkgName, "com.android.vending")) {
                            AppUtils.goToOutsideWeb(
                                context, "https://play.google.com/store/apps/details?id=" +
                                        pkgName
                            )
                        }
                    } else {
                        val deeplink = info.optString("jumpDeeplink")
                        CrossPromotionLog.logDebug("Jump deeplink: $deeplink")
                        AppUtils.goToOutsideWeb(mActivity, deeplink) //跳转deeplink
                    }
                }
                //尝试将targetGameId带过去
                if (adSourceData != null) {
                    //这里只需要cps的参数变化，不用改变源数据
                    val cpsId = adSourceData!!.targetGameId
                    adSourceData!!.targetGameId = remoteId
                    listener?.onAdClicked(adSourceData!!)
                    adSourceData?.targetGameId = cpsId
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 隐藏错误界面并重新加载网页
     */
    private fun onRetryClick(v: View) {
        errorView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.reload()
    }

    /**
     * 广告被直接关闭
     */
    private fun onCloseClick(v: View) {
        dismiss()
        // The web view is destroyed right after dismissing, so the next ad needs a new H5AdDialog,
        // which H5AdManager.showAd already creates.
        webView.destroy()
        if (adSourceData != null) {
            listener?.onAdClosed(adSourceData!!)
        }
    }

    override fun isAdShowing(): Boolean {
        return isShowing
    }

    override fun setListener(listener: AdListener) {
        this.listener = listener
    }

    fun setAdSourceData(adSourceData: H5AdSourceData) {
        this.adSourceData = adSourceData
    }

    override fun showAd() {
        if (adSourceData != null) {
            // show() comes first because the first show runs onCreate, which assigns webView. The
            // platform parameter gets the right separator: a/b?id=7 becomes
            // a/b?id=7&platform=android, and a/b becomes a/b?platform=android. onAdShowed fires as
            // soon as loading starts, not when the page finishes.
            show()
            var h5Url = adSourceData!!.h5Url
            h5Url = if (h5Url.contains("?")) {
                "$h5Url&platform=android"
            } else {
                "$h5Url?platform=android"
            }
            CrossPromotionLog.logDebug("The web ads url = $h5Url")
            webView.loadUrl(h5Url)
            listener?.onAdShowed(adSourceData!!)
        }
        if (url.isNotEmpty()) {
            show()
            CrossPromotionLog.logDebug("The web ads url = $url")
            webView.loadUrl(url)
        }
    }
}
