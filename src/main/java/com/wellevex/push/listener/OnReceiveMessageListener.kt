/*
 * Callback through which the SDK hands each received push Message to the app.
 */
package com.wellevex.push.listener

import com.wellevex.push.bean.Message

interface OnReceiveMessageListener {
    fun onReceiveMessage(message: Message)
}
