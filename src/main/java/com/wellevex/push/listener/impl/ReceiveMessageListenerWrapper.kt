/*
 * Forwards each received Message to an optional delegate by posting the call onto the game main
 * thread; with a null delegate the posted task does nothing.
 */
package com.wellevex.push.listener.impl

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.push.bean.Message
import com.wellevex.push.listener.OnReceiveMessageListener

internal class ReceiveMessageListenerWrapper(private val delegate: OnReceiveMessageListener?) :
    OnReceiveMessageListener {

    override fun onReceiveMessage(message: Message) {
        ThreadHelper.postGameMainThread {
            delegate?.onReceiveMessage(message)
        }
    }
}
