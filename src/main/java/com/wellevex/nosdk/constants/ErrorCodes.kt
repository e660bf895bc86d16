/*
 * Formats an error code and message as one log text; a null message prints as empty.
 */
package com.wellevex.nosdk.constants

import kotlin.jvm.JvmStatic

/**
 * 错误码的日志文本
 */
class ErrorCodes {
    companion object {
        @JvmStatic
        fun formatError(code: Int, msg: String?): String = "code = $code, msg = ${msg ?: ""}"
    }
}
