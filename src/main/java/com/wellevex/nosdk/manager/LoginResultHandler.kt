/*
 * Function object called with a login result code and message that picks the next step. Without
 * auth it always falls back to guest login, and in guest auto-login mode it also goes to guest
 * login. Otherwise it shows an error if the activity is finishing, a retry dialog on a network
 * error, or the login dialog for any other code. The message argument is never used.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.LoginMode
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.callback.SdkLoginCallback
import com.wellevex.nosdk.channel.ChannelType

class LoginResultHandler(
    private val withAuth: Boolean,
    private val manager: LoginManager2,
    private val callback: SdkLoginCallback
) : (Int, String) -> Unit {

    override fun invoke(code: Int, message: String) {
        handleLoginResult(code, message)
    }

    private fun handleLoginResult(code: Int, message: String) {
        if (!withAuth) {
            LogUtils.d("用户未成年，只能用游客登录")
            manager.startChannelLogin(ChannelType.LOGIN_GUEST)
        } else {
            if (manager.loginMode == LoginMode.GUEST_AUTO_LOGIN_MODE) {
                // The flag is cleared here before the guest login starts; the no-auth branch does
                // not clear it.
                manager.loginInProgress = false
                manager.startChannelLogin(ChannelType.LOGIN_GUEST)
            } else {
                // The check runs before any dialog is built, because showing a dialog on a
                // finishing activity would fail.
                if (manager.activity.isFinishing) {
                    manager.showLoginError(
                        SDK_CALLBACK_CODES.PARAM_ERROR,
                        "Activity is null or finishing!"
                    )
                    return
                }
                if (code == SDK_CALLBACK_CODES.NETWORK_ERROR) {
                    // Passes two actions: one reopens the login dialog, the other reruns login
                    // with the same callback.
                    manager.showRetryDialog(
                        manager.activity,
                        { manager.showLoginDialog() },
                        { manager.login(callback) }
                    )
                }
                else {
                    manager.showLoginDialog()
                }
            }
        }
    }
}
