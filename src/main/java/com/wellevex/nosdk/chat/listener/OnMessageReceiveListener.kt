/*
 * Receives each message pulled from the server after it is stored.
 */
package com.wellevex.nosdk.chat.listener

import com.wellevex.nosdk.chat.bean.Message

interface OnMessageReceiveListener {
    fun onMessageReceive(message: Message)
}
