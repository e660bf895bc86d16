/*
 * Relays web events to the wrapped listener, either a JS bridge call with its nullable Uri and
 * parameter map, or the web close, each via ThreadHelper.postGameMainThread.
 */
package com.wellevex.nosdk.callback.game

import android.net.Uri
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnOpenWebListener

internal class MainThreadOpenWebListener(
    private val delegate: OnOpenWebListener?,
) : OnOpenWebListener {

    override fun onJsBridgeCall(uri: Uri?, map: Map<String, String>?) {
        ThreadHelper.postGameMainThread { delegate?.onJsBridgeCall(uri, map) }
    }

    override fun onWebClose() {
        ThreadHelper.postGameMainThread { delegate?.onWebClose() }
    }
}
