/*
 * Wraps an optional OnSendMsgCallback so send outcomes are posted through
 * ThreadHelper.postGameMainThread before reaching it, each posted lambda calling a private
 * dispatch method. A null callback makes both paths no-ops.
 */
package com.wellevex.nosdk.callback.chat

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.chat.bean.SendMsgResult
import com.wellevex.nosdk.chat.callback.OnSendMsgCallback

class MainThreadSendMsgCallback(private val callback: OnSendMsgCallback?) : OnSendMsgCallback {
    /**
     * Failure still carries the SendMsgResult, forwarded with code and message unchanged.
     */
    override fun onFailed(sendMsgResult: SendMsgResult, code: Int, msg: String) {
        ThreadHelper.postGameMainThread { dispatchFailed(sendMsgResult, code, msg) }
    }

    override fun onSuccess(sendMsgResult: SendMsgResult) {
        ThreadHelper.postGameMainThread { dispatchSuccess(sendMsgResult) }
    }

    private fun dispatchSuccess(sendMsgResult: SendMsgResult) {
        callback?.onSuccess(sendMsgResult)
    }

    private fun dispatchFailed(sendMsgResult: SendMsgResult, code: Int, msg: String) {
        callback?.onFailed(sendMsgResult, code, msg)
    }
}
