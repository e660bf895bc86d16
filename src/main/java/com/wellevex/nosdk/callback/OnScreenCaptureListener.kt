/*
 * Callback handing a single path string to its implementer.
 */
package com.wellevex.nosdk.callback

interface OnScreenCaptureListener {
    fun callback(path: String)
}
