/*
 * Puts a window into sticky immersive full-screen mode, hiding the status and navigation bars
 * while the layout flags let content draw beneath them. A null window is ignored, and versions
 * below KitKat are left unchanged.
 */
package com.wellevex.common.utils

import android.os.Build
import android.view.View
import android.view.Window

class WindowUtils {
    companion object{
        /**
         * 隐藏系统ui
         */
        @JvmStatic
        fun hideSystemUI(window: Window?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window?.decorView?.systemUiVisibility = ((View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                        )
            }
        }
    }

}
