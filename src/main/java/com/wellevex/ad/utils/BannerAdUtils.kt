package com.wellevex.ad.utils

import android.content.res.Resources
import android.view.Gravity

/**
 * Banner placement helpers. Position codes: 0 top center, 1 bottom center, 2 top left, 3 top right,
 * 4 bottom left, 5 bottom right, 6 center; -1 (x/y offsets, given as margins) top left.
 */
object BannerAdUtils {

    @JvmStatic
    fun convertDpToPixel(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    @JvmStatic
    fun getLayoutGravityForPositionCode(positionCode: Int): Int {
        val horizontal = when (positionCode) {
            -1, 2, 4 -> Gravity.LEFT
            3, 5 -> Gravity.RIGHT
            else -> Gravity.CENTER_HORIZONTAL
        }
        val vertical = when (positionCode) {
            -1, 0, 2, 3 -> Gravity.TOP
            6 -> Gravity.CENTER_VERTICAL
            else -> Gravity.BOTTOM
        }
        return horizontal or vertical
    }
}
