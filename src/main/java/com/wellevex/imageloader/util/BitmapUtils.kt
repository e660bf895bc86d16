/*
 * Decodes bitmaps from file paths with BitmapFactory and writes bitmaps to files as PNG, returning
 * whether the write finished without an exception.
 */
package com.wellevex.imageloader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

class BitmapUtils {

    companion object {

        fun readBitmapFromFilePath(filePath: String): Bitmap? {
            return BitmapFactory.decodeFile(filePath)
        }

        fun writeBitmapToFile(bitmap: Bitmap, outFile: File): Boolean {
            // The stream is opened outside the try, so a FileNotFoundException reaches the caller
            // instead of producing false.
            val outputStream = FileOutputStream(outFile)

            var result = false
            try {

                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                outputStream.flush()
                result = true
            } catch (exception: Exception) {

                exception.printStackTrace()
            } finally {

                outputStream.close()
            }

            return result
        }
    }
}
