package com.wellevex.nosdk.callback

import android.net.Uri

/**
 * Calls from a page opened with openWeb: a JS bridge call and the page's close.
 */
interface OnOpenWebListener {
    fun onJsBridgeCall(uri: Uri?, params: Map<String, String>?)
    fun onWebClose()
}
