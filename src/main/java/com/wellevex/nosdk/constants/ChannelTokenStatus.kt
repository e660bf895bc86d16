/*
 * Defines integer codes for whether a channel token has expired and turns each code into a fixed
 * descriptive text for display.
 */
package com.wellevex.nosdk.constants

import kotlin.jvm.JvmStatic

/**
 * token是否过期
 */
class ChannelTokenStatus {
    companion object {
        /** 未知 */
        const val STATUS_UNKNOWN = -1
        /** 未过期 */
        const val STATUS_NOT_EXPIRED = 0
        /** 已经过期 */
        const val STATUS_EXPIRED = 1


        /**
         * 获取status定义文本
         * @param status ChannelTokenStatus.STATUS_*
         * @return 状态说明文本
         */
        @JvmStatic
        fun getChannelTokenStatusText(status: Int): String {
            // Any code outside -1, 0 and 1 falls to the else branch, so status 5 returns the same
            // text as STATUS_UNKNOWN.
            return when (status) {
                STATUS_UNKNOWN -> "STATUS_UNKNOWN, 未知状态"
                STATUS_NOT_EXPIRED -> "STATUS_NOT_EXPIRED, token没过期"
                STATUS_EXPIRED -> "STATUS_EXPIRED, token过期"
                else -> "STATUS_UNKNOWN, 未知状态"
            }
        }
    }
}
