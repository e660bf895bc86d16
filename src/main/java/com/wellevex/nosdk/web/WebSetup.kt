package com.wellevex.nosdk.web

import android.app.Activity
import android.view.WindowManager
import android.webkit.CookieManager

/**
 * The window and WebView settings a web page activity needs before its WebView is made: hardware
 * acceleration (video and canvas pages) and cookies.
 */
object WebSetup {
    @JvmStatic
    fun setup(activity: Activity) {
        activity.window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        CookieManager.getInstance().setAcceptCookie(true)
    }
}
