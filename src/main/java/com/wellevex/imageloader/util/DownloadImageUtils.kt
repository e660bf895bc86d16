/*
 * Fetches an image over HttpURLConnection and either decodes the response straight into a Bitmap
 * or writes its bytes to a file path. Both methods disconnect in a finally block. They print
 * malformed-URL and I/O errors and report them as a null bitmap or a false result.
 */
package com.wellevex.imageloader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class DownloadImageUtils {
    companion object {
        fun downloadImage(url: String): Bitmap? {
            LogUtil.d("getImageBitmapFromNet#url = $url")
            var bitmap: Bitmap? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.doInput = true
                    connection.connect()
                    // BitmapFactory.decodeStream yields null for data it cannot decode, so the
                    // caller sees that case the same way as a network failure.
                    connection.inputStream.use { input ->
                        bitmap = BitmapFactory.decodeStream(input)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return bitmap
        }

        fun downloadImageToFile(url: String, filePath: String): Boolean {
            LogUtil.d("downloadImageToFile: url = $url, filePath = $filePath")
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.doInput = true
                    connection.connect()
                    // The whole response body is buffered in memory, then writeBytes creates or
                    // overwrites the file at filePath.
                    connection.inputStream.use { inputStream ->
                        File(filePath).writeBytes(inputStream.readBytes())
                    }
                    // Returning inside try still runs the finally, so the connection is also
                    // closed on success.
                    return true
                } finally {
                    connection.disconnect()
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return false
        }
    }
}
