package com.wellevex.nosdk.chat.bean

/**
 * One dialogue of the contact list: the other user, the last message and how many received messages are unread.
 */
class ContactItem {
    var dialogueId = ""
    var lastMessage = ""
    var lastTime = 0L
    var unreadCount = 0
}
