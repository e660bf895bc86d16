/*
 * Prepares a private app directory for downloads and stores its path in cachePath, which
 * FileDownloadCallback uses to locate temp files. If the directory already exists, files
 * unmodified for more than 30 days are deleted at init.
 */
package com.wellevex.crosspromotion.utils

import android.content.Context
import java.io.File
import java.io.FileFilter
import java.util.Date
import java.util.concurrent.TimeUnit

internal object DownloadCacheManager {

    var cachePath: String = ""

    @JvmStatic
    fun initDownloadDir(context: Context?) {
        CrossPromotionLog.printer.log("init download")
        // With a null context, cachePath keeps its previous value.
        if (context == null) return
        context.getDir("OcpSourceDownload", Context.MODE_PRIVATE).also {
            cachePath = it.path
            if (!it.exists()) {
                it.mkdirs()
            } else {
                val validPeriod = TimeUnit.DAYS.toMillis(30)
                val currentTime = System.currentTimeMillis()
                it.listFiles(FileFilter { file ->
                    file.isExpired(currentTime, validPeriod)
                })?.forEach { expired ->
                    CrossPromotionLog.printer.log("Remove expired file[$expired], lastModifyDate[${Date(expired.lastModified())}]")
                    expired.delete()
                }
            }
        }
    }

    /**
     * Uses a strict comparison, so a file exactly 30 days old is kept.
     */
    private fun File.isExpired(currentTime: Long, validPeriod: Long) = (currentTime - lastModified()) > validPeriod
}
