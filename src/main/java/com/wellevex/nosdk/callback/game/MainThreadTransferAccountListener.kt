/*
 * Forwards the transfer account message, which may be null, to the wrapped listener inside a
 * ThreadHelper.postGameMainThread block; no listener call happens for a null delegate.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnTransferAccountListener

internal class MainThreadTransferAccountListener(
    private val delegate: OnTransferAccountListener?,
) : OnTransferAccountListener {

    override fun onTransferAccount(message: String?) {
        ThreadHelper.postGameMainThread { delegate?.onTransferAccount(message) }
    }
}
