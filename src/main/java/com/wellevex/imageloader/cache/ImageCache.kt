/*
 * Bitmap cache keyed by string; file paths default to an empty string.
 */
package com.wellevex.imageloader.cache

import android.graphics.Bitmap

/**
 * Cache
*/
interface ImageCache {
    operator fun get(key: String): Bitmap?

    fun put(key: String, bitmap: Bitmap)

    fun getImageFilePath(key: String): String = ""

    fun release()
}
