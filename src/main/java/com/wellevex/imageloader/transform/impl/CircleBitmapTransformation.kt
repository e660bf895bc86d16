/*
 * Crops a bitmap to its centred square and draws that square as an anti-aliased circle on a new
 * ARGB_8888 bitmap, returning null for null input.
 */
package com.wellevex.imageloader.transform.impl

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.wellevex.imageloader.transform.BitmapTransformation

class CircleBitmapTransformation : BitmapTransformation {
    override fun transform(toTransform: Bitmap?, outWidth: Int, outHeight: Int): Bitmap? {
        var bitmap =
            toTransform ?: return null
        // For example, a 300x200 bitmap gives a diameter of 200 and a crop starting at x 50, y 0.
        val diameter = bitmap.width.coerceAtMost(bitmap.height)
        bitmap = Bitmap.createBitmap(
            bitmap,
            (bitmap.width - diameter) / 2,
            (bitmap.height - diameter) / 2,
            diameter,
            diameter
        )

        val roundedBitmap = Bitmap.createBitmap(
            diameter,
            diameter, Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(roundedBitmap)
        val paint = Paint()
        val shader = BitmapShader(
            bitmap,
            Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP
        )
        paint.shader = shader
        paint.isAntiAlias = true
        val radius = diameter / 2f
        // The shader fills the circle from the square crop, and pixels of the new bitmap outside
        // the circle stay transparent.
        canvas.drawCircle(radius, radius, radius, paint)
        return roundedBitmap
    }
}
