/*
 * Centre-crops a bitmap to a target aspect ratio, and encodes a Drawable as PNG bytes.
 */
package com.wellevex.common.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import java.io.ByteArrayOutputStream
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

class BitmapUtils {
    companion object {

        @JvmStatic // 按目标宽高比居中裁剪 返回裁剪后的bitmap
        fun cutBitmap(bitmap: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            val bmpWidth = bitmap.width
            val bmpHeight = bitmap.height
            val tag = bmpWidth.toFloat() / (bmpHeight * 1f) //原始比例
            val tag1 = outWidth / (outHeight * 1f) // 目标比例
            // This is an exact float comparison; on a match the same Bitmap instance comes back.
            return if (tag == tag1) { //如果原始和目标比例相等 则不裁剪 直接返回
                bitmap
            } else if (tag > tag1) { // 原始比例 > 目标比例  截取部分宽
                // Keeps the full height and narrows the width to fit. For example, 1920×1080
                // cropped for 1:1 gives width 1080, starting at x = (1920−1080)/2 = 420.
                val newBmpWidth = (bmpHeight * tag1).roundToInt()
                Bitmap.createBitmap(
                    bitmap,
                    (bmpWidth - newBmpWidth) / 2,
                    0,
                    newBmpWidth,
                    bmpHeight
                )
            } else {                        // 原始比例 < 目标比例  截取部分高
                // Keeps the full width; for example, 1000×2000 cropped for 1:1 gives height 1000
                // starting at y = 500. An outHeight of 0 makes the target ratio infinite and lands
                // here with height 0, which createBitmap rejects.
                val newBmpHeight = (bmpWidth / tag1).roundToInt()
                Bitmap.createBitmap(
                    bitmap,
                    0,
                    (bmpHeight - newBmpHeight) / 2,
                    bmpWidth,
                    newBmpHeight
                )
            }
        }


        @JvmStatic
        fun drawable2Bytes(drawable: Drawable?): ByteArray? {
            if (drawable == null) {
                return null
            }
            val bitmap = drawable.toBitmap()
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 does not affect the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            return baos.toByteArray()
        }

    }
}
