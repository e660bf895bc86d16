/*
 * Forwards a string result to the wrapped callback through ThreadHelper.postGameMainThread.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnSdkSingleCallback

/**
 * 把 [OnSdkSingleCallback]<[String]> 投到 Game main，并在投到 main 之前先检查 `delegate != null`。
 */
internal class MainThreadGuardedStringCallback(
    private val delegate: OnSdkSingleCallback<String>?,
) : OnSdkSingleCallback<String> {

    override fun onCallback(data: String) {
        // With a null delegate nothing is posted at all, unlike the wrappers that post a block and
        // check inside it.
        if (delegate != null) {
            ThreadHelper.postGameMainThread { delegate!!.onCallback(data) }
        }
    }
}
