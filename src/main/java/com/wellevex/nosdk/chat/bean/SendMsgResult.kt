package com.wellevex.nosdk.chat.bean

/**
 * The message a send was about, with its local id (0 when it was never stored).
 */
class SendMsgResult(val msgId: Int, val message: Message)
