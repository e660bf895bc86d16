/*
 * Passes a screen capture file path to the wrapped listener from a ThreadHelper.postGameMainThread
 * block, skipping the call when the delegate is null.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnScreenCaptureListener

internal class MainThreadScreenCaptureListener(
    private val delegate: OnScreenCaptureListener?,
) : OnScreenCaptureListener {

    override fun callback(filePath: String) {
        ThreadHelper.postGameMainThread { delegate?.callback(filePath) }
    }
}
