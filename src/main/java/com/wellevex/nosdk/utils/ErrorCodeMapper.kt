/*
 * Translates four specific numeric error codes into other codes and returns every other code
 * unchanged.
 */
package com.wellevex.nosdk.utils

import kotlin.jvm.JvmStatic

class ErrorCodeMapper {

    companion object {
        @JvmStatic
        fun mapErrorCode(code: Int): Int {
            // For example, 310016 returns 10033, and 500 returns 500.
            return when (code) {
                310013 -> 10031

                310016 -> 10033

                310017 -> 10034

                310018 -> 10035

                else -> code
            }
        }
    }

}
