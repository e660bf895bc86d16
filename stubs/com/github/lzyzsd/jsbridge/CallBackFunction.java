/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge, served by no registry): the answer of a native handler,
 * handed back to the page.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
