/*
 * Forwards a nullable string to the wrapped callback in a ThreadHelper.postGameMainThread block;
 * unlike the guarded variants, it posts even when the delegate is null.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnSdkSingleCallback

internal class MainThreadStringCallback(
    private val delegate: OnSdkSingleCallback<String?>?,
) : OnSdkSingleCallback<String?> {

    override fun onCallback(value: String?) {
        ThreadHelper.postGameMainThread { delegate?.onCallback(value) }
    }
}
