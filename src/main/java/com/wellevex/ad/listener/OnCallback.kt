/*
 * Generic result callback: nullable data on success, or a code and message on failure.
 */
package com.wellevex.ad.listener

interface OnCallback<T> {
    fun onSuccess(data: T?)
    fun onFailed(code: Int, msg: String)
}
