package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.AIHelpMessage

/**
 * Register this to receive AIHelp push messages as AIHelpMessage objects.
 */
interface OnReceiveAIHelpPushListener {

    /**
     * This function is trigger when receive the AI help reply push message.
     * @param message [AIHelpMessage]
     */
    fun onReceiveMessage(message: AIHelpMessage)
}
