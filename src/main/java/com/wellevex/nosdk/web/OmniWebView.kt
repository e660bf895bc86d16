/*
 * Extends the JS bridge web view so that it builds an OmniWebViewClient, remembers whether
 * resource requests should be intercepted, and passes page URLs to that client. Page events reach
 * onWebViewEventListener by way of the client.
 */
package com.wellevex.nosdk.web

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebView
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient

class OmniWebView : BridgeWebView {
    private var viewClient: OmniWebViewClient? = null
    /**
     * Kept so that a client made later by generateBridgeWebViewClient starts with a flag that was
     * set before that client existed.
     */
    private var interceptRequestEnabled = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    var onWebViewEventListener: OnWebViewEventListener? = null

    fun setCurrentUrl(url: String) {
        viewClient?.updateCurrentUrl(url)
    }

    /**
     * Each call replaces the stored client, so setCurrentUrl and setEnableInterceptRequest act on
     * the latest one.
     */
    override fun generateBridgeWebViewClient(): BridgeWebViewClient {
        viewClient = OmniWebViewClient(this)
        viewClient?.setInterceptEnabled(interceptRequestEnabled)
        return viewClient!!
    }

    fun setEnableInterceptRequest(enabled: Boolean) {
        this.interceptRequestEnabled = enabled
        viewClient?.setInterceptEnabled(enabled)
    }

    interface OnWebViewEventListener {
        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
        fun onPageFinished(view: WebView?, url: String?)
        fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?)
        fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean
    }
}
