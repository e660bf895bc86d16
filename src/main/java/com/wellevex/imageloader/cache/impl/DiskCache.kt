/*
 * Stores each bitmap as a file named by its key in a private app directory. It keeps a list of
 * known names, and get consults only that list. Construction records the files already present,
 * then starts a background cleanup that deletes files past the retention time. It then deletes the
 * least recently modified files until the total fits the size limit. get refreshes a file's
 * modified time, so recently read files survive that eviction. put writes on a coroutine, so a get
 * issued right after put returns null until the write has finished and the name is listed.
 */
package com.wellevex.imageloader.cache.impl

import android.content.Context
import android.graphics.Bitmap

import com.wellevex.imageloader.cache.ImageCache
import com.wellevex.imageloader.options.ImageCacheOptions
import com.wellevex.imageloader.util.BitmapUtils
import com.wellevex.imageloader.util.LogUtil

import java.io.File
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DiskCache(context: Context, options: ImageCacheOptions) : ImageCache {

    private val cacheParentDir: File
    private val maxFileRetentionTime: Long
    private val maxFileSize: Long
    /**
     * Names found when the cache is built or written by put; get looks up only keys listed here.
     */
    private val existFilesNameList = arrayListOf<String>()

    init {
        // getDir creates the directory if it is absent.
        cacheParentDir = context.getDir("wellevex_img_cache", Context.MODE_PRIVATE)
        maxFileRetentionTime = options.maxDiskCacheFileRetentionTime
        // Byte limit is size times the unit's byte value, e.g. 50 with valueOfByte 1024 gives
        // 51200 bytes.
        maxFileSize = options.maxDiskCacheSize * options.diskSizeUnit.valueOfByte
        LogUtil.d("MaxFileRetentionTime is $maxFileRetentionTime mills")
        LogUtil.d("MaxFileSize is $maxFileSize byte")

        //缓存存在的文件名称到集合
        cacheParentDir.listFiles()?.also {
            for (file in it) {
                existFilesNameList.add(file.name)
                LogUtil.d("img cache file = $file")
            }
        }

        //清理缓存文件
        cleanCache()
    }


    override fun get(key: String): Bitmap? {
        // Checked under the lock because put's coroutine adds names from another thread.
        if (synchronized(existFilesNameList) { existFilesNameList.contains(key) }.not()) {
            LogUtil.d("md5=$key img path not find")
            return null
        }
        val file = File(cacheParentDir, key)
        //更新这个文件的最后修改时间
        file.setLastModified(System.currentTimeMillis())
        return BitmapUtils.readBitmapFromFilePath(file.path)
    }

    override fun put(key: String, bitmap: Bitmap) {
        LogUtil.d("Call diskCache put file, key = $key")
        GlobalScope.launch {
            val file = File(cacheParentDir, key)
            BitmapUtils.writeBitmapToFile(bitmap, file)
            synchronized(existFilesNameList) {
                // Avoids a duplicate name when the same key is written again.
                if (existFilesNameList.contains(key).not()) existFilesNameList.add(key)
            }
        }

    }

    override fun getImageFilePath(key: String): String {
        // Built from the directory and key alone, whether or not the file exists yet.
        return cacheParentDir.path + "${File.separator}${key}"
    }

    private fun cleanCache() {
        GlobalScope.launch {
            //第一步: 将文件分类排列
            cacheParentDir.listFiles()?.also {
                val needDeleteFileList = arrayListOf<File>()
                val needLeftFileList = arrayListOf<File>()
                var totalFileSize = 0L
                it.forEach { file ->
                    if (System.currentTimeMillis() - file.lastModified() >= maxFileRetentionTime) {
                        LogUtil.e(
                            "CacheFile ${file.path} will remove, last modified time is ${Date(
                                file.lastModified()
                            )}"
                        )
                        needDeleteFileList.add(file)
                    } else {
                        totalFileSize += file.length()
                        needLeftFileList.add(file)
                    }
                }

                //先将超出缓存时间的文件删除，再在规则内遵循先进先删除的原则来处理

                if (maxFileSize > 0) {
                    LogUtil.d("设置了最大缓存空间限制，最大的空间为： $maxFileSize byte")
                    if (totalFileSize > maxFileSize) {
                        //超出最大存储限制
                        var needDeleteSize = totalFileSize - maxFileSize
                        // Times are read once before sorting, so the comparator sees fixed values
                        // and ranks files oldest first.
                        val fileLastModifiedMap = hashMapOf<String, Long>()
                        needLeftFileList.forEach { file ->
                            fileLastModifiedMap[file.path]  = file.lastModified()
                        }
                        needLeftFileList.sortWith { file1: File, file2: File ->
                            val time1 = fileLastModifiedMap[file1.path] ?: 0L
                            val time2 = fileLastModifiedMap[file2.path] ?: 0L
                            time1.compareTo(time2)
                        }
                        LogUtil.d("当前缓存的文件存储大小已经超出了最大存储限制，需要删除缓存文件")
                        //遍历当然文件，找出最先编辑的文件删除
                        do {
                            // E.g. total 120, limit 100, so 20 to free; oldest files of 15 and 10
                            // bytes are both taken, leaving -5, which ends the loop. It also stops
                            // when no files remain.
                            val deleteFile = needLeftFileList.removeAt(0)
                            needDeleteSize -= deleteFile.length()
                            needDeleteFileList.add(deleteFile)
                        } while (needDeleteSize > 0 && needLeftFileList.size > 0)
                    }
                }
                //删除指定文件
                if (needDeleteFileList.size > 0) {
                    LogUtil.e("需要删除的文件列表不为空， size = ${needDeleteFileList.size}")
                    needDeleteFileList.forEach { file ->
                        file.delete()
                        LogUtil.d("File: $file , lastModifiedTime ${Date(file.lastModified())}")
                    }
                } else {
                    LogUtil.d("没有需要删除的缓存文件")
                }
            }
        }
    }

    /**
     * Files stay on disk; there is nothing to free.
     */
    override fun release() {

    }


}
