/*
 * Shows the CMP manage page for the consent URL and returns the user's choices to the home dialog
 * that opened it. The page sends JSON actions over callNativeFromWeb. Confirm-choices and
 * accept-all replace pageExtras with the page's data and dismiss, while the back button dismisses
 * without changing anything. When a parent is set, dismiss hands the current pageExtras to that
 * CmpHomeDialog, asks it to re-send its bridge-ready message, then drops the reference.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.web.OmniWebView
import org.json.JSONObject

/**
 * Manage sub-page of CMP, loading [cmpConsentUrl] when it is non-empty.
 */
class CmpManageDialog(context: Activity) : CmpWebDialog(context) {

    private val hostActivity = context

    private fun logJsInitCallback(data: String) {
        LogUtils.d("callFunctionInJs, js_bridge_init_complete callback => $data")
    }

    override fun getPageName(): String {
        return "Manage"
    }

    /**
     * Set by CmpHomeDialog before show(). While it is null, dismiss has no dialog to report to.
     */
    private var parentDialog: CmpHomeDialog? = null

    /**
     * Sets the Home dialog that receives this dialog's `pageExtras` on dismiss.
     */
    fun setParentDialog(dialog: CmpHomeDialog) {
        parentDialog = dialog
    }

    override fun dismiss() {
        super.dismiss()
        // This runs after super.dismiss, so the parent gets the extras as they stand at close,
        // including any set by a confirm or accept action just before dismiss.
        parentDialog?.replacePageExtras(pageExtras)
        // Re-send js_bridge_init_complete to the Home page.
        parentDialog?.notifyBridgeReady()
        // With the reference cleared, later dismiss calls skip the hand-back and the ready
        // message.
        parentDialog = null
    }

    override fun initView() {
        super.initView()
        webView = findViewById(R.id.cmp_webview)

        val settings: WebSettings = webView.settings
        val sdkInt = Build.VERSION.SDK_INT
        // Same cache policy as the home page: from API 20 up, cached resources are preferred and
        // request interception is enabled, while older versions always load from the network.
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

        webView.registerHandler("callNativeFromWeb") { data, function -> handleWebMessage(data, function) }

        findViewById<TextView>(R.id.cmp_consent_title).text =
            getString(R.string.n_sdk_cmp_consent_title)
        findViewById<ImageView>(R.id.cmp_consent_back).setOnClickListener { onBackClicked(it) }

        // If the consent URL is empty, the page stays blank and gets no ready message.
        if (cmpConsentUrl.isNotEmpty()) {
            webView.loadUrl(cmpConsentUrl)
            webView.callHandler("callFunctionInJs", "{\"action\": \"js_bridge_init_complete\"}") { data ->
                logJsInitCallback(data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_dialog_cmp_consent)
        adjustDialogSize()
        initView()
    }

    /**
     * Takes the same JSON message shape as the home dialog. This page has no manage action but has
     * two actions that close it. Unknown actions are ignored and parse errors are only printed.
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
                    val url = dataObject?.optString("url")
                    if (url != null) {
                        AppUtils.goToOutsideWeb(mActivity, url)
                    }
                }
                "get_cmp_info" -> {
                    val retJson = JSONObject()
                    retJson.put("data", pageExtras)
                    val result = retJson.toString()
                    LogUtils.d("get_cmp_info: $result")
                    function.onCallBack(result)
                }
                "cmp_click_confirm_choices" -> {
                    // If data is absent, the extras stay unchanged and no click is logged. The
                    // dialog still closes, and the parent still gets the unchanged extras.
                    dataObject?.let {
                        replacePageExtras(it)
                        BiLogger.logSdkEventWithParams("click_cmp", buildButtonParams("Confirm choices"))
                    }
                    dismiss()
                }
                "cmp_click_accept_all" -> {
                    dataObject?.let {
                        replacePageExtras(it)
                        BiLogger.logSdkEventWithParams("click_cmp", buildButtonParams("Accept all"))
                    }
                    dismiss()
                }
                "log_sdk_event" -> {
                    reportEvent(dataObject)
                }
            }
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    private fun onBackClicked(v: View) {
        BiLogger.logSdkEventWithParams("click_cmp", buildButtonParams("Back"))
        // Back changes no extras, but dismiss still hands the current ones to the parent.
        dismiss()
    }
}
