/*
 * Reports upload success, failure with a code, and progress as total and uploaded amounts; the
 * companion holds negative code constants.
 */
package com.wellevex.nosdk.callback

interface OnUploadLogListener {
    fun onUploadSuccess()
    fun onUploadFailed(code: Int, msg: String?)
    // total, upload
    fun onUpdateProgress(total: Long, upload: Long)

    companion object {
        const val LOG_FILE_EMPTY = -1
        const val NETWORK_ERROR = -2
        const val INVALID_RECENT_DAYS = -3
        const val NOT_INIT = -4
        const val UPLOADING = -5
    }
}
