/*
 * Forwards open app data to the wrapped listener inside a ThreadHelper.postGameMainThread block; a
 * null delegate leaves the block with nothing to call.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.OpenAppData
import com.wellevex.nosdk.callback.OnOpenAppListener

internal class MainThreadOpenAppListener(
    private val delegate: OnOpenAppListener?,
) : OnOpenAppListener {

    override fun onOpenAppData(data: OpenAppData) {
        ThreadHelper.postGameMainThread { delegate?.onOpenAppData(data) }
    }
}
