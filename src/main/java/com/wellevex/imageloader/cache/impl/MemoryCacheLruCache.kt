/*
 * Memory LRU cache of bitmaps keyed by string, where each entry weighs its byte count divided by
 * SizeUnit.KB.valueOfByte, so maxSize uses those units.
 */
package com.wellevex.imageloader.cache.impl

import android.graphics.Bitmap
import android.os.Build
import android.util.LruCache
import com.wellevex.imageloader.options.SizeUnit

class MemoryCacheLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    override fun sizeOf(key: String, bitmap: Bitmap?): Int {
        return when {
            bitmap == null -> {
                super.sizeOf(key, bitmap)
            }
            // From KitKat on, allocationByteCount counts a reused buffer's full allocation, which
            // can exceed byteCount.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
                bitmap.allocationByteCount / SizeUnit.KB.valueOfByte
            }
            else -> {
                bitmap.byteCount / SizeUnit.KB.valueOfByte
            }
        }
    }
}
