/*
 * Reports the outcome of initialization: parsed result data, or an error code and message.
 */
package com.wellevex.crosspromotion.listener

import com.wellevex.crosspromotion.bean.InitResultData

interface InitListener {
    fun onSuccess(data: InitResultData)
    fun onFailure(code: Int, msg: String)
}
