/*
 * Downloads a URL into a file on a shared thread pool and reports progress, success or failure
 * through an optional listener. downloadFile wraps that listener in DelegateListenerImpl, which
 * runs each callback on the worker thread or posts it through ThreadHelper.postUIThread. The
 * worker connects and rejects a non-positive content length with code -1. A null input stream
 * gives code -2. The worker then creates the directory if needed, copies the body in 1 KB reads
 * with cumulative progress, closes both streams and reports success. Any exception gives code -3.
 */
package com.wellevex.network

import com.wellevex.common.utils.OMNICommonThreadFactory
import com.wellevex.common.utils.ThreadHelper
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DownloadUtils {

    interface DownloadListener {
        fun onProgress(current: Int, total: Int)
        fun onSuccess()
        fun onFailed(code: Int, msg: String)
    }

    companion object {

        /**
         * One pool serves every download, sized at processor count plus one. Extra downloads wait
         * in the queue until a thread is free.
         */
        private val executors: ExecutorService =
            Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors() + 1,
                OMNICommonThreadFactory("Download"))

        @JvmStatic
        fun downloadFile(downloadUrl: String, dirPath: String, fileName: String, listener: DownloadListener?, listenerInUIThread: Boolean) {
            LogUtils.d("Download file[$downloadUrl], dirPath[$dirPath], fileName[$fileName]")

            // With a null listener the delegate is also null, so every callback below is skipped.
            val delegateListener: DownloadListener? = listener?.run {
                DelegateListenerImpl(this, listenerInUIThread)
            }

            executors.execute {
                var inputStream: InputStream? = null
                var outputStream: FileOutputStream? = null

                try {
                    val connection = URL(downloadUrl).openConnection();
                    connection.connect()
                    val size = connection.contentLength
                    // URLConnection returns -1 when the length is unknown, so such responses fail
                    // here before any file is created.
                    if (size <= 0) {
                        delegateListener?.onFailed(-1, "Download file size is $size")
                        // This returns from the task lambda only, not from downloadFile, which has
                        // already returned.
                        return@execute
                    }

                    inputStream = connection.getInputStream()
                    if (inputStream == null) {
                        delegateListener?.onFailed(-2, "Download error, get input stream failed.")
                        return@execute
                    }

                    val downloadDir = File(dirPath)
                    if (downloadDir.exists().not()) {
                        downloadDir.mkdirs()
                    }

                    val download = File(downloadDir, fileName)
                    // An existing file with this name is truncated.
                    outputStream = FileOutputStream(download)
                    var currentSize = 0

                    // 开始下载
                    val buffer = ByteArray(1024)
                    var len = inputStream.read(buffer)
                    while (len != -1) {
                        //写入到文件
                        outputStream.write(buffer, 0, len)
                        currentSize += len
                        // Progress fires once per read, so in UI mode a 1 MB body posts at least
                        // 1024 updates.
                        delegateListener?.onProgress(currentSize, size)
                        len = inputStream.read(buffer)
                    }
                    inputStream.close()
                    outputStream.close()
                    LogUtils.d("File: $fileName download success.")
                    delegateListener?.onSuccess()
                } catch (e: Exception) {
                    // Whichever streams were already opened are closed before the failure is
                    // reported.
                    e.printStackTrace()
                    inputStream?.run {
                        this.close()
                    }
                    outputStream?.run {
                        this.close()
                    }
                    delegateListener?.onFailed(-3, e.message ?: "Download failed.")
                }
            }
        }

        /**
         * The callback arguments are captured as values, so a posted call sees the numbers that
         * existed when it was posted.
         */
        private class DelegateListenerImpl(private val listener: DownloadListener, private val listenerInUIThread: Boolean) : DownloadListener {
            override fun onProgress(current: Int, total: Int) {
                if (listenerInUIThread) {
                    ThreadHelper.postUIThread {
                        listener.onProgress(current, total)
                    }
                } else {
                    listener.onProgress(current, total)
                }
            }

            override fun onSuccess() {
                if (listenerInUIThread) {
                    ThreadHelper.postUIThread{
                        listener.onSuccess()
                    }
                } else {
                    listener.onSuccess()
                }
            }

            override fun onFailed(code: Int, msg: String) {
                if (listenerInUIThread) {
                    ThreadHelper.postUIThread {
                        listener.onFailed(code, msg)
                    }
                } else {
                    listener.onFailed(code, msg)
                }
            }
        }
    }
}
