/*
 * Resumes a suspended download with the final file path. On success, the temp file in the cache
 * directory, named tempName plus a _temp suffix, is renamed to the target and its path is
 * returned. On failure, the continuation gets null.
 */
package com.wellevex.crosspromotion.utils

import com.wellevex.network.DownloadUtils
import java.io.File
import kotlin.Result
import kotlin.coroutines.Continuation

internal class FileDownloadCallback(
    private val fileName: String,
    private val continuation: Continuation<String?>,
    private val tempName: String,
    private val targetFile: File
) : DownloadUtils.DownloadListener {

    override fun onProgress(progress: Int, total: Int) {
        
    }

    override fun onSuccess() {
        File(DownloadCacheManager.cachePath, "${tempName}_temp").also {
            it.renameTo(targetFile)
        }
        continuation.resumeWith(Result.success(targetFile.path))
    }

    override fun onFailed(code: Int, msg: String) {
        CrossPromotionLog.printer.log("Download file[$fileName] failed: $msg")
        continuation.resumeWith(Result.success(null))
    }
}
