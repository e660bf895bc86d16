/*
 * Shows a loading dialog with an optional message line. When enableHideSystemUI is true, the
 * window is made transparent and stretched to full screen, and the system UI is hidden once the
 * content is set. Otherwise the theme's default window is kept.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R

class LoadingDialog @JvmOverloads constructor(
    activity: Activity,
    enableHideSystemUI: Boolean = true
) : BaseDialog(activity, R.style.Theme_AppCompat_Dialog) {

    init {
        // Assigned in init so the value is in place before onCreate reads it.
        this.enableHideSystemUI = enableHideSystemUI
    }

    private var message: String? = null
    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.n_sdk_dialog_loading)
        messageView = findViewById(R.id.text)


        if (enableHideSystemUI) {
            window?.setBackgroundDrawableResource(android.R.color.transparent)

            val layoutParams = window?.attributes
            layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams?.height = WindowManager.LayoutParams.MATCH_PARENT
            window?.attributes = layoutParams

        }

        // A null or blank message hides the text view completely instead of showing an empty line.
        if (message.isNullOrBlank()) {
            messageView?.visibility = View.GONE
        } else {
            messageView?.visibility = View.VISIBLE
            messageView?.text = message
        }
        if (enableHideSystemUI) {
            WindowUtils.hideSystemUI(window)
        }
    }
}
