package com.wellevex.nosdk.chat.bi

/**
 * Gets the chat client's BI events (login, logout, sent messages, world rooms).
 */
interface OnChatBILogEventListener {
    fun onLogEvent(logType: String, params: MutableMap<String, Any>?)
}
