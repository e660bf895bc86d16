/*
 * Stand-in for JsBridge's BridgeWebViewClient (com.github.lzyzsd.jsbridge, served by no registry): puts the page
 * side of BridgeWebView into each page that finishes loading. The page gets window.WebViewJavascriptBridge with
 * callHandler(name, data, callback), and a "WebViewJavascriptBridgeReady" event once it is there.
 */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    static final String PAGE_SCRIPT = "(function () {"
            + " if (window.WebViewJavascriptBridge) { return; }"
            + " var callbacks = {}, handlers = {}, next = 0;"
            + " window.WebViewJavascriptBridge = {"
            + "  callHandler: function (name, data, callback) {"
            + "   var id = '';"
            + "   if (callback) { id = 'cb_' + (++next); callbacks[id] = callback; }"
            + "   " + BridgeWebView.INTERFACE_NAME + ".call(name, typeof data === 'string' ? data : JSON.stringify(data), id);"
            + "  },"
            + "  registerHandler: function (name, handler) { handlers[name] = handler; },"
            + "  _handle: function (name, data, replyId) {"
            + "   var handler = handlers[name];"
            + "   if (handler) { handler(data, function (answer) {"
            + "    if (replyId) { " + BridgeWebView.INTERFACE_NAME + ".reply(replyId, typeof answer === 'string' ? answer : JSON.stringify(answer)); }"
            + "   }); }"
            + "  },"
            + "  _reply: function (id, data) {"
            + "   var callback = callbacks[id];"
            + "   if (callback) { delete callbacks[id]; callback(data); }"
            + "  }"
            + " };"
            + " document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));"
            + "})();";

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.evaluateJavascript(PAGE_SCRIPT, null);
    }
}
