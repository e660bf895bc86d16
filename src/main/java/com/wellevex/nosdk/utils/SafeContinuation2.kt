/*
 * Wraps a coroutine Continuation so that only the first resume reaches it; later calls are logged
 * and dropped. Exceptions thrown by the resumed delegate are printed, not passed to the caller.
 */
package com.wellevex.nosdk.utils

import com.wellevex.common.utils.LogUtils
import kotlin.coroutines.Continuation

/**
 * @desc    防呆的协程 continuation
 */
class SafeContinuation2<T>(private val delegate: Continuation<T>) {
    private var resumed = false
    fun resume(value: T) {
        if (resumed) {
            LogUtils.d("SafeContinuation had resume, pass resume.")
            return
        }
        // The flag is set before resuming, so even if resumeWith throws, a later call will not try
        // again.
        resumed = true
        try {
            delegate.resumeWith(Result.success(value))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
