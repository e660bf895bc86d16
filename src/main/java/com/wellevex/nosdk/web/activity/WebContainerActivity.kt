/*
 * Hosts a full-screen WebView set up from WebOptions carried in the launch intent. onCreate reads
 * the options, lays out the views, wires the bottom-bar buttons and the web clients, optionally
 * applies a notch margin that an accelerometer listener rechecks, and then loads the URL. The web
 * client drops every non-http(s) navigation, hands bridge URLs to JsBridgeUrlInterceptor, and
 * updates the bar and buttons from load results. A file-chooser request holds one pending
 * callback, which onActivityResult answers and clears. Bridge intercepts and the close event are
 * relayed to WebServerService's callback while it is bound.
 */
package com.wellevex.nosdk.web.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.wellevex.common.keyboard.util.GlobalLayoutListener
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.WebOptions
import com.wellevex.nosdk.web.WebEventListener
import com.wellevex.nosdk.web.WebSetup
import com.wellevex.nosdk.web.jsbridge.JsBridgeUrlInterceptor
import com.wellevex.nosdk.web.service.WebServerService

/**
 * Both chooser paths start activities with this code, and onActivityResult acts on no other code.
 */
private const val CHOOSE_FILE_REQUEST_CODES = 2003

class WebContainerActivity : Activity(), WebEventListener, View.OnClickListener {
    private var webView: WebView? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null // 5.0 file chooser
    private var uploadMessage: ValueCallback<Uri>? = null // pre-5.0 file chooser

    private var sensorManager: SensorManager? = null
    private var sensorListener: SensorEventListener? = null
    private var notchEnabled = false // whether the safe inset has to be applied
    private var safeInset = 0
    private var viewContainer: RelativeLayout? = null
    private var bottomBar: RelativeLayout? = null

    private var backButton: View? = null
    private var closeButton: View? = null
    private var forwardButton: View? = null
    private var refreshButton: View? = null
    /**
     * The interceptor gets this activity as its WebEventListener, so bridge events come back
     * through onIntercept and close.
     */
    private val jsBridge = JsBridgeUrlInterceptor(this)
    /**
     * Holds defaults until onCreate replaces it with the options from the intent.
     */
    private var options: WebOptions = WebOptions()
    /**
     * The display rotation the notch margin was last applied for; it stays -1 until it is first
     * read.
     */
    private var rotation = -1

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            CHOOSE_FILE_REQUEST_CODES -> {
                if (resultCode == Activity.RESULT_OK) {
                    //Use the returned Uri
                    LogUtils.d("File choose Uri: ${intent?.data?.path}")
                    // From 5.0, a single picked Uri is passed as a one-element array, several picked
                    // Uris (clip data) as one array, and no data passes null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The single data Uri is checked first, so when an intent has both data
                        // and clip data only the data Uri is delivered.
                        val data = intent?.data
                        val clip = intent?.clipData
                        if (data != null) {
                            filePathCallback?.onReceiveValue(arrayOf(data))
                        } else if (clip != null) {
                            // Builds an array with one Uri per clip item, in clip order.
                            filePathCallback?.onReceiveValue(Array(clip.itemCount) { clip.getItemAt(it).uri })
                        } else {
                            filePathCallback?.onReceiveValue(null)
                        }
                    } else {
                        // The pre-5.0 callback takes only a single Uri, so clip data is not used
                        // here.
                        uploadMessage?.onReceiveValue(intent?.data)
                    }
                } else {
                    //Failed to acquire the result, clear callback data
                    filePathCallback?.onReceiveValue(null)
                    uploadMessage?.onReceiveValue(null)
                }
                // Both callbacks are cleared after every result, because the chooser handlers
                // refuse new requests while one is still held.
                filePathCallback = null
                uploadMessage = null
            }
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        // With this option set, the back key does nothing at all: it neither walks web history nor
        // finishes the activity.
        if (options.disableBackKeyEvent) {
            return
        }
        val webView = this.webView
        // Back first steps through web history; only when the page has no history does the default
        // back action finish the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                webView?.goBack()
            }
            R.id.iv_forward -> {
                webView?.goForward()
            }
            R.id.iv_refresh -> {
                webView?.reload()
            }
            R.id.iv_close -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // set up web's configuration.
        WebSetup.setup(this)
        // Expects a Bundle under "data" that holds a parcelable under "options"; if any level is
        // missing, default WebOptions are used.
        options = intent.extras?.getBundle("data")?.getParcelable<WebOptions>("options") ?: WebOptions()
        safeInset = options.safeInset
        // A zero inset turns notch handling off, so no sensor is set up and no margins are
        // applied.
        notchEnabled = safeInset != 0
        // follow the sensor in all orientations.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

        // init container views
        window?.setBackgroundDrawableResource(android.R.color.white)
        setContentView(R.layout.n_sdk_dialog_web_container)
        // options must already be assigned here, because initViews reads the bar and button flags
        // from it.
        initViews()
        initWebView()

        // handle the notch
        if (this.notchEnabled) {
            // initSensor creates the listener and the manager that onStart registers. handleNotch
            // then applies the margin for the current rotation.
            initSensor()
            handleNotch()
        }

        // start load url.
        loadUrlIfValid(options.url)
    }

    override fun onDestroy() {
        // Errors from the external callback are caught so that the WebView teardown below still
        // runs.
        try {
            if (WebServerService.isBound) {
                WebServerService.webCallback?.onWebClose()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // Here we also clear the web view in special case
        webView?.clearHistory()
        // Passing true also removes the cache files on disk; the blank page and the removal from
        // the parent come before destroy.
        webView?.clearCache(true)
        webView?.loadUrl("about:blank")
        (webView?.parent as? ViewGroup)?.removeView(webView)
        webView?.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // The accelerometer listener is active only between onStart and onStop, so rotation checks
        // stop while the activity is not visible.
        if (notchEnabled) sensorManager?.registerListener(sensorListener, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onStop() {
        super.onStop()
        if (notchEnabled) sensorManager?.unregisterListener(sensorListener)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs, the keyboard or the file chooser, so full screen is applied
        // again each time.
        if (hasFocus) {
            //进行全屏设置
            WindowUtils.hideSystemUI(window)
        }
    }

    private fun handleNotch() {
        LogUtils.d("handleNotch")
        // Stores the rotation so the sensor listener can tell when it changes. For example,
        // ROTATION_90 puts the inset on the left margin, ROTATION_270 on the right, and 0 or 180
        // on the top.
        rotation = windowManager.defaultDisplay.rotation
        val params = viewContainer?.layoutParams as FrameLayout.LayoutParams?
        when (rotation) {
            Surface.ROTATION_90 -> {
                params?.setMargins(safeInset, 0, 0, 0)
            }
            Surface.ROTATION_270 -> {
                params?.setMargins(0, 0, safeInset, 0)
            }
            else -> {
                params?.setMargins(0, safeInset, 0, 0)
            }
        }
        viewContainer?.layoutParams = params
    }


    private fun initViews() {
        viewContainer = findViewById(R.id.view_container)
        bottomBar = findViewById(R.id.bottom_bar)
        backButton = findViewById(R.id.iv_back)
        closeButton = findViewById(R.id.iv_close)
        forwardButton = findViewById(R.id.iv_forward)
        refreshButton = findViewById(R.id.iv_refresh)
        backButton?.setOnClickListener(this)
        forwardButton?.setOnClickListener(this)
        refreshButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)
        // The bar starts hidden when hideBottomBar is set; a load error can show it again later.
        bottomBar?.visibility = if (options.hideBottomBar) View.GONE else View.VISIBLE

        // Back and forward start disabled; each finished page recomputes them from the options and
        // the WebView history.
        backButton?.isEnabled = false
        forwardButton?.isEnabled = false
        refreshButton?.isEnabled = options.enableRefreshButton
        closeButton?.isEnabled = options.enableCloseButton

        // Disable system ui flags.
        window?.decorView?.apply {
            // The listener reports keyboard visibility changes on each layout pass;
            // hideSystemUiIfNeeded uses them to restore full screen after the keyboard closes.
            viewTreeObserver?.addOnGlobalLayoutListener(GlobalLayoutListener(this) { isVisible, imeTop, imeBottom, deltaY ->
                hideSystemUiIfNeeded(isVisible, imeTop, imeBottom, deltaY)
            })
        }
    }


    private fun initWebView() {
        webView = findViewById(R.id.webview)
        webView?.settings?.apply {
            javaScriptEnabled = true
            // Always loads from the network, never from the WebView cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            loadsImagesAutomatically = true
            domStorageEnabled = true
        }
        webView?.webViewClient = object : WebViewClient() {
            // Tracks failure of the current load: onPageStarted resets it, and either
            // onReceivedError sets it.
            private var hasError = false
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                view?.apply {
                    backButton?.isEnabled = options.enableBackButton && view.canGoBack()
                    forwardButton?.isEnabled = options.enableForwardButton && view.canGoForward()
                }
                // A bar shown because of an error stays visible after the failed load finishes.
                // Otherwise it is hidden again if the options asked for a hidden bar.
                if (!hasError && bottomBar?.visibility == View.VISIBLE && options.hideBottomBar) {
                    bottomBar?.visibility = View.GONE
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                hasError = false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                bottomBar?.visibility = View.VISIBLE
                hasError = true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                LogUtils.d("shouldOverrideUrlLoading, url = $url")
                // Blank or null URLs are swallowed without any navigation.
                if (url.isNullOrBlank()) {
                    return true
                }
                val uri = Uri.parse(url)
                // Bridge URLs are consumed by the interceptor and never loaded.
                if (jsBridge.shouldOverrideUrl(view, uri)) {
                    LogUtils.d("OmniSDK协议，拦截")
                    return true
                }

                // http and https URLs are loaded by hand in this same WebView and every other
                // scheme is dropped. Every path returns true, so the WebView never handles a
                // navigation on its own.
                if (TextUtils.equals(uri.scheme, "http") || TextUtils.equals(uri.scheme, "https")) {
                    view?.loadUrl(url)
                } else {
                    return true
                }
                return true
            }

            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                bottomBar?.visibility = View.VISIBLE
                hasError = true
            }
        }
        webView?.webChromeClient = object : WebChromeClient() {
            /*Capture Android WebView content uri for picture, video, etc*/
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                LogUtils.d("onShowFileChooser")
                // Only one chooser can be pending. A second request returns true without ever
                // calling its own callback.
                if (this@WebContainerActivity.filePathCallback != null) {
                    LogUtils.d("Choosing file..")
                    return true
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val intent = fileChooserParams?.createIntent()
                        if (intent != null) {
                            // The callback is stored only once an intent exists, just before the
                            // chooser activity starts.
                            this@WebContainerActivity.filePathCallback = filePathCallback
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            this@WebContainerActivity.startActivityForResult(intent, CHOOSE_FILE_REQUEST_CODES)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If starting the chooser throws, the held callback is cleared and the page
                    // gets null so it is not left waiting.
                    this@WebContainerActivity.filePathCallback = null
                    filePathCallback?.onReceiveValue(null)
                }
                return true
            }

            /*Capture Android WebView content uri for picture, video, etc*/
            override fun openFileChooser(uploadMessage: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
                LogUtils.d("openFileChooser, acceptType: $acceptType, acpture: $capture")
                if (this@WebContainerActivity.uploadMessage != null) {
                    LogUtils.d("Choosing file..")
                    return
                }
                try {
                    // Acts only below 5.0; on newer versions onShowFileChooser handles the request
                    // instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        LogUtils.d("The VERSION.SDK_INI is (${Build.VERSION.SDK_INT}), create the choose file intent")
                        this@WebContainerActivity.uploadMessage = uploadMessage
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        // Accepts any MIME type; acceptType and capture are only logged.
                        intent.type = "*/*"
                        this@WebContainerActivity.startActivityForResult(intent, CHOOSE_FILE_REQUEST_CODES)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    this@WebContainerActivity.uploadMessage = null
                    uploadMessage?.onReceiveValue(null)
                }
            }
        }
    }

    /**
     * Hides the system UI again when [isVisible] is false.
     */
    private fun hideSystemUiIfNeeded(isVisible: Boolean, imeTop: Int, imeBottom: Int, deltaY: Int) {
        // Only isVisible matters here; the other keyboard measurements are ignored.
        if (!isVisible) {
            LogUtils.d("WebContainerDialog hideSystemUI")
            WindowUtils.hideSystemUI(window)
        }
    }


    private fun initSensor() {
        rotation = windowManager.defaultDisplay.rotation
        sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                // Sensor events arrive often, so handleNotch runs only when the display rotation
                // differs from the last one recorded; handleNotch then records the new rotation.
                if (rotation != windowManager.defaultDisplay.rotation) {
                    handleNotch()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    }

    /**
     * Kotlin's toString on a null uri gives the text "null", so the callback always receives a
     * string.
     */
    override fun onIntercept(uri: Uri?, map: MutableMap<String, String>?) {
        try {
            if (WebServerService.isBound) {
                WebServerService.webCallback?.onIntercept(uri.toString(), map)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun close() {
        // Finishing leads to onDestroy, which tells the bound service's callback that the web page
        // has closed.
        this.finish()
    }

    private fun loadUrlIfValid(url: String?) {
        // A null or blank URL is ignored and the WebView stays empty.
        if (url.isNullOrBlank()) {
            return
        }
        webView?.loadUrl(url)
    }
}
