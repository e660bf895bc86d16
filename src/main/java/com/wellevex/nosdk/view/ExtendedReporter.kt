/*
 * Extends Reporter with state notifications, optionally carrying code and message.
 */
package com.wellevex.nosdk.view

/**
 * 在Reporter基础上增加状态通知方法的接口
 */
interface ExtendedReporter: Reporter {
    fun notifyState(state: Int)
    fun notifyStateDetail(state: Int, code: Int, errorMessage: String?)
}
