/*
 * Result of one chat client call: onSuccess with the value, or onFailed with a code and message.
 */
package com.wellevex.nosdk.chat.callback

interface OnEventCallback<T> {
    fun onSuccess(result: T)

    fun onFailed(code: Int, msg: String)
}
