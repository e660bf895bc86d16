/*
 * Relays each received Message to an optional OnMessageReceiveListener by posting a lambda through
 * ThreadHelper.postGameMainThread; with a null listener, posted lambdas deliver nothing.
 */
package com.wellevex.nosdk.callback.chat

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.chat.bean.Message
import com.wellevex.nosdk.chat.listener.OnMessageReceiveListener

class MainThreadMessageListener(private val l: OnMessageReceiveListener?) : OnMessageReceiveListener {

    override fun onMessageReceive(message: Message) {
        ThreadHelper.postGameMainThread { dispatchMessage(message) }
    }

    private fun dispatchMessage(message: Message) {
        l?.onMessageReceive(message)
    }

}
