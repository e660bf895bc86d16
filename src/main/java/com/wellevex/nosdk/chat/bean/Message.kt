package com.wellevex.nosdk.chat.bean

/**
 * One chat message as the local database keeps it. dialogueId is the other user of a dialogue, or the world room
 * when isDialogue is false. msgId is the local id (removeLocalMessage, paging of queryMessageHistory).
 */
class Message {
    var msgId = 0
    var dialogueId = ""
    var isDialogue = true
    var senderId = ""
    var content = ""
    var sendTime = 0L
    var sendState = STATE_SENT

    companion object {
        const val STATE_SENDING = 0
        const val STATE_SENT = 1
        const val STATE_FAILED = 2
    }
}
