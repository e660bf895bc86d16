package com.wellevex.platform

import com.wellevex.platform.bean.WellevexUser

/**
 * Hands the result of the login screen (WellevexLoginActivity) to the callback that
 * LoginDelegateActivity sets while it waits for that screen.
 */
class LoginManager2 private constructor() {

    private var callback: LoginCallback? = null

    fun setCallback(callback: LoginCallback?) {
        this.callback = callback
    }

    fun onSuccess(user: WellevexUser?) {
        callback?.onSuccess(user)
    }

    fun onFailure(errorMessage: String?) {
        callback?.onFailure(errorMessage)
    }

    companion object {
        @JvmStatic
        val instance = LoginManager2()
    }
}
