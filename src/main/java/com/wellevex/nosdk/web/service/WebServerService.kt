package com.wellevex.nosdk.web.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * The service the game binds while a page opened in WebContainerActivity is up: while it is bound,
 * the page's bridge calls and its close go to [webCallback].
 */
class WebServerService : Service() {

    interface WebCallback {
        fun onIntercept(url: String, params: MutableMap<String, String>?)
        fun onWebClose()
    }

    companion object {
        @JvmStatic
        var isBound = false

        @JvmStatic
        var webCallback: WebCallback? = null
    }

    override fun onBind(intent: Intent?): IBinder {
        isBound = true
        return Binder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        isBound = false
        webCallback = null
        return false
    }
}
