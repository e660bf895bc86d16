/*
 * Functional interface, so a lambda can receive the string data.
 */
package com.wellevex.nosdk.callback

fun interface OnOmniWebJsBridgeCallListener {
    fun onJsCall(data: String)
}
