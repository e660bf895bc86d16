/*
 * Two-level cache that checks memory before disk. get promotes a disk hit into memory. put stores
 * only in memory, so this class never writes to disk. File paths come from the disk cache, and
 * release frees both levels.
 */
package com.wellevex.imageloader.cache.impl

import android.content.Context
import android.graphics.Bitmap

import com.wellevex.imageloader.cache.ImageCache
import com.wellevex.imageloader.options.ImageCacheOptions
import com.wellevex.imageloader.util.LogUtil

class ImageCacheImpl(context: Context, options: ImageCacheOptions) : ImageCache {
    private val memoryCache = MemoryCache(options)
    private val diskCache = DiskCache(context, options)


    override fun get(key: String): Bitmap? {
        val bitmapInMemory = memoryCache.get(key)
        if (bitmapInMemory != null) {
            LogUtil.d("Bitmap cache in memory.")
            return bitmapInMemory
        } else {
            val bitmapInDisk = diskCache.get(key)
            if (bitmapInDisk != null) {
                LogUtil.d("Bitmap find in disk. key = $key")
                // Promotion lets the next get for this key skip reading the file.
                memoryCache.put(key, bitmapInDisk)
            }
            return bitmapInDisk
        }
    }

    override fun put(key: String, bitmap: Bitmap) {
        memoryCache.put(key, bitmap)
    }

    override fun getImageFilePath(key: String): String {
        return diskCache.getImageFilePath(key)
    }

    override fun release() {
        memoryCache.release()
        diskCache.release()
    }


}
