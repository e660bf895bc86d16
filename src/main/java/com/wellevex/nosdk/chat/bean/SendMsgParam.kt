package com.wellevex.nosdk.chat.bean

/**
 * A message to send: to the user dialogueId, or to the world room dialogueId when isDialogue is false.
 */
class SendMsgParam(var dialogueId: String = "", var isDialogue: Boolean = true, var content: String = "")
