/*
 * Wraps an optional OnConnectStateChangedListener, forwarding connected, disconnected and
 * connect-failed events with their arguments unchanged. Each event is handed to
 * ThreadHelper.postGameMainThread as a lambda that calls the matching private dispatch method,
 * which then invokes the wrapped listener. A null wrapped listener makes every dispatch do
 * nothing.
 */
package com.wellevex.nosdk.callback.chat

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.chat.bean.ConnectedData
import com.wellevex.nosdk.chat.listener.OnConnectStateChangedListener

class MainThreadConnectStateListener(private val l: OnConnectStateChangedListener?) : OnConnectStateChangedListener {

    override fun onConnected(data: ConnectedData) {
        ThreadHelper.postGameMainThread { dispatchConnected(data) }
    }

    override fun onDisconnected(code: Int) {
        ThreadHelper.postGameMainThread { dispatchDisconnected(code) }
    }

    override fun onConnectFailed(code: Int, msg: String) {
        ThreadHelper.postGameMainThread { dispatchConnectFailed(code, msg) }
    }

    private fun dispatchConnected(data: ConnectedData) {
        l?.onConnected(data)
    }

    private fun dispatchDisconnected(code: Int) {
        l?.onDisconnected(code)
    }

    private fun dispatchConnectFailed(code: Int, msg: String) {
        l?.onConnectFailed(code, msg)
    }
}
