/*
 * Shows a full-screen web page for the SDK and connects it to native features through a JavaScript
 * bridge. A caller goes through the static openWeb, which packs the URL, the display options and
 * the notch inset into an Intent, and registers a lifecycle callback. That callback hands the
 * result callback and the bridge listener to the new activity and keeps the single live instance
 * that callJs reaches. During the activity's life, page messages arrive on the "callNativeFromWeb"
 * handler and are answered with small {"code", "data"} JSON replies. Layout follows the chosen
 * mode (pay bar or operation bar), the notch inset and display rotation, which an accelerometer
 * listener polls; onDestroy tears the WebView down and reports null to the caller.
 */
package com.wellevex.nosdk.web.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.messenger.MessengerUtils
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.wellevex.common.keyboard.util.GlobalLayoutListener
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.ClassCheckUtils
import com.wellevex.common.utils.FastClick
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.NotchUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.callback.OnOmniWebJsBridgeCallListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import com.wellevex.nosdk.share.facebook.FacebookShareManager
import com.wellevex.nosdk.share.system.SystemShare
import com.wellevex.nosdk.utils.ActivityLifecycleAdapter
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.web.OmniUrl
import com.wellevex.nosdk.web.OmniWebOptions
import com.wellevex.nosdk.web.OmniWebOrientation
import com.wellevex.nosdk.web.OmniWebType
import com.wellevex.nosdk.web.OmniWebView
import com.wellevex.nosdk.web.WebEventListener
import com.wellevex.nosdk.web.bean.InterceptConfig
import com.wellevex.nosdk.web.cache.WebResourceCache
import com.wellevex.nosdk.web.dialog.WebMenuDialog
import com.wellevex.nosdk.web.jsbridge.JsBridgeUrlInterceptor
import com.wellevex.nosdk.web.listener.ActivityResultListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The activity class is also the WebEventListener that the JsBridgeUrlInterceptor field receives,
 * so intercepted bridge URLs come back through onIntercept and close.
 */
class OmniWebActivity : Activity(), WebEventListener {
    // region companion
    companion object {
        /**
         * Set while openWeb's coroutine is still preparing the launch, so a second openWeb call
         * made before the activity exists is refused.
         */
        private var isOpening = false
        /**
         * The one live web activity, set and cleared only by LifecycleCallback; callJs depends on
         * it being non-null.
         */
        private var instance: OmniWebActivity? = null
        /**
         * One shared callback object; openWeb re-registers it on every open and overwrites its
         * callback and listener, so only the latest caller's handlers are delivered.
         */
        private val lifecycleCallback = LifecycleCallback()

        /**
         * Refuses to open while another open is pending or a web activity is alive, then prepares
         * the cache, the lifecycle hook and the orientation before starting the activity on the
         * main thread.
         */
        @JvmStatic
        fun openWeb(
            activity: Activity,
            url: OmniUrl,
            options: OmniWebOptions,
            callback: OnSdkSingleCallback<String?>?,
            jsBridgeCallListener: OnOmniWebJsBridgeCallListener?
        ) {
            // This check and the flag set below both run on the calling thread, before the
            // coroutine starts.
            if (isOpening || instance != null) {
                LogUtils.d("OmniWeb is calling show or showing.")
                return
            }
            isOpening = true
            BiLogger.logWebviewEvent(
                "open_webview",
                EventParams.webViewParams(url.url, options)
            )
            // GlobalScope is used, so the launch is tied to no activity scope and still runs if
            // the calling activity finishes first.
            GlobalScope.launch(Dispatchers.Main) {
                // The resource cache is prepared and refreshed for this URL only when request
                // interception is on; the WebView later uses the cache-first mode in that case.
                if (url.enableWebInterceptorRequest) {
                    WebResourceCache.initialize(activity)
                    WebResourceCache.asyncCheckWebResourceAndUpdate(
                        activity.applicationContext,
                        url.url
                    )
                }
                // Unregistering before registering keeps the application from holding the same
                // callback object twice, which would double every lifecycle event.
                lifecycleCallback.callback = null
                activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallback)
                lifecycleCallback.callback = callback
                activity.application.registerActivityLifecycleCallbacks(lifecycleCallback)
                lifecycleCallback.listener = jsBridgeCallListener
                // The inset is measured on the calling activity, because the new activity reads it
                // from the Intent extras rather than measuring it again.
                val notchInset = NotchUtils.getNotchSafeInset(activity)
                // FULL_SENSOR is replaced by the caller's own requested orientation when it is one
                // of the six listed; for example a caller locked to SCREEN_ORIENTATION_LANDSCAPE
                // makes the web open in LANDSCAPE. Any other value leaves FULL_SENSOR. The passed
                // options object itself is modified.
                if (options.orientation == OmniWebOrientation.FULL_SENSOR) {
                    when (activity.requestedOrientation) {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                            options.orientation = OmniWebOrientation.PORTRAIT
                        }
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                            options.orientation = OmniWebOrientation.LANDSCAPE
                        }
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR -> {
                            options.orientation = OmniWebOrientation.SENSOR
                        }
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> {
                            options.orientation = OmniWebOrientation.SENSOR_LANDSCAPE
                        }
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> {
                            options.orientation = OmniWebOrientation.SENSOR_PORTRAIT
                        }
                        ActivityInfo.SCREEN_ORIENTATION_NOSENSOR -> {
                            options.orientation = OmniWebOrientation.NO_SENSOR
                        }
                    }
                }
                // Everything goes inside one Bundle under the key "data", which onCreate reads
                // back by the keys "option", "url" and "notchSafeInset".
                val intent = Intent().apply {
                    setClass(activity, OmniWebActivity::class.java)
                    putExtra("data", Bundle().apply {
                        putParcelable("option", options)
                        putParcelable("url", url)
                        putInt("notchSafeInset", notchInset)
                    })
                }
                activity.startActivity(intent)
                // Cleared right after startActivity returns, so a later openWeb is refused only by
                // the instance check.
                isOpening = false
            }
        }

        /**
         * Sends data to the page's "callFunctionInJs" handler; with no open web the callback fails
         * at once with code -1 and that message.
         */
        @JvmStatic
        fun callJs(data: String, callback: OnSdkCallback<String>?) {
            if (instance == null) {
                callback?.onFailed(-1, "The web is not open.")
            } else {
                instance?.callJsFunction(data, callback)
            }
        }
    }

    /**
     * the lifecycle callback of the web activity
     */
    class LifecycleCallback : ActivityLifecycleAdapter() {
        /**
         * Copied onto the activity when it is created or started, and cleared on destroy so a
         * finished page cannot report twice.
         */
        var callback: OnSdkSingleCallback<String?>? = null
        var listener: OnOmniWebJsBridgeCallListener? = null
        /**
         * The activity's localClassName is compared with this fixed string; only a match updates
         * instance and passes the handlers on. Any other activity is ignored.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity.localClassName == "com.wellevex.nosdk.web.activity.OmniWebActivity") {
                instance = activity as OmniWebActivity
                instance?.jsBridgeListener = listener
                instance?.callback = callback
            }
        }

        /**
         * Repeats the hand-off on start, so the instance and handlers are set again whenever the
         * same activity comes back to the foreground.
         */
        override fun onActivityStarted(activity: Activity) {
            if (activity.localClassName == "com.wellevex.nosdk.web.activity.OmniWebActivity") {
                instance = activity as OmniWebActivity
                instance?.jsBridgeListener = listener
                instance?.callback = callback
            }
        }

        /**
         * Clears the handlers on both sides and drops the instance, which lets openWeb open a new
         * page again and makes callJs fail until it does.
         */
        override fun onActivityDestroyed(activity: Activity) {
            if (activity.localClassName == "com.wellevex.nosdk.web.activity.OmniWebActivity") {
                callback = null
                listener = null
                instance?.jsBridgeListener = null
                instance?.callback = null
                instance = null
            }
        }
    }
    // endregion companion

    private var callbackManager: CallbackManager? = null
    /**
     * Set only while a Messenger share is running, and called when request code 2004 returns.
     */
    private var activityResultListener: ActivityResultListener? = null
    private var omniUrl: OmniUrl? = null
    /**
     * Receives every page message that this activity does not handle itself, and also "pay".
     */
    var jsBridgeListener: OnOmniWebJsBridgeCallListener? = null
    var callback: OnSdkSingleCallback<String?>? = null
    /**
     * The layout views below are bound in initViews; the operation-bar fields are bound only
     * outside pay mode, so code that reads them must not run in pay mode.
     */
    private lateinit var viewContainer: ViewGroup
    private lateinit var operationBar: RelativeLayout
    private lateinit var leftOperationContainer: FrameLayout
    private var rightOperationContainer: RelativeLayout? = null
    private lateinit var backButton: Button
    private lateinit var moreButton: Button
    private lateinit var closeButton: Button
    private var videoContainer: FrameLayout? = null
    private lateinit var webView: OmniWebView
    private lateinit var errorView: View
    private var menuDialog: WebMenuDialog? = null
    /**
     * Last menu state sent by the page; it sets the enabled flags when the menu dialog is first
     * built.
     */
    private var menuState: JSONObject? = null
    /**
     * Starts as the opened URL without the platform parameter and can be replaced by the page's
     * "share_url" action.
     */
    private var shareUrl: String = ""
    /**
     * At most one chooser callback is pending at a time; while one is stored, a new chooser
     * request is not started.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Number of pixels to keep clear of the notch; zero is read as no notch.
     */
    private var notchSafeInset: Int = 0
    private var hasNotch: Boolean = false
    /**
     * Last display rotation seen by the sensor listener; -1 until initOrientationListener reads
     * the real value.
     */
    private var rotation = -1
    private var sensorManager: SensorManager? = null
    private var orientationListener: SensorEventListener? = null
    /**
     * When the page sets this through "handle_close_event", close buttons and the pay-mode back
     * key call window.__jsBeforeClose(1) instead of finishing.
     */
    private var handleCloseEvent: Boolean = false
    private var options: OmniWebOptions = OmniWebOptions()
    private val jsBridge = JsBridgeUrlInterceptor(this)

    /**
     * The steps must stay in this order: the options decide orientation and colours, the layout
     * must be set before views are found, and initWebView reads views and options bound earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle falls back to default options and a null URL, and then nothing is
        // loaded.
        options = intent.extras?.getBundle("data")?.getParcelable("option") ?: OmniWebOptions()
        omniUrl = intent.extras?.getBundle("data")?.getParcelable("url")
        notchSafeInset = intent.extras?.getBundle("data")?.getInt("notchSafeInset") ?: 0
        hasNotch = notchSafeInset != 0

        // Maps each option to its platform constant; the when has no else branch, so a new
        // OmniWebOrientation value must be added here.
        requestedOrientation = when (options.orientation) {
            OmniWebOrientation.FULL_SENSOR -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            OmniWebOrientation.SENSOR -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            OmniWebOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            OmniWebOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            OmniWebOrientation.SENSOR_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            OmniWebOrientation.SENSOR_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            OmniWebOrientation.NO_SENSOR -> ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        }
        // An unparsable backgroundColor is logged and the window becomes white.
        window?.setBackgroundDrawable(ColorDrawable(try {
            Color.parseColor(options.backgroundColor)
        } catch (e: Exception) {
            e.printStackTrace()
            Color.WHITE
        }))
        setContentView(R.layout.n_sdk_dialog_omni_web_container)
        initViews()
        initWebView()
        // Pay mode never tracks rotation or insets; outside pay mode this happens only on notched
        // screens, and handleNotch runs once here with the current rotation.
        if (options.type != OmniWebType.PAY && hasNotch) {
            initOrientationListener()
            handleNotch(windowManager.defaultDisplay.rotation)
        }
    }

    override fun onDestroy() {
        // Released before super.onDestroy so the WebView is torn down and the caller is told of
        // the close while the activity still exists.
        releaseWebView()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // sensorManager stays null unless initOrientationListener ran, so on screens without a
        // notch these calls do nothing.
        if (options.type != OmniWebType.PAY) {
            sensorManager?.registerListener(
                orientationListener,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
    }

    override fun onStop() {
        super.onStop()
        if (options.type != OmniWebType.PAY) {
            sensorManager?.unregisterListener(orientationListener)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded first, for every request code, so a Facebook share dialog opened from
        // shareContent can deliver its result to the registered FacebookCallback.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // file chooser
            2003 -> {
                // A single data URI wins over clip data; a multi-select result becomes an array of
                // all clip items, and an empty result reports null so the page's input is
                // released.
                if (resultCode == Activity.RESULT_OK) {
                    LogUtils.d("File choose Uri: ${data?.data?.path}")
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        val clip = data?.clipData
                        if (data?.data != null) {
                            filePathCallback?.onReceiveValue(
                                arrayOf(
                                    data.data!!
                                )
                            )
                        } else if (clip != null) {
                            filePathCallback?.onReceiveValue(Array(clip.itemCount) { clip.getItemAt(it).uri })
                        } else {
                            filePathCallback?.onReceiveValue(null)
                        }
                    } else {
                        // Older platforms use the single-URI callback saved by openFileChooser.
                        uploadMessage?.onReceiveValue(data?.data)
                    }
                } else {
                    filePathCallback?.onReceiveValue(null)
                    uploadMessage?.onReceiveValue(null)
                }
                // Both callbacks are cleared after every chooser result, which lets the next
                // chooser request start.
                filePathCallback = null
                uploadMessage = null
            }
            // Messenger share
            2004 -> {
                // A Messenger share reports success on any return, whatever resultCode is.
                activityResultListener?.onResult()
            }
        }
    }

    /**
     * Outside pay mode the back key is ignored. In pay mode, with web back enabled, it walks the
     * page history first; at the start of the history it either asks the page to close or
     * finishes.
     */
    override fun onBackPressed() {
        //如果不是支付模式，则返回键不做什么操作
        if (options.type != OmniWebType.PAY) {
            return
        }
        if (!options.enableWebBack) {
            return
        }
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            if (handleCloseEvent) {
                webView.evaluateJavascript("window.__jsBeforeClose(1)") { result ->
                    logJsResult(
                        result
                    )
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Hiding the system bars is delayed by 100 ms so it runs after the window has settled from
     * regaining focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        //当页面重新编程聚焦的时候，需要对状态栏的显示做处理。
        if (hasFocus) {
            //当窗口变化的时候，需要重新摆放状态栏和底部导航的显示，0.1秒延迟ue.
            window.decorView.postDelayed({ WindowUtils.hideSystemUI(window) }, 100)
        }
    }

    //region 关闭按钮点击事件处理
    @Suppress("UNUSED_PARAMETER")
    private fun onPayCloseClick(view: View) {
        // Same choice as onCloseClick, for the pay-mode close button.
        if (handleCloseEvent) {
            webView.evaluateJavascript("window.__jsBeforeClose(1)") { result -> logJsResultAlt(result) }
        } else {
            finish()
        }
    }
    //endregion

    //region 刷新按钮点击事件处理
    @Suppress("UNUSED_PARAMETER")
    private fun onPayRefreshClick(view: View) {
        // The reload runs only when FastClick does not report a fast repeat click.
        if (!FastClick.isFastClick()) {
            LogUtils.e("no fast click")
            webView.reload()
        }
    }
    //endregion

    private fun initOrientationListener() {
        rotation = windowManager.defaultDisplay.rotation
        orientationListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                //屏幕朝向发生变化
                if (rotation != windowManager.defaultDisplay.rotation) {
                    rotation = windowManager.defaultDisplay.rotation
                    onOrientationChanged(rotation)
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }
        // Only acquires the manager; registration happens in onStart and removal in onStop.
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
    }

    /**
     * Replies {"code":0,"data":{...}} with the SDK's common request parameters as data.
     */
    private fun buildCommonInfoJson(): String {
        val rootData = JSONObject()
        rootData.put("code", 0)
        val data = JSONObject(SdkApiRequests.buildCommonParams())
        rootData.put("data", data)
        return rootData.toString()
    }

    /** The account is handed only to pages of the site that was opened, not to sites it links to. */
    private fun isOnOpenedSite(): Boolean =
        Uri.parse(webView.url ?: "").host == Uri.parse(omniUrl?.url ?: "").host

    /**
     * Replies code 0 with token, account id, global id, game id and login channel, or code 1000
     * with empty data when no user is stored or the current page's host differs from the opened
     * URL's host.
     */
    private fun buildLoginInfoJson(): String {
        //{"code":0,"data":{"token":"ttt","aid":"aidd","gid":"gidd","gameId":"","channel":""}}
        val userData = UserDataStore.instance.user?.takeIf { isOnOpenedSite() }
        val rootData = JSONObject()
        if (userData == null) {
            rootData.put("code", 1000)
            rootData.put("data", JSONObject())
        } else {
            rootData.put("code", 0)
            val data = JSONObject()
            data.put("token", userData.token)
            data.put("aid", userData.accountId)
            data.put("gid", userData.globalId)
            data.put("gameId", GameConfig.gameId)
            data.put("channel", userData.loginChannel)
            rootData.put("data", data)
        }
        return rootData.toString()
    }

    /**
     * Hides the more icon, its button and the split line, then sets the close icon's end margin to
     * its start margin so it keeps equal spacing on both sides.
     */
    private fun hideMoreMenu() {
        findViewById<View>(R.id.iv_more).visibility = View.GONE
        moreButton.visibility = View.GONE
        findViewById<View>(R.id.view_split_line).visibility = View.GONE
        val closeIcon = findViewById<View>(R.id.iv_close)
        val params = closeIcon.layoutParams as ViewGroup.MarginLayoutParams
        params.marginEnd = params.marginStart
        closeIcon.layoutParams = params
    }

    /**
     * Builds the pay bar in pay mode or the operation bar otherwise, then the error view and the
     * system UI listener used in both modes.
     */
    private fun initViews() {
        viewContainer = findViewById(R.id.view_container)
        if (options.type == OmniWebType.PAY) {
            val payViewContainer = findViewById<ViewGroup>(R.id.pay_container)
            payViewContainer.visibility = View.VISIBLE
            val colorStr = options.topBarColor
            // Colours are parsed only when the string has more than one character; a colour that
            // fails to parse is ignored and the layout's colour remains.
            if (colorStr.length > 1) {
                val color = try {
                    Color.parseColor(colorStr)
                } catch (e: Exception) {
                    null
                }
                if (color != null) {
                    payViewContainer.background = ColorDrawable(color)
                }
            }
            findViewById<View>(R.id.pay_close).setOnClickListener { onPayCloseClick(it) }
            findViewById<View>(R.id.pay_refresh).setOnClickListener { onPayRefreshClick(it) }
            val titleView = findViewById<TextView>(R.id.pay_title)
            titleView.text = LanguageUtils.getString(R.string.n_sdk_recharge)
            val titleColorStr = options.titleColor
            if (titleColorStr.length > 1) {
                val color = try {
                    Color.parseColor(titleColorStr)
                } catch (e: Exception) {
                    null
                }
                if (color != null) {
                    titleView.setTextColor(color)
                }
            }
        } else {
            operationBar = findViewById(R.id.operation_bar)
            leftOperationContainer = findViewById(R.id.left_operation_menu_container)
            rightOperationContainer = findViewById(R.id.right_operation_menu_container)
            backButton = findViewById(R.id.iv_back_click_area)
            moreButton = findViewById(R.id.iv_more_click_area)
            closeButton = findViewById(R.id.iv_close_click_area)
            operationBar.visibility = View.VISIBLE
            // Without web back, the back button gets no click listener at all.
            if (options.enableWebBack) {
                backButton.setOnClickListener { onBackClick(it) }
            }
            closeButton.setOnClickListener { onCloseClick(it) }
            moreButton.setOnClickListener { onMoreClick(it) }
            // The more menu is hidden only when both of its items are turned off.
            if (!options.showRefreshMenuItem && !options.showShareMenuItem) {
                //hide the more operation menu item
                hideMoreMenu()
            }
        }
        // the error view
        errorView = findViewById(R.id.view_error)
        val errorTextView = findViewById<TextView>(R.id.tv_page_error)
        errorTextView.text = LanguageUtils.getString(R.string.n_sdk_web_page_not_found)

        //监听系统UI的屏障变化，保证webview的全屏沉浸模式
        window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(
            GlobalLayoutListener(window.decorView, ::onLayoutChanged)
        )
    }

    /**
     * Installs the page-load listener, the bridge, the settings and the Chrome client before
     * loading, so that the first page already goes through them.
     */
    private fun initWebView() {
        webView = findViewById(R.id.webview)
        // Page-load listener: it switches between the page and the error view, shows the back area
        // from the history, and logs load events.
        webView.onWebViewEventListener = object : OmniWebView.OnWebViewEventListener {
            //页面是否加载失败
            private var receivedError = false
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                LogUtils.d("onPageStarted, url = $url")
                receivedError = false
                if (url != null) {
                    BiLogger.logWebviewEvent(
                        "load_webpage",
                        EventParams.loadUrlParams(url)
                    )
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                LogUtils.d("shouldOverrideUrlLoading, url = $url")
                // Blank URLs are swallowed. Bridge-protocol URLs are consumed by the interceptor,
                // and any other URL loads in this WebView.
                if (url.isNullOrBlank()) {
                    return true
                }
                if (jsBridge.shouldOverrideUrl(view, Uri.parse(url))) {
                    LogUtils.d("OmniSDK协议，拦截")
                    return true
                }
                return false
            }

            // A page that finished without an error shows the WebView again and hides the error
            // view. The back area is shown or hidden from the history, outside pay mode and only
            // with web back enabled.
            override fun onPageFinished(view: WebView?, url: String?) {
                LogUtils.d("onPageFinished, url = $url")
                if (!receivedError) {
                    //如果出错误了就不显示了
                    if (webView.visibility == View.INVISIBLE) {
                        webView.visibility = View.VISIBLE
                    }
                    if (errorView.visibility == View.VISIBLE) {
                        errorView.visibility = View.GONE
                    }
                    if (url != null) {
                        BiLogger.logWebviewEvent(
                            "load_webpage_suc",
                            EventParams.loadSourceParams(
                                url,
                                omniUrl?.enableWebInterceptorRequest == true && WebResourceCache.isUrlLoaded(
                                    url
                                )
                            ))
                    }
                }
                //如果支持返回
                if (options.type != OmniWebType.PAY && options.enableWebBack) {
                    if (view?.canGoBack() == true) {
                        leftOperationContainer.visibility = View.VISIBLE
                    } else {
                        leftOperationContainer.visibility = View.GONE
                    }
                }
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // INVISIBLE rather than GONE keeps the WebView's layout in place under the error
                // view.
                if (errorView.visibility == View.GONE) {
                    LogUtils.d("show error view")
                    errorView.visibility = View.VISIBLE
                    webView.visibility = View.INVISIBLE
                }
                receivedError = true
                LogUtils.e("onReceivedError, url = $failingUrl")
                if (failingUrl != null) {
                    BiLogger.logWebviewEvent(
                        "load_webpage_fail",
                        EventParams.loadSourceErrorParams(
                            failingUrl,
                            omniUrl?.enableWebInterceptorRequest == true && WebResourceCache.isUrlLoaded(
                                failingUrl
                            ),
                            errorCode,
                            description ?: ""
                        )
                    )
                }
            }
        }
        // The interceptor gets the opened URL and, when the options carry a non-blank intercept
        // config, its parsed rules.
        jsBridge.configure(
            omniUrl?.url,
            if (options.interceptConfig.isNotBlank()) InterceptConfig.parseJson(options.interceptConfig) else null
        )

        val settings = webView.settings
        // With interception on, cached content is preferred and the network is used on a miss;
        // otherwise nothing is taken from cache.
        if (omniUrl != null && omniUrl!!.enableWebInterceptorRequest) {
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        } else {
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        // Adds an SDK marker and version to the default user agent, which pages can read.
        settings.userAgentString =
            settings.userAgentString + " OmniSDK:" + OmniSdkApiManager.sdkVersion
        LogUtils.e("useragent, ua = ${settings.userAgentString}")

        //配置webview调用
        webView.webChromeClient = object : WebChromeClient() {
            // Leaving fullscreen video empties the video container and shows the WebView again.
            override fun onHideCustomView() {
                super.onHideCustomView()
                LogUtils.e("onHideCustomView")
                videoContainer?.removeAllViews()
                webView.visibility = View.VISIBLE
                videoContainer?.visibility = View.GONE
            }

            // Moves fullscreen video into a separate container found lazily by id. On notched
            // screens rotation 1 gets a one-pixel left margin, 3 a right one and others a top one;
            // without a notch a one-pixel bottom margin is used. onOrientationChanged later resets
            // these margins to zero.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                LogUtils.e("onShowCustomView")
                if (view == null) {
                    return
                }
                if (videoContainer == null) {
                    videoContainer = findViewById(R.id.video_container)
                }
                var margin =
                    videoContainer?.layoutParams as? FrameLayout.LayoutParams
                if (hasNotch) {
                    when (windowManager.defaultDisplay.rotation) {
                        1 -> margin?.setMargins(1, 0, 0, 0)
                        3 -> margin?.setMargins(0, 0, 1, 0)
                        else -> margin?.setMargins(0, 1, 0, 0)
                    }
                } else {
                    margin?.setMargins(0, 0, 0, 1)
                }
                videoContainer?.layoutParams = margin
                videoContainer?.addView(view)
                webView.visibility = View.GONE
                videoContainer?.visibility = View.VISIBLE
            }

            // Always returns true, so the WebView leaves the request to this code. A second
            // request made while one is pending is not started and its callback is not called. The
            // callback is stored only when an intent could be created, and on an exception it is
            // cleared and given null.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                LogUtils.d("onShowFileChooser")
                if (this@OmniWebActivity.filePathCallback != null) {
                    LogUtils.d("Choosing file..")
                    return true
                }
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        val intent = fileChooserParams?.createIntent()
                        if (intent != null) {
                            this@OmniWebActivity.filePathCallback = filePathCallback
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            startActivityForResult(intent, 2003)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    this@OmniWebActivity.filePathCallback = null
                    filePathCallback?.onReceiveValue(null)
                }
                return true
            }

            /**
             * not the android 5.0 and later.
             */
            override fun openFileChooser(
                uploadMessage: ValueCallback<Uri>?,
                acceptType: String?,
                capture: String?
            ) {
                LogUtils.d("openFileChooser, acceptType: $acceptType, acpture: $capture")
                if (this@OmniWebActivity.uploadMessage != null) {
                    LogUtils.d("Choosing file..")
                    return
                }
                try {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        LogUtils.d("The VERSION.SDK_INI is (${android.os.Build.VERSION.SDK_INT}), create the choose file intent")
                        this@OmniWebActivity.uploadMessage = uploadMessage
                        val i = Intent(Intent.ACTION_GET_CONTENT)
                        // 设置类别为可打开的
                        i.addCategory(Intent.CATEGORY_OPENABLE)
                        // 设置文件类型为任意二进制数据
                        i.type = "*/*"
                        // 打开文件浏览器
                        startActivityForResult(i, 2003)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    this@OmniWebActivity.uploadMessage = null
                    uploadMessage?.onReceiveValue(null)
                }
            }
        }
        // Every page message to native code arrives on this handler name and is handled by
        // handleNativeCall.
        webView.registerHandler("callNativeFromWeb") { data, function ->
            handleNativeCall(data, function)
        }
        // shareUrl keeps the URL as given, while the loaded URL may get the platform parameter:
        // "path/page" becomes "path/page?platform=android" and "path/page?x=1" becomes
        // "path/page?x=1&platform=android".
        omniUrl?.also {
            shareUrl = it.url
            var loadUrl = it.url
            if (it.appendAndroidPlatformParam) {
                if (loadUrl.contains("?")) {
                    loadUrl += "&platform=android"
                } else {
                    loadUrl += "?platform=android"
                }
            }
            webView.setCurrentUrl(loadUrl)
            webView.setEnableInterceptRequest(it.enableWebInterceptorRequest)
            LogUtils.d("loadWebUrl=$loadUrl")
            val url = Uri.parse(loadUrl)
            // The start URL is also checked against the bridge, so a bridge-protocol URL is
            // handled instead of being loaded.
            if (jsBridge.shouldOverrideUrl(webView, url)) {
                LogUtils.d("OmniSDK协议，拦截")
            } else {
                webView.loadUrl(loadUrl)
            }
        }
    }

    /**
     * Reply used when no web auth token can be given: code 1000 with an empty webAuthToken field.
     */
    fun buildEmptyAuthJson(): String {
        val empty = JSONObject()
        empty.put("code", 1000)
        empty.put("data", JSONObject().apply {
            put("webAuthToken", "")
        })
        return empty.toString()
    }

    //region 返回点击事件处理
    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick(view: View) {
        // After going back, the back area is hidden at once if there is no more history, without
        // waiting for onPageFinished.
        if (webView.canGoBack()) {
            webView.goBack()
            if (!webView.canGoBack()) {
                // hide the back icon when the current Web can't go back.
                leftOperationContainer.visibility = View.GONE
            }
        }
    }
    //endregion

    //region 关闭点击事件处理
    @Suppress("UNUSED_PARAMETER")
    private fun onCloseClick(view: View) {
        // When the page asked to handle closing, the close button calls window.__jsBeforeClose(1)
        // and leaves finishing to the page, for example through its "close" action.
        if (handleCloseEvent) {
            webView.evaluateJavascript("window.__jsBeforeClose(1)") { result -> logErrorLine(result) }
        } else {
            finish()
        }
    }
    //endregion

    //region 更多点击事件处理
    @Suppress("UNUSED_PARAMETER")
    private fun onMoreClick(view: View) {
        // The dialog is built once, on the first tap. Its items start enabled when no menu state
        // has arrived or when the stored value is non-zero, and a missing key reads as 0, which
        // disables the item. Later changes go through updateMenuState.
        if (menuDialog == null) {
            menuDialog = WebMenuDialog(this).apply {
                val list = ArrayList<WebMenuDialog.MenuItem>()
                if (options.showShareMenuItem) {
                    list.add(
                        WebMenuDialog.MenuItem(
                            "share",
                            R.drawable.n_sdk_web_ic_share_selector,
                            menuState?.let { it.optInt("share") != 0 }
                                ?: true
                        ) { v -> onShareClick(this, v) })
                }
                if (options.showRefreshMenuItem) {
                    list.add(
                        WebMenuDialog.MenuItem(
                            "refresh",
                            R.drawable.n_sdk_web_ic_refresh_selector,
                            menuState?.let { it.optInt("refresh") != 0 }
                                ?: true
                        ) { v -> onRefreshClick(this, v) })
                }
                menuItems = list
            }
        }
        menuDialog?.show()
    }

    /**
     * Shares the current shareUrl through the system share sheet, with the title argument passed
     * as "".
     */
    private fun onShareClick(dialog: WebMenuDialog, @Suppress("UNUSED_PARAMETER") view: View) {
        dialog.dismiss()
        LogUtils.d("share url = $shareUrl")
        SystemShare.share(this, shareUrl, "")
    }

    private fun onRefreshClick(dialog: WebMenuDialog, @Suppress("UNUSED_PARAMETER") view: View) {
        dialog.dismiss()
        webView.reload()
    }

    /**
     * Stores the state for a dialog not built yet. In an existing dialog an item is enabled only
     * when its value is exactly 1, and a null state disables both, for example {"share":1} enables
     * share and disables refresh.
     */
    private fun updateMenuState(state: JSONObject?) {
        menuState = state
        menuDialog?.also {
            val shareEnabled = state != null && state.optInt("share") == 1
            val refreshEnabled = state != null && state.optInt("refresh") == 1
            val shareItem = it.findMenuItem("share")
            shareItem?.isEnabled = shareEnabled
            val refreshItem = it.findMenuItem("refresh")
            refreshItem?.isEnabled = refreshEnabled
            it.replaceMenuItem(shareItem)
            it.replaceMenuItem(refreshItem)
            it.refresh()
        }
    }
    //endregion

    private fun onOrientationChanged(rotation: Int) {
        LogUtils.d("onOrientationChanged $rotation")
        handleNotch(rotation)
        val videoLayoutParams = videoContainer?.let {
            if (it.visibility == View.VISIBLE) {
                it.layoutParams as? FrameLayout.LayoutParams
            } else {
                null
            }
        } ?: return
        videoLayoutParams.setMargins(0, 0, 0, 0)
        LogUtils.d("setVideoContainer margin => 0")
        videoContainer?.layoutParams = videoLayoutParams
    }

    /**
     * Logs the close with the same platform-suffixed URL that was loaded, then blanks, detaches
     * and destroys the WebView. Last, it reports null to the caller's callback once and drops it.
     */
    private fun releaseWebView() {
        omniUrl?.also {
            var loadUrl = it.url
            if (it.appendAndroidPlatformParam) {
                if (loadUrl.contains("?")) {
                    loadUrl += "&platform=android"
                } else {
                    loadUrl += "?platform=android"
                }
            }
            BiLogger.logWebviewEvent(
                "close_webview",
                EventParams.webParams(loadUrl)
            )
        }
        // Loading about:blank and removing the view before destroy stops the page's activity while
        // the view is still attached.
        webView.clearHistory()
        webView.clearCache(true)
        webView.loadUrl("about:blank")
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        callback?.onCallback(null)
        callback = null
    }

    /**
     * With openSafeMargin the whole content container moves away from the notch; otherwise only
     * the operation bar does. For example, an inset of 80 at rotation 1 gives a left margin of 80,
     * at 3 a right margin of 80, and at other rotations a top margin. The operation-bar branch
     * sets zero margins for rotation 2.
     */
    private fun handleNotch(rotation: Int) {
        LogUtils.d("handleNotch")
        if (options.openSafeMargin) {
            val lp = viewContainer.layoutParams as FrameLayout.LayoutParams
            when (rotation) {
                1 -> {
                    lp.setMargins(notchSafeInset, 0, 0, 0)
                }
                3 -> {
                    lp.setMargins(0, 0, notchSafeInset, 0)
                }
                else -> {
                    lp.setMargins(0, notchSafeInset, 0, 0)
                }
            }
            viewContainer.layoutParams = lp
        } else {
            // Reads operationBar, which is bound only outside pay mode; onCreate's pay-mode check
            // keeps this branch from running in pay mode.
            val lp = operationBar.layoutParams as RelativeLayout.LayoutParams
            when (rotation) {
                1 -> {
                    lp.setMargins(notchSafeInset, 0, 0, 0)
                }
                3 -> {
                    lp.setMargins(0, 0, notchSafeInset, 0)
                }
                2 -> {
                    lp.setMargins(0, 0, 0, 0)
                }
                else -> {
                    lp.setMargins(0, notchSafeInset, 0, 0)
                }
            }
            operationBar.layoutParams = lp
        }
    }

    /**
     * 系统UI位置改变的时候调用该回调方法
     */
    private fun onLayoutChanged(visible: Boolean, height: Int, top: Int, bottom: Int) {
        //如果底部有变化，即出现和隐藏系统底部栏，则重新进行全屏模式
        if (!visible) {
            LogUtils.d("OmniWebActivity hideSystemUI")
            WindowUtils.hideSystemUI(window)
        }
    }

    /**
     * 处理JavaScript调用Native
     */
    private fun handleNativeCall(data: String?, function: CallBackFunction) {
        LogUtils.d("callNativeFromWeb, data = $data")
        /*
{"action": "config_info", data: {refresh: 1, share: 1}}
{"action": "login_info"}
{"action": "common_info"}
         */
        if (data.isNullOrBlank()) {
            return
        }
        try {
            val json = JSONObject(data)
            val jsonData = json.optJSONObject("data")
            when (json.optString("action")) {
                "share_url" -> {
                    // Here data is read as a plain string rather than an object; if it is missing,
                    // the current shareUrl stays.
                    shareUrl = json.optString("data", shareUrl)
                }
                //{"action": "config_info", data: {refresh: 1, share: 1}}
                "config_info" -> {
                    updateMenuState(jsonData)
                }

                //{"action": "login_info"}
                "login_info" -> {
                    function.onCallBack(buildLoginInfoJson())
                }

                //{"action": "common_info"}
                "common_info" -> {
                    function.onCallBack(buildCommonInfoJson())
                }

                //{"action": "share_info", data: {type: 1, title: "hello", link: "<url>"}}
                "share_info" -> {
                    // Without the Facebook SDK classes every share type fails with code 2,
                    // including the system share.
                    if (!ClassCheckUtils.classIsExist("com.facebook.CallbackManager")) {
                        sendResult(2, function)
                        return
                    }
                    if (callbackManager == null) {
                        callbackManager = CallbackManager.Factory.create()
                    }
                    // type is null only when the message has no data object; a data object without
                    // "type" reads as 0 and leads to the system share.
                    val type = jsonData?.optInt("type")
                    val title = jsonData?.optString("title") ?: ""
                    val link = jsonData?.optString("link") ?: ""
                    if (type == null) {
                        sendResult(2, function)
                    } else {
                        shareContent(type, title, link, function)
                    }
                }

                //{"action": "device_info"}
                "device_info" -> {
                    getDeviceInfo(function)
                }

                //{"action": "handle_close_event", data: {replace: true/false}}
                "handle_close_event" -> {
                    // A missing data object or a missing "replace" key turns the close handling
                    // off again.
                    handleCloseEvent = jsonData?.optBoolean("replace", false) ?: false
                }

                //{"action": "open_web", data: {url: "<url>"}}
                "open_web" -> {
                    // Opens the URL outside this WebView through AppUtils; no reply is sent.
                    jsonData?.optString("url")?.also {
                        AppUtils.goToOutsideWeb(this, it)
                    }
                }

                //{"action": "check_app_did_install", data: {type: 1}}
                // type 1 Facebook, 2 Messenger
                "check_app_did_install" -> {
                    jsonData?.optInt("type")?.also {
                        checkAppInstalled(it, function)
                    }
                }

                //{"action":"log_event","data":{"log_type":"lv_event_name","data":{"passport_invoke_type":"0"}}}"
                "log_event" -> {
                    logEvent(jsonData)
                }

                //{"action":"get_web_auth_token","data":{ "flag": "auth"}}
                "get_web_auth_token" -> {
                    getWebAuthToken(jsonData, function)
                }

                //{"action": "set_pay_title", data: {title: "充值"}}
                "set_pay_title" -> {
                    // The pay-only actions do nothing outside pay mode, where the pay bar stays
                    // hidden.
                    if (options.type == OmniWebType.PAY) {
                        findViewById<TextView>(R.id.pay_title).text =
                            jsonData?.optString("title")
                    }
                }

                //{"action": "show_pay_refresh"}
                "show_pay_refresh" -> {
                    if (options.type == OmniWebType.PAY) {
                        findViewById<View>(R.id.pay_refresh).visibility = View.VISIBLE
                    }
                }

                //{"action": "hide_pay_refresh"}
                "hide_pay_refresh" -> {
                    if (options.type == OmniWebType.PAY) {
                        findViewById<View>(R.id.pay_refresh).visibility = View.GONE
                    }
                }

                //JS调用支付
                "pay" -> {
                    // The page gets an empty reply at once, and the pay request itself is passed
                    // on to the bridge listener.
                    function.onCallBack(null)
                    jsBridgeListener?.onJsCall(data)
                }

                //JS调用关闭
                "close" -> {
                    finish()
                }

                else -> {
                    //JS调用mesage
                    jsBridgeListener?.onJsCall(data)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A message that fails to parse, or that throws while being handled, still reaches the
            // bridge listener.
            jsBridgeListener?.onJsCall(data)
        }
    }

    //region 日志记录
    private fun logEvent(jsonData: JSONObject?) {
        if (jsonData == null) {
            return
        }
        val type = jsonData.optString("log_type")
        BiLogger.logJsonObject(type, jsonData.optJSONObject("data"))
    }
    //endregion 日志记录

    //region 获取webAuth Token
    private fun getWebAuthToken(jsonData: JSONObject?, function: CallBackFunction) {
        val flag = jsonData?.optString("flag", "")
        val userData = UserDataStore.instance.user?.takeIf { isOnOpenedSite() }
        if (userData == null) {
            function.onCallBack(buildEmptyAuthJson())
        } else {
            SdkApiRequests.authToken(userData, flag, WebAuthResultHandler(function, this))
        }
    }

    /**
     * Turns the token request's result into a bridge reply: a non-blank webAuthToken gives code 0,
     * and a blank result or a failure gives the empty code-1000 reply.
     */
    private inner class WebAuthResultHandler(
        private val function: CallBackFunction,
        private val activity: OmniWebActivity
    ) : SdkApiRequests.ResultCallback {
        override fun onSuccess2(data: JSONObject?) {
            val token = data?.optString("webAuthToken")
            if (token.isNullOrBlank()) {
                function.onCallBack(activity.buildEmptyAuthJson())
            } else {
                val auth = JSONObject()
                auth.put("code", 0)
                auth.put("data", JSONObject().apply {
                    put("webAuthToken", token)
                })
                function.onCallBack(auth.toString())
            }
        }

        override fun onFailure(code: Int, message: String?) {
            function.onCallBack(activity.buildEmptyAuthJson())
        }
    }
    //endregion

    //region 处理获取设备信息
    private fun getDeviceInfo(function: CallBackFunction) {
        //{"safeAreaBottom":"100","safeAreaRight":"0","safeAreaTop":"100","safeAreaLeft":"0","scale":"2"}
        val data = JSONObject()
        val left: Int
        val right: Int
        val top: Int
        val bottom: Int
        // The insets are all zero when openSafeMargin already moved the content away from the
        // notch, or when there is no notch. Otherwise one side gets the inset by rotation: with an
        // inset of 90, rotation 1 gives left 90, 2 bottom 90, 3 right 90 and others top 90.
        if (options.openSafeMargin || !hasNotch) {
            //全部为0
            left = 0
            right = 0
            top = 0
            bottom = 0
        } else {
            val rotation = windowManager.defaultDisplay.rotation
            when (rotation) {
                1 -> {
                    left = notchSafeInset
                    right = 0
                    top = 0
                    bottom = 0
                }
                2 -> {
                    left = 0
                    right = 0
                    top = 0
                    bottom = notchSafeInset
                }
                3 -> {
                    left = 0
                    right = notchSafeInset
                    top = 0
                    bottom = 0
                }
                else -> {
                    left = 0
                    right = 0
                    top = notchSafeInset
                    bottom = 0
                }
            }
        }
        data.put("safeAreaTop", top)
        data.put("safeAreaLeft", left)
        data.put("safeAreaRight", right)
        data.put("safeAreaBottom", bottom)
        data.put("scale", resources.displayMetrics.density)
        sendResult(0, function, data)
    }
    //endregion

    //region share and check app installed
    /**
     * 当调用Android系统的分享和Facebook分享回调
     *
     * @param type   type
     * @param title  title
     * @param link   link
     */
    private fun shareContent(
        type: Int,
        title: String,
        link: String,
        function: CallBackFunction
    ) {
        if (type == 0) {
            if (link.isNotEmpty()) {
                SystemShare.share(this, link, title)
                sendResult(0, function)
            } else {
                sendResult(2, function)
            }
        } else if (type == 1) {
            // A Facebook share needs Lollipop or later and a link starting with "http"; either
            // failure replies 2 without opening a dialog.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                sendResult(2, function)
                return
            }
            if (!link.startsWith("http") && !link.startsWith("https")) {
                sendResult(2, function)
                return
            }
            val shareDialog = ShareDialog(this)
            // callbackManager was created in the share_info branch before this call, and
            // onActivityResult forwards results to it, so the dialog's outcome reaches this
            // callback.
            shareDialog.registerCallback(callbackManager!!, object : FacebookCallback<Sharer.Result> {
                override fun onSuccess(result: Sharer.Result) {
                    sendResult(0, function)
                }

                override fun onCancel() {
                    sendResult(1, function)
                }

                override fun onError(error: FacebookException) {
                    sendResult(2, function)
                }
            })
            val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .build()
            shareDialog.show(content)
        } else if (type == 2) {
            // Messenger must be installed and the link non-empty; the share sends the link as
            // plain text to the package passed to setPackage, through a chooser.
            if (!MessengerUtils.hasMessengerInstalled(this)) {
                sendResult(2, function)
                return
            }
            if (link.isNotEmpty()) {
                // Replaces any earlier listener, so only the latest Messenger share's function is
                // answered when request code 2004 returns.
                activityResultListener = object : ActivityResultListener {
                    override fun onResult() {
                        sendResult(0, function)
                    }
                }
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, link)
                shareIntent.setPackage("com.facebook.orca")
                startActivityForResult(
                    Intent.createChooser(shareIntent, ""),
                    2004
                )
            } else {
                sendResult(2, function)
            }
        }
    }

    /**
     * 判断第三方应用是否安装
     *
     * @param type        type 1 is Facebook, 2 is Messenger.
     * @param function    function.
     */
    private fun checkAppInstalled(
        type: Int,
        function: CallBackFunction
    ) {
        // 1 is Facebook.
        if (type == 1) {
            if (FacebookShareManager.isFacebookInstalled(this)) {
                sendResult(1, function)
            } else {
                sendResult(0, function)
            }
        } else if (type == 2) {
            if (FacebookShareManager.isMessengerInstalled(this)) {
                sendResult(1, function)
            } else {
                sendResult(0, function)
            }
        }
    }

    /**
     * Builds {"code": result, "data": data} and uses an empty object when data is null.
     */
    private fun sendResult(result: Int, function: CallBackFunction, data: JSONObject? = null) {
        val json = JSONObject()
        json.put("code", result)
        json.put("data", data ?: JSONObject())
        function.onCallBack(json.toString())
    }
    //endregion

    //region Js Function
    fun callJsFunction(param: String, callback: OnSdkCallback<String>?) {
        LogUtils.d("callFunctionInJs, param = $param")
        webView.callHandler("callFunctionInJs", param) { data ->
            LogUtils.d("Call function in js, and data = $data")
            callback?.onSuccess(data)
        }
    }
    //endregion

    //region WebEventListener
    override fun onIntercept(uri: Uri?, params: MutableMap<String, String>?) {
        try {
            jsBridgeListener?.onJsCall(JSONObject(params).toString())
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Lets the bridge interceptor close the page; finish then leads to releaseWebView through
     * onDestroy.
     */
    override fun close() {
        finish()
    }
    //endregion WebEventListener


    //region log
    private fun logErrorLine(it: String?) {
        LogUtils.e(it)
    }

    private fun logJsResultAlt(it: String) {
        LogUtils.e(it)
    }

    private fun logJsResult(it: String) {
        LogUtils.e(it)
    }
    //endregion
}
