/*
 * Wraps an OnWordFilterListener so that both the init-completed event and each data change, with
 * their filter type, text type and data string, reach the wrapped listener through
 * ThreadHelper.postGameMainThread. When the listener is null, the posted block does nothing.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnWordFilterListener

/**
 * Desc 黑名单过滤监听器
 */
class MainThreadWordFilterListener(
    private val listener: OnWordFilterListener?
) : OnWordFilterListener {
    override fun onDataChanged(filterType: Int, textType: Int, data: String) {
        ThreadHelper.postGameMainThread { listener?.onDataChanged(filterType, textType, data) }
    }

    override fun onInitCompleted(data: String) {
        ThreadHelper.postGameMainThread { listener?.onInitCompleted(data) }
    }


}
