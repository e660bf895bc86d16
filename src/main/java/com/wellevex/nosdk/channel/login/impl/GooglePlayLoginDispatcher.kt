/*
 * Chooses and wraps the concrete Google login channel and forwards the LoginChannel calls to it.
 * The delegate is chosen once in init: the legacy GoogleLoginChannel below Lollipop,
 * CredentialManagerLogin otherwise, or none when Google login is disabled or no fragment is given.
 * With no delegate, forwarded calls do nothing, except login while disabled, which reports an
 * internal error.
 */
package com.wellevex.nosdk.channel.login.impl

import android.app.Fragment
import android.content.Intent
import android.os.Build
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.config.GameConfig

class GooglePlayLoginDispatcher(fragment: Fragment?) : LoginChannel {
    private var delegate: LoginChannel? = null

    init {
        if (!GameConfig.isEnableGoogleLogin) {
            LogUtils.d("Disable google login")
        } else {
            if (fragment == null) {
                LogUtils.d("GooglePlayLoginImpl constructor, fragment is null.")
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Pre-Lollipop devices use the legacy Google login
                    delegate = GoogleLoginChannel(fragment)
                } else {
                    // API 21 and above use CredentialManagerLogin, which reports its result
                    // through coroutines rather than onActivityResult.
                    delegate = CredentialManagerLogin(fragment)
                }
            }
        }
    }

    override fun setLoginResultCallback(callback: LoginChannel.LoginResultCallback?) {
        if (!GameConfig.isEnableGoogleLogin) {
            LogUtils.d("Disable google login, ignore call login")
            // Login while disabled fails immediately with INTERNAL_ERROR rather than being
            // silently dropped.
            callback?.onLoginFailure(
                ChannelType.LOGIN_GOOGLE_PLAY,
                SDK_CALLBACK_CODES.INTERNAL_ERROR, "Disable the google login."
            )
        } else {
            // With a null fragment the delegate is absent, so the callback is never invoked.
            delegate?.setLoginResultCallback(callback)
        }
    }

    override fun setLogoutCallback(callback: LoginChannel.LogoutCallback?) {
        delegate?.setLogoutCallback(callback)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 2001 on pre-Lollipop devices is forwarded, where the delegate can only
        // be GoogleLoginChannel or null.
        if (2001 == requestCode) {
            LogUtils.d("Google login onActivityResult")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                LogUtils.d("SDK API < 21, use old Google login");
                (delegate as GoogleLoginChannel?)?.onActivityResult(
                    requestCode,
                    resultCode,
                    data
                )
            }
        }
    }


    override fun isSessionExpired(): Boolean {
        // False when there is no delegate.
        return delegate?.isSessionExpired() ?: false
    }


    override fun setUserInfoCallback(callback: LoginChannel.UserInfoCallback) {
        delegate?.setUserInfoCallback(callback)
    }

}
