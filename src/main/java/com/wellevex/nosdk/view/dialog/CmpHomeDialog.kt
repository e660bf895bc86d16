/*
 * Shows the CMP home page in a web view and turns the user's agreement into a stored consent
 * value. initView sets caching and the JS bridge, loads cmpUrl and sends the page a bridge-ready
 * message. The page answers through callNativeFromWeb with JSON actions that log clicks, open
 * links, return pageExtras or open a CmpManageDialog; that dialog later pushes its extras back and
 * re-sends the ready message. The agree button asks the page for get_cmp_info, and either the
 * reply or a 1000 ms timeout notifies the shared privacy listener and closes the dialog.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.OnAgreePrivacyListener
import com.wellevex.nosdk.cmp.CmpManager
import com.wellevex.nosdk.web.OmniWebView
import org.json.JSONObject

/**
 * Home page of CMP. Loads [cmpUrl] and stores the CMP info when the agree button is clicked.
 */
class CmpHomeDialog(context: Activity) : CmpWebDialog(context) {

    private val hostActivity = context
    /**
     * Fallback posted by onAgreeClicked: if the page has not answered get_cmp_info within 1000 ms,
     * agreement is still reported and the dialog closed, with nothing stored.
     */
    private val timeoutRunnable = Runnable { acceptAndDismiss() }

    override fun getPageName(): String = "Home"

    private fun logJsInitCallback(data: String) {
        LogUtils.d("callFunctionInJs, js_bridge_init_complete callback => $data")
    }

    private fun logJsInitCompleteCallback(data: String) {
        LogUtils.d("callFunctionInJs, js_bridge_init_complete callback => $data")
    }

    override fun initView() {
        super.initView()
        webView = findViewById(R.id.cmp_webview)

        val settings: WebSettings = webView.settings
        val sdkInt = Build.VERSION.SDK_INT
        // From API 20 up, request interception is switched on in OmniWebView and cached resources
        // are preferred over the network; older versions always load from the network.
        if (sdkInt > Build.VERSION_CODES.KITKAT) {
            LogUtils.d("os: $sdkInt, cmp web use cache.")
            webView.setEnableInterceptRequest(true)
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        } else {
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }
        settings.domStorageEnabled = true
        settings.allowFileAccess = true

        webView.onWebViewEventListener = object : OmniWebView.OnWebViewEventListener {
            override fun onReceivedError(v: WebView?, code: Int, message: String?, failingUrl: String?) {
                val params = buildPageParams(getPageName())
                params["code"] = code
                message?.let { params["msg"] = it }
                BiLogger.logSdkEventWithParams("show_cmp_err", params)
            }

            override fun shouldOverrideUrlLoading(v: WebView?, url: String?): Boolean {
                return false
            }

            override fun onPageStarted(v: WebView?, url: String?, str: Bitmap?) {}

            override fun onPageFinished(v: WebView?, url: String?) {}
        }

        // Every message the page sends goes through handleWebMessage, which may reply through the
        // supplied CallBackFunction.
        webView.registerHandler("callNativeFromWeb") { data, function -> handleWebMessage(data, function) }

        val agreeBtn = findViewById<Button>(R.id.cmp_agree_consent)
        agreeBtn.setOnClickListener { onAgreeClicked(it) }
        agreeBtn.text = getString(R.string.n_sdk_cmp_agree_consent)

        // While cmpUrl is empty nothing is loaded and no ready message is sent, so the web view
        // stays blank.
        if (cmpUrl.isNotEmpty()) {
            webView.loadUrl(cmpUrl)
            webView.callHandler("callFunctionInJs", "{\"action\": \"js_bridge_init_complete\"}") { data ->
                logJsInitCompleteCallback(data)
            }
        }
    }

    /**
     * Re-sends js_bridge_init_complete to the page. Called from CmpManageDialog when it is dismissed.
     */
    fun notifyBridgeReady() {
        if (cmpUrl.isNotEmpty()) {
            webView.callHandler("callFunctionInJs", "{\"action\": \"js_bridge_init_complete\"}") { data ->
                logJsInitCallback(data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_dialog_cmp_with_pp)
        adjustDialogSize()
        initView()
    }

    fun setOnAgreePrivacyListener(listener: OnAgreePrivacyListener?) {
        privacyListener = listener
    }

    /**
     * A message is a JSON object with a string action and an optional data object, such as
     * {"action":"cmp_click_manage"}. A missing or unknown action matches no branch and is ignored.
     * Null, blank or unparsable input gets no reply, and parse errors are only printed.
     */
    private fun handleWebMessage(data: String?, function: CallBackFunction) {
        LogUtils.d("callNativeFromWeb, data = $data")
        if (data.isNullOrBlank()) return
        try {
            val jsonObject = JSONObject(data)
            val dataObject = jsonObject.optJSONObject("data")
            val action = jsonObject.optString("action")
            when (action) {
                "open_web" -> {
                    // url is null only when data is absent. optString returns an empty string for
                    // a missing url key, and that string is still passed on.
                    val url = dataObject?.optString("url")
                    if (url != null) {
                        AppUtils.goToOutsideWeb(mActivity, url)
                    }
                }
                "cmp_click_consent" -> {
                    BiLogger.logSdkEventWithParams("click_cmp", buildButtonParams("Consent"))
                }
                "cmp_click_manage" -> {
                    BiLogger.logSdkEventWithParams("click_cmp", buildButtonParams("Manage"))
                    // The manage dialog receives both URLs, the current pageExtras and the origin.
                    // It keeps this dialog as its parent, so its extras and a fresh ready message
                    // come back here when it closes.
                    val manageDialog = CmpManageDialog(mActivity)
                    manageDialog.setParentDialog(this)
                    manageDialog.setCmpUrls(cmpUrl, cmpConsentUrl)
                    manageDialog.replacePageExtras(pageExtras)
                    manageDialog.setOrigin(getOrigin())
                    manageDialog.show()
                }
                "get_cmp_info" -> {
                    // The reply has the form {"data": pageExtras}, the same shape
                    // onCmpInfoReceived expects from the page.
                    val retJson = JSONObject()
                    retJson.put("data", pageExtras)
                    val result = retJson.toString()
                    LogUtils.d("get_cmp_info: $result")
                    function.onCallBack(result)
                }
                "log_sdk_event" -> {
                    reportEvent(dataObject)
                }
            }
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    private fun onAgreeClicked(v: View) {
        webView.callHandler("callFunctionInJs", "{\"action\": \"get_cmp_info\"}") { data ->
            onCmpInfoReceived(data)
        }
        // removeCallbacks in onCmpInfoReceived removes every pending copy of this runnable,
        // including copies posted by repeated clicks.
        handler.postDelayed(timeoutRunnable, 1000)
    }

    /**
     * Expects {"data": {...}} and stores the JSON text of the inner object through CmpManager. A
     * missing data object or an unparsable reply stores nothing, but the listener is still told of
     * agreement and the dialog is dismissed.
     */
    private fun onCmpInfoReceived(data: String?) {
        LogUtils.d("callFunctionInJs, get_cmp_info, data => $data")
        handler.removeCallbacks(timeoutRunnable)
        val getCmpInfoStr = data
        try {
            val cmpInfoJson = JSONObject(getCmpInfoStr)
            val dataJson = cmpInfoJson.optJSONObject("data")
            dataJson?.let {
                val value = it.toString()
                if (value != null) {
                    CmpManager.storeCmpValue(mActivity, value)
                    BiLogger.logSdkEventWithParams("click_cmp", buildButtonParams("I Agree and Consent"))
                }
            }
        } catch (t: Exception) {
            t.printStackTrace()
        }
        // The listener is cleared after one call, so whichever of this path and acceptAndDismiss
        // runs second finds nothing to notify.
        privacyListener?.onAgree(null)
        privacyListener = null
        dismiss()
    }

    private fun acceptAndDismiss() {
        privacyListener?.onAgree(null)
        privacyListener = null
        dismiss()
    }

    companion object {
        /**
         * Because it is held in the companion object, every CmpHomeDialog instance shares one
         * listener, and setting it on a new dialog replaces the earlier one.
         */
        private var privacyListener: OnAgreePrivacyListener? = null
    }
}
