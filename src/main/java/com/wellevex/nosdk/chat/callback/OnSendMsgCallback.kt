/*
 * Result of sendMsg: both branches carry the message and its local id.
 */
package com.wellevex.nosdk.chat.callback

import com.wellevex.nosdk.chat.bean.SendMsgResult

interface OnSendMsgCallback {
    fun onSuccess(sendMsgResult: SendMsgResult)

    fun onFailed(sendMsgResult: SendMsgResult, code: Int, msg: String)
}
