package com.wellevex.wordfilter.listener

/**
 * Receives the word lists once they are loaded (a JSON object), then each change: the list type,
 * the status (1 words added, 2 full update) and the words.
 */
interface OnGlobalListener {
    fun onInitCompleted(code: String)

    fun onDataChanged(type: Int, status: Int, dataCode: String)
}
