/*
 * Forwards each AI help push message to the wrapped listener from a block given to
 * ThreadHelper.postGameMainThread; a null delegate makes that block do nothing.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.AIHelpMessage
import com.wellevex.nosdk.callback.OnReceiveAIHelpPushListener

internal class MainThreadAIHelpPushListener(
    private val delegate: OnReceiveAIHelpPushListener?,
) : OnReceiveAIHelpPushListener {

    override fun onReceiveMessage(message: AIHelpMessage) {
        ThreadHelper.postGameMainThread { delegate?.onReceiveMessage(message) }
    }
}
