/*
 * Uploads the Logan log files whose names contain any of the requested day strings and reports
 * progress, success or failure to an OnUploadLogListener. It first sizes the job from Logan's file
 * info, then passes the days to Logan.s with a LogFileSender. That sender's callback adjusts the
 * size for .copy files, adds up progress, deletes uploaded files and reports success once every
 * counted file has succeeded. The counters are locals captured by that callback, so each call
 * keeps its own state.
 */
package com.wellevex.nosdk.logan

import com.dianping.logan.Logan
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.callback.OnUploadLogListener
import java.io.File

class LogUploader {

    fun uploadLogFiles(uploadDays: Array<out String?>, onUploadLogListener: OnUploadLogListener) {
        var uploadedCount = 0
        var totalCount = 0
        var currentSize = 0L
        var totalSize = 0L
        val allFilesInfo = Logan.getAllFilesInfo()
        allFilesInfo?.let {
            for ((key, value) in it) {
                for (uploadDay in uploadDays) {
                    // The break keeps a file counted once even when its name matches several
                    // requested days.
                    if (uploadDay != null && key.contains(uploadDay)) {
                        totalSize += value
                        totalCount++
                        break
                    }
                }
            }
        }
        // No matching bytes means nothing to send, so the listener fails with -1 before Logan is
        // asked to upload.
        if (totalSize == 0L) {
            onUploadLogListener.onUploadFailed(-1, "Log is empty.")
            return
        }
        LogUtils.d("Upload Logan log file, total file size = $totalSize")

        Logan.s(uploadDays, LogFileSender(object : LogFileSender.SenderCallback {
            override fun onFileQueued(file: File) {
                val fileName = file.name
                if (fileName.contains(".copy")) {
                    // A .copy file replaces its source's recorded size with its own length. For
                    // example, a source recorded at 1000 bytes with a 1200-byte copy makes the
                    // total 200 larger.
                    totalSize -= allFilesInfo?.get(fileName.replace(".copy", "")) ?: 0L
                    totalSize += file.length()
                    LogUtils.d("Change total size  = $totalSize")
                }
            }

            override fun onProgress(uploaded: Long, total: Long) {
                currentSize += uploaded
                onUploadLogListener.onUpdateProgress(currentSize, totalSize)
            }

            override fun onSuccess(file: File) {
                val fileName = file.name
                if (fileName.contains(".copy")) {
                    LogUtils.d("Delete .copy file and source file.")
                    val sourceFile = File(file.absolutePath.replace(".copy", ""))
                    if (sourceFile.exists() && sourceFile.length() == file.length()) {
                        LogUtils.d("Source file[${sourceFile.name}] length is equals file[${file.name}]'s length. Delete source file.")
                        sourceFile.delete()
                    }
                }
                LogUtils.d("Upload log file success: ${file.absolutePath}")
                file.delete()
                uploadedCount++
                if (uploadedCount == totalCount) {
                    onUploadLogListener.onUploadSuccess()
                }
                LogUtils.d("currentSize = $currentSize, totalSize = $totalSize")
            }

            override fun onFailure2(file: File?, code: Int, message: String) {

                file?.let {
                    if (it.name.contains(".copy")) {
                        LogUtils.d("Upload file fail, delete file: ${it.absolutePath}")
                        it.delete()
                    }
                }
                // Every failure reaches the listener as -2 with the sender's message, including
                // the sender's empty-batch case.
                onUploadLogListener.onUploadFailed(-2, message)
            }
        }))
    }

}
