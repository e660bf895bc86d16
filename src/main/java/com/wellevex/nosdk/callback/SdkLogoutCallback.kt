package com.wellevex.nosdk.callback

/**
 * Told when the user has logged out.
 */
interface SdkLogoutCallback {
    fun onLogout()
}
