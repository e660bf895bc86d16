/*
 * Passes the guest id creation request, with the callback that receives the id, to the wrapped
 * listener from a ThreadHelper.postGameMainThread block; that callback is handed on unwrapped.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnCreateGuestIdListener
import com.wellevex.nosdk.callback.OnSdkCallback

internal class MainThreadGuestIdListener(
    private val delegate: OnCreateGuestIdListener?,
) : OnCreateGuestIdListener {

    override fun onCreateGuestId(callback: OnSdkCallback<String>) {
        ThreadHelper.postGameMainThread { delegate?.onCreateGuestId(callback) }
    }
}
