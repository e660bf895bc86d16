/*
 * Adds a full-screen translucent view as its own window through the activity's WindowManager. show
 * and dismiss add and remove it, and the isShowing flag keeps each from running twice in a row.
 * After a removal, dismiss notifies the one registered listener.
 */
package com.wellevex.common.debugview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * A dimmed overlay under the debug panel; a tap on it dismisses it.
 */
class DebugViewMask(private val mContext: Activity) {

    private val maskView = View(mContext).apply {
        setBackgroundColor(Color.parseColor("#66000000"))
        setOnClickListener { dismiss() }
    }

    private val params = WindowManager.LayoutParams().apply {
        // From Android O, apps can no longer add TYPE_PHONE windows, so the overlay type is used
        // there; earlier releases use TYPE_PHONE.
        type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        // The translucent format lets the partly transparent background show the screen beneath.
        format = PixelFormat.TRANSLUCENT
    }

    private var isShowing = false

    private var onDismissListener: (() -> Unit)? = null

    fun show() {
        if (isShowing) return
        (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.addView(maskView, params)
        isShowing = true
    }

    fun dismiss() {
        if (!isShowing) return
        (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.removeView(maskView)
        // The flag is cleared before the listener runs, so a listener that calls show can add the
        // mask again.
        isShowing = false
        onDismissListener?.invoke()
    }

    fun setOnDismissListener(listener: () -> Unit) {
        // Only one listener is kept; a later call replaces the earlier one.
        onDismissListener = listener
    }
}
