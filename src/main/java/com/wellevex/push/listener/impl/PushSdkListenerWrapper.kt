/*
 * Wraps an optional OnPushSdkListener so that each callback is posted to the game main thread
 * through ThreadHelper, letting SDK code report results from any thread.
 */
package com.wellevex.push.listener.impl

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.push.constant.EventType
import com.wellevex.push.listener.OnPushSdkListener

internal class PushSdkListenerWrapper(private val delegate: OnPushSdkListener?) : OnPushSdkListener {

    override fun onEventFailed(eventType: EventType, msg: String) {
        ThreadHelper.postGameMainThread {
            // With a null delegate the posted task does nothing.
            delegate?.onEventFailed(eventType, msg)
        }
    }

    override fun onEventSuccess(eventType: EventType) {
        ThreadHelper.postGameMainThread {
            delegate?.onEventSuccess(eventType)
        }
    }
}
