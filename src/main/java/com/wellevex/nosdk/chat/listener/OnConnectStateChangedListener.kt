/*
 * Login state of the chat client: connected with user and room, disconnected with a code, or
 * failed.
 */
package com.wellevex.nosdk.chat.listener

import com.wellevex.nosdk.chat.bean.ConnectedData

interface OnConnectStateChangedListener {
    fun onConnected(data: ConnectedData)

    fun onDisconnected(code: Int)

    fun onConnectFailed(code: Int, msg: String)
}
