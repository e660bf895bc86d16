package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.User

/**
 * The result of a login.
 */
interface SdkLoginCallback {
    fun onSuccess(user: User?)
    fun onFailure(code: Int, message: String?)
}
