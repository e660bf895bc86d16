/*
 * Forwards each JavaScript bridge call's JSON string to the wrapped listener from a
 * ThreadHelper.postGameMainThread block; no call happens when the delegate is null.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnOmniWebJsBridgeCallListener

internal class MainThreadJsBridgeCallListener(
    private val delegate: OnOmniWebJsBridgeCallListener?,
) : OnOmniWebJsBridgeCallListener {

    override fun onJsCall(json: String) {
        ThreadHelper.postGameMainThread { delegate?.onJsCall(json) }
    }
}
