/*
 * Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd.jsbridge, served by no registry): a WebView whose pages
 * call native handlers by name. A page calls window.WebViewJavascriptBridge.callHandler(name, data, callback)
 * (the script BridgeWebViewClient puts into each loaded page); the call reaches the handler registered under that
 * name on the main thread, and what the handler hands to its CallBackFunction goes back to the page's callback.
 * Only the members this project calls.
 */
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeWebView extends WebView {

    /** The name under which the page sees the native side. */
    public static final String INTERFACE_NAME = "NativeBridge";

    private final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, CallBackFunction> replies = new ConcurrentHashMap<>();
    private int nextReply = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Channel(), INTERFACE_NAME);
        setWebViewClient(generateBridgeWebViewClient());
    }

    /** The client this view runs with; a subclass may hand a client of its own. */
    protected BridgeWebViewClient generateBridgeWebViewClient() {
        return new BridgeWebViewClient(this);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the handler the page registered under handlerName (window.WebViewJavascriptBridge.registerHandler);
     * what the page's handler answers reaches callBack on the main thread.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String replyId = "";
        if (callBack != null) {
            replyId = "native_" + (++nextReply);
            replies.put(replyId, callBack);
        }
        evaluateJavascript("window.WebViewJavascriptBridge._handle(" + JSONObject.quote(handlerName) + ", "
                + JSONObject.quote(data == null ? "" : data) + ", " + JSONObject.quote(replyId) + ")", null);
    }

    private void dispatch(String handlerName, String data, final String callbackId) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            return;
        }
        handler.handler(data, answer -> mainHandler.post(() -> evaluateJavascript(
                "window.WebViewJavascriptBridge._reply(" + JSONObject.quote(callbackId) + ", "
                        + JSONObject.quote(answer) + ")", null)));
    }

    /** What the page sees as window.NativeBridge; its calls come on a WebView thread. */
    public class Channel {
        @JavascriptInterface
        public void reply(final String replyId, final String data) {
            final CallBackFunction callBack = replies.remove(replyId);
            if (callBack != null) {
                mainHandler.post(() -> callBack.onCallBack(data));
            }
        }

        @JavascriptInterface
        public void call(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(() -> dispatch(handlerName, data, callbackId));
        }
    }
}
