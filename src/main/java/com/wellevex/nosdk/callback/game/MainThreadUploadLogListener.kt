/*
 * Wraps an OnUploadLogListener so that progress, failure and success events of a log upload are
 * each posted separately through ThreadHelper.postGameMainThread before reaching the wrapped
 * listener. A progress update therefore costs one post per call. When the listener is null, the
 * posted block does nothing.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnUploadLogListener

/**
 * @Description
 *  上传Log文件监听器 。在主线程回调。
 */
class MainThreadUploadLogListener(
    private val listener: OnUploadLogListener?
) : OnUploadLogListener {
    override fun onUpdateProgress(current: Long, total: Long) {
        ThreadHelper.postGameMainThread { listener?.onUpdateProgress(current, total) }
    }

    override fun onUploadFailed(code: Int, message: String?) {
        ThreadHelper.postGameMainThread { listener?.onUploadFailed(code, message) }
    }

    override fun onUploadSuccess() {
        ThreadHelper.postGameMainThread { listener?.onUploadSuccess() }
    }

}
