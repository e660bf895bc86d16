package com.wellevex.nosdk

import com.wellevex.nosdk.callback.OnWordFilterListener
import com.wellevex.wordfilter.listener.OnGlobalListener

/**
 * Adapter that bridges [OnWordFilterListener] to word-filter's [OnGlobalListener].
 *
 * @param listener SDK-owned listener that receives decoupled callbacks
 */
internal class WordFilterListenerAdapter(
    private val listener: OnWordFilterListener
) : OnGlobalListener {
    /**
     * Pure pass-through: type, status and dataCode reach the listener with no mapping.
     */
    override fun onDataChanged(type: Int, status: Int, dataCode: String) =
        listener.onDataChanged(type, status, dataCode)

    override fun onInitCompleted(code: String) =
        listener.onInitCompleted(code)
}
