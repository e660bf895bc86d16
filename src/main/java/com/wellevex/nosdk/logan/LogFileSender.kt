/*
 * Uploads a batch of log files handed over by Logan, one upload request per file, and relays
 * per-file progress and results to a SenderCallback held for the sender's whole life. sendLog
 * resets the batch counters and starts every upload. The upload callbacks then count successes and
 * call finish once all files have succeeded, or as soon as any one fails.
 */
package com.wellevex.nosdk.logan

import com.dianping.logan.SendLogRunnable
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject
import java.io.File

/**
 * 整个生命周期内持有SenderCallback
 */
class LogFileSender(val callback: SenderCallback) : SendLogRunnable() {

    /**
     * Batch size and success count, reset by each sendLog call; finish runs once they become
     * equal.
     */
    private var totalCount = 0
    private var sentCount = 0

    override fun sendLog(files: Array<out File>?) {
        if (files.isNullOrEmpty()) {
            callback.onFailure2(null, -1, "file is null.")
            return
        }
        totalCount = files.size
        sentCount = 0
        for (file in files) {
            callback.onFileQueued(file)
            sendFile(file)
        }
    }

    private fun sendFile(file: File) {
        SdkApiRequests.uploadLog(file, object : SdkApiRequests.UploadCallback {
            override fun onSuccess2(res: JSONObject) {
                sentCount++
                if (totalCount == sentCount) {
                    finish()
                }
                callback.onSuccess(file)
            }

            override fun onFailure(code: Int, msg: String?) {
                callback.onFailure2(file, code, msg ?: "")
                finish()
            }

            override fun onProgress(current: Long, total: Long, uploaded: Long) {
                callback.onProgress(current, uploaded)
            }
        })
    }

    interface SenderCallback {
        fun onFileQueued(file: File)
        fun onProgress(uploaded: Long, total: Long)
        fun onSuccess(file: File)
        fun onFailure2(file: File?, code: Int, message: String)
    }

}
