/*
 * Forwards a single value of type T to the wrapped callback inside a
 * ThreadHelper.postGameMainThread block; a null delegate means no call.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnSdkSingleCallback

internal class MainThreadGenericSingleCallback<T>(
    private val delegate: OnSdkSingleCallback<T>?,
) : OnSdkSingleCallback<T> {

    override fun onCallback(data: T) {
        ThreadHelper.postGameMainThread { delegate?.onCallback(data) }
    }
}
