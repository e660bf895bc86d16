/*
 * Hands deep link data to the wrapped listener from a block posted with
 * ThreadHelper.postGameMainThread; no call is made when the delegate is null.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.DeepLinkData
import com.wellevex.nosdk.callback.OnDeepLinkListener

internal class MainThreadDeepLinkListener(
    private val delegate: OnDeepLinkListener?,
) : OnDeepLinkListener {

    override fun onCatchDeepLinkData(data: DeepLinkData) {
        ThreadHelper.postGameMainThread { delegate?.onCatchDeepLinkData(data) }
    }
}
