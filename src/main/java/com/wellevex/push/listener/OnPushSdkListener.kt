/*
 * Callback for the outcome of SDK operations, identified by EventType, with a message on failure.
 */
package com.wellevex.push.listener

import com.wellevex.push.constant.EventType

interface OnPushSdkListener {
    fun onEventFailed(eventType: EventType, msg: String)
    fun onEventSuccess(eventType: EventType)
}
