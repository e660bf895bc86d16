package com.wellevex.nosdk.bean

/**
 * Options of OmniChatApiManager.login(param): with worldAllot the chat server puts the user in a world room.
 */
class ChatLoginParam(var worldAllot: Boolean = false)
