/*
 * Provides a full-screen base for dialogs that host an `OmniWebView`. It keeps the URLs, page
 * extras and an origin tag set by the caller, and logs a "show_cmp" event with the subclass's page
 * name when the dialog is created. `initView` hides the system bars, makes the dialog
 * non-cancelable and turns on rotation watching. Rotation changes later resize the content
 * container from a 414-unit design base. The helper methods build analytics parameter maps and
 * forward event JSON to `BiLogger`.
 */
package com.wellevex.nosdk.view.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.web.OmniWebView
import org.json.JSONObject

open class CmpWebDialog(private val activity: Activity) :
    BaseDialog(activity, R.style.NosdkFullscreenDialog) {

    /**
     * Subclasses must assign this before reading it. A read before assignment throws
     * `UninitializedPropertyAccessException`.
     */
    protected lateinit var webView: OmniWebView

    protected var pageExtras: JSONObject? = null
    /**
     * These URLs change only through `setCmpUrls`.
     */
    protected var cmpUrl: String = ""
        private set
    protected var cmpConsentUrl: String = ""
        private set
    /**
     * A main-thread handler used for the delayed resize after rotation.
     */
    protected val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Stays empty until `setOrigin` is called, and is sent as "from" in the page parameters.
     */
    private var origin: String = ""

    /**
     * `onCreate` calls this, so every subclass that is shown must override it; the base version
     * throws.
     */
    open fun getPageName(): String {
        throw NullPointerException()
    }

    init {
        enableHideSystemUI = true
    }

    /**
     * Scale is the screen's shorter design axis divided by 414, capped at the display density.
     * Landscape uses the height and portrait uses the width. For a 1080 px wide portrait screen at
     * density 2.75, scale is 1080/414 ≈ 2.61, giving a container of about 853 × 1260 px.
     */
    open fun adjustDialogSize() {
        val lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes = lp

        val cmpAndPPLayout = findViewById<ViewGroup>(R.id.cmp_and_pp_container)
        val displayMetrics = mActivity.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        val scale = if (DeviceUtils.isLandscape(mActivity)) {
            (screenHeight * 1.0 / 414).toFloat().coerceAtMost(displayMetrics.density)
        } else {
            (screenWidth * 1.0 / 414).toFloat().coerceAtMost(displayMetrics.density)
        }

        // The cast requires the container to be a child of a `RelativeLayout`; any other parent
        // throws `ClassCastException`.
        val layoutParams = cmpAndPPLayout.layoutParams as RelativeLayout.LayoutParams
        if (DeviceUtils.isLandscape(mActivity)) {
            layoutParams.width = (450 * scale).toInt()
            layoutParams.height = (312 * scale).toInt()
        } else {
            layoutParams.width = (327 * scale).toInt()
            layoutParams.height = (483 * scale).toInt()
        }
        cmpAndPPLayout.layoutParams = layoutParams
    }

    /**
     * Subclasses call this. Because it enables rotation watching, it must run before `onStart` for
     * the sensor listener to be registered. `setCancelable(false)` stops the back key and outside
     * taps from closing the dialog.
     */
    open fun initView() {
        WindowUtils.hideSystemUI(window)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        enableObservedOrientationChanged()
        setCancelable(false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `getPageName` and `origin` are read at this point, so `setOrigin` must be called before
        // `show` for the origin to appear in the "show_cmp" event.
        BiLogger.logSdkEventWithParams("show_cmp", buildPageParams(getPageName()))
    }

    override fun onOrientationChanged(orientation: Int) {
        // The resize runs 100 ms later on the main thread rather than inside the sensor callback.
        handler.postDelayed({
            adjustDialogSize()
        }, 100)
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Each gain of focus is forwarded to the host activity.
            mActivity.onWindowFocusChanged(true)
        }
    }

    protected fun getOrigin() = origin

    fun setCmpUrls(cmpUrl: String, cmpConsentUrl: String) {
        this.cmpUrl = cmpUrl
        this.cmpConsentUrl = cmpConsentUrl
    }

    fun replacePageExtras(extras: JSONObject?) {
        this.pageExtras = extras
    }

    /**
     * 构建页面参数
     */
    fun buildPageParams(pageName: String): MutableMap<String, Any> {
        // `LinkedHashMap` keeps the keys in insertion order.
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["page_name"] = pageName
        map["from"] = origin
        return map
    }

    /**
     * 处理事件上报
     */
    @SuppressLint("UseKtx")
    fun reportEvent(data: JSONObject?) {
        if (data == null) {
            return
        }
        // A missing "log_type" becomes an empty string. A missing or non-object "data" ends the
        // call without logging anything.
        val logType = data.optString("log_type")  //事件类型
        val dataNode = data.optJSONObject("data") ?: return
        var map: MutableMap<String, Any>?
        try {
            map = HashMap()
            val iterator = dataNode.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Values are copied as they are, so nested objects stay `JSONObject` instances.
                // Any exception during the copy sends the event with null parameters instead of a
                // partial map.
                val value: Any = dataNode[key]
                map[key] = value
            }
        } catch (e: Exception) {
            e.printStackTrace()
            map = null
        }
        BiLogger.logSdkEventWithParams(logType, map)
    }

    /**
     * 构建按钮点击参数
     */
    fun buildButtonParams(buttonName: String): MutableMap<String, Any> {
        // Holds only the button name; callers can add further keys to the returned map.
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["button_name"] = buttonName
        return map
    }

    fun setOrigin(origin: String) {
        this.origin = origin
    }
}
