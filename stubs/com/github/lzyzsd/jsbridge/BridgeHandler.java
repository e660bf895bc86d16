/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge, served by no registry): a native handler that a page calls
 * by name through BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    /** data: what the page sent; function: hands the answer back to the page's callback. */
    void handler(String data, CallBackFunction function);
}
