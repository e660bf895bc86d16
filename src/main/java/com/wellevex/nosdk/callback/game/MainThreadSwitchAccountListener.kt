/*
 * Hands the switch account error code to the wrapped listener from a block posted through
 * ThreadHelper.postGameMainThread; a null delegate makes it a no-op.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnSwitchAccountListener

internal class MainThreadSwitchAccountListener(
    private val delegate: OnSwitchAccountListener?,
) : OnSwitchAccountListener {

    override fun onSwitchAccount(errorCode: Int) {
        ThreadHelper.postGameMainThread { delegate?.onSwitchAccount(errorCode) }
    }
}
