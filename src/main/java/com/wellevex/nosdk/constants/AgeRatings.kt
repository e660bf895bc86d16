package com.wellevex.nosdk.constants

/**
 * 年龄分级常量
 */
class AgeRatings {
    /**
     * String codes with no built-in ordering; compare them by exact value.
     */
    companion object {
        /** G 适合所有人 */
        const val AGE_RATING_G = "G"

        /** PG 家长指导 */
        const val AGE_RATING_PG = "PG"

        /** T 青少年 */
        const val AGE_RATING_T = "T"

        /** MA 成人 */
        const val AGE_RATING_MA = "MA"
    }
}
