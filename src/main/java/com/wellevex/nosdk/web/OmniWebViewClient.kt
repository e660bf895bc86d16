/*
 * Relays page start, finish, error and URL-override callbacks from the bridge client to the owning
 * OmniWebView's listener, logging them along the way. When interception is on, it offers each
 * resource request to WebResourceCache, keyed by an MD5 of the current page URL without its query.
 * updateCurrentUrl runs on each page start and from OmniWebView.setCurrentUrl. It writes the URL
 * and its hash together under this object's lock, and shouldInterceptRequest reads them together
 * under the same lock, since WebView can call it off the main thread.
 */
package com.wellevex.nosdk.web

import android.graphics.Bitmap
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.nosdk.web.cache.WebResourceCache

class OmniWebViewClient(private val webView: OmniWebView) : BridgeWebViewClient(webView) {
    private var interceptEnabled = false
    private var currentUrl = ""
    private var urlHash = ""

    fun setInterceptEnabled(enabled: Boolean) {
        this.interceptEnabled = enabled
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        webView.onWebViewEventListener?.onPageFinished(view, url)
        LogUtils.d("OmniWebViewClient#onPageFinished, url = $url")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        LogUtils.d("OmniWebViewClient#onPageStarted, url = $url")
        updateCurrentUrl(url)
        webView.onWebViewEventListener?.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        LogUtils.d("OmniWebViewClient#onReceivedError, url = $failingUrl")
        webView.onWebViewEventListener?.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        LogUtils.d("OmniWebViewClient#shouldInterceptRequest[$interceptEnabled], url = $url")
        if (interceptEnabled && url != null) {
            // Both values are read in one locked block so the hash always belongs to the URL it is
            // paired with, even if updateCurrentUrl runs at the same moment.
            val (pageHash, pageUrl) = synchronized(this) { urlHash to currentUrl }
            val response = WebResourceCache.interceptRequest(pageHash, pageUrl, url)
            // A null result from the cache means it has nothing for this URL, so normal loading by
            // the base client takes over.
            return if (response != null) {
                response
            } else {
                super.shouldInterceptRequest(view, url)
            }
        } else {
            return super.shouldInterceptRequest(view, url)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The listener decides first. When it returns true, the base bridge client never sees the
        // URL.
        if (webView.onWebViewEventListener?.shouldOverrideUrlLoading(view, url) == true) {
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    @Synchronized
    fun updateCurrentUrl(url: String?) {
        this.currentUrl = url ?: ""
        val index = currentUrl.indexOf("?")
        urlHash = if (index != -1) {
            val tmpUrl = currentUrl.substring(0, index)
            LogUtils.d("OmniWebViewClient The md5 Url = $tmpUrl")
            SecurityUtils.MD5(tmpUrl)
        } else {
            LogUtils.d("OmniWebViewClient The md5 Url = $currentUrl")
            SecurityUtils.MD5(currentUrl)
        }
    }
}
