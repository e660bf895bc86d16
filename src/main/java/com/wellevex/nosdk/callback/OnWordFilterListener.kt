/*
 * Receives init results and changes given by start, count, value.
 */
package com.wellevex.nosdk.callback

interface OnWordFilterListener {
    fun onInitCompleted(result: String)

    fun onDataChanged(start: Int, count: Int, value: String)

}
