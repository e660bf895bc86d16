/*
 * Shows a progress bar that neither back nor an outside touch can cancel. Values passed to
 * setProgress before onCreate are kept in pendingProgress and applied when the bar is created;
 * after that they go straight to the bar.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.os.Bundle
import android.widget.ProgressBar
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R

class ProgressDialog(activity: Activity) : BaseDialog(activity) {
    private var progressBar: ProgressBar? = null
    private var pendingProgress = 0

    init {
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        enableHideSystemUI = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_dialog_progress)
        progressBar = findViewById(R.id.progress_bar)
        // Apply progress that arrived before the view existed
        if (pendingProgress > 0 && progressBar != null) {
            progressBar!!.progress = pendingProgress
        }
        WindowUtils.hideSystemUI(window)
    }

    fun setProgress(progress: Int) {
        if (progressBar == null) {
            pendingProgress = progress
        } else {
            progressBar!!.progress = progress
        }
    }
}
