package com.wellevex.common.tool

import android.app.Fragment
import android.content.Intent

/**
 * A fragment with no view that an activity hosts for a caller with no activity of its own: it starts
 * activities for a result, and hands each result to the listener.
 */
@Suppress("DEPRECATION")
class DelegateFragment : Fragment() {
    private var listener: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    fun setOnActivityResultListener(listener: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?) {
        this.listener = listener
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        listener?.invoke(requestCode, resultCode, data)
    }
}
