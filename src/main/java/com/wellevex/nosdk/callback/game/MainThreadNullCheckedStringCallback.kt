/*
 * Sends a string result to the wrapped callback through ThreadHelper.postGameMainThread.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnSdkSingleCallback

/**
 * 把 [OnSdkSingleCallback]<[String]> 投到 Game main，并在投到 main 之前先检查 `delegate != null`。
 */
internal class MainThreadNullCheckedStringCallback(
    private val delegate: OnSdkSingleCallback<String>?,
) : OnSdkSingleCallback<String> {

    override fun onCallback(data: String) {
        // The null check runs before posting, so a missing delegate means no block is posted at
        // all.
        if (delegate != null) {
            ThreadHelper.postGameMainThread { delegate!!.onCallback(data) }
        }
    }
}
