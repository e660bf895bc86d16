package com.wellevex.imageloader.cache.impl

import android.graphics.Bitmap

import com.wellevex.imageloader.cache.ImageCache
import com.wellevex.imageloader.options.ImageCacheOptions

/**
 * Bitmaps kept in memory, least recently used first out, up to the size the options give in KB.
 */
class MemoryCache(options: ImageCacheOptions) : ImageCache {

    private val lruCache = MemoryCacheLruCache(options.maxMemoryCacheSizeKB)

    override fun get(key: String): Bitmap? = lruCache.get(key)

    override fun put(key: String, bitmap: Bitmap) {
        lruCache.put(key, bitmap)
    }

    override fun release() {
        lruCache.evictAll()
    }
}
