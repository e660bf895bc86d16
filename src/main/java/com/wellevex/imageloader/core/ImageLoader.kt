/*
 * Loads a bitmap for a URL through a memory cache keyed by the URL's MD5 digest, then falls back
 * to a file on disk and finally to a network download into that file. On a cache miss, getBitmap
 * calls getImageFilePath, decodes the file and puts the result back in the cache, so later calls
 * for the same URL are served from memory. release hands off to the cache.
 */
package com.wellevex.imageloader.core

import android.content.Context
import android.graphics.Bitmap
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.imageloader.cache.impl.ImageCacheImpl
import com.wellevex.imageloader.options.ImageCacheOptions
import com.wellevex.imageloader.util.BitmapUtils
import com.wellevex.imageloader.util.DownloadImageUtils
import com.wellevex.imageloader.util.LogUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class ImageLoader(context: Context, options: ImageCacheOptions) {

    /**
     * 默认图片缓存
     */
    private val mImageCache: ImageCacheImpl = ImageCacheImpl(context, options)

    suspend fun getBitmap(url: String): Bitmap? {
        // 获取唯一ID作为key
        val id = SecurityUtils.MD5(url)
        // 从缓存中获取
        val bitmap = mImageCache[id]
        // 判断缓存中是否存在，如果存在直接返回
        if (bitmap != null) return bitmap
        // The inner run logs and yields null, so return@run ends the outer run and getBitmap
        // returns null when no file could be obtained.
        return run {
            val imageFilePath = getImageFilePath(url) ?: run {
                LogUtil.d("Download img failed: $url")
                null
            } ?: return@run null
            val bm = try {
                BitmapUtils.readBitmapFromFilePath(imageFilePath)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: run {
                LogUtil.d("Read the bitmap from file failed: $imageFilePath")
                // Because run is inline, this return leaves getBitmap itself, so a failed decode
                // is never cached.
                return null
            }
            mImageCache.put(id, bm)
            bm
        }
    }

    suspend fun getImageFilePath(url: String): String? {
        // 获取唯一ID作为key
        val id = SecurityUtils.MD5(url)
        // 从缓存中获取
        val imageFilePath = mImageCache.getImageFilePath(id)
        // 判断文件是否存在，不存在直接下载
        return if (File(imageFilePath).exists()) {
            LogUtil.d("url[$url] => file[$imageFilePath] is exists.")
            imageFilePath
        } else {
            // The blocking download runs on the IO dispatcher into the path the cache chose, so a
            // later call finds the file and skips the network.
            val isFileDownloaded = withContext(Dispatchers.IO) {
                DownloadImageUtils.downloadImageToFile(url, imageFilePath)
            }
            if (!isFileDownloaded) return null
            imageFilePath
        }
    }

    private suspend fun loadImg(url: String): Bitmap? {
        return coroutineScope {
            getBitmap(url)
        }
    }

    fun release() {
        mImageCache.release()
    }
}
