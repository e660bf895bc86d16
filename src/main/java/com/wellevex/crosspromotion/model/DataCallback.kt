/*
 * Generic success-or-failure callback that the ad source callbacks hand their parsed data to.
 */
package com.wellevex.crosspromotion.model

internal interface DataCallback<T> {

    fun onSuccess(data: T)

    fun onFailure(code: Int, msg: String)
}
