package com.wellevex.common.keyboard.util

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the visible frame of [view]'s window and reports each change: whether the soft keyboard
 * takes part of the screen, its height, and the top and bottom of the visible frame. A change with
 * no keyboard is where the system bars came back, so callers hide them again.
 */
class GlobalLayoutListener(
    private val view: View,
    private val callback: (visible: Boolean, height: Int, top: Int, bottom: Int) -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {
    private val frame = Rect()
    private val lastFrame = Rect()

    override fun onGlobalLayout() {
        view.getWindowVisibleDisplayFrame(frame)
        if (frame == lastFrame) {
            return
        }
        lastFrame.set(frame)
        val rootHeight = view.rootView.height
        val keyboardHeight = rootHeight - frame.bottom
        // A keyboard takes more than a sixth of the screen; the navigation bar alone takes less.
        callback(keyboardHeight > rootHeight / 6, keyboardHeight, frame.top, frame.bottom)
    }
}
