/*
 * Accepts only the integer types 1 and 2 and rejects every other value.
 */
package com.wellevex.nosdk.bean

class ChannelTypeChecks {
    companion object {
        @JvmStatic
        fun isSupportedType(type: Int): Boolean = type == 1 || type == 2
    }
}
