package com.wellevex.wordfilter.bean

/**
 * One word list in the server's answer: either a full update to download from libUrl, or the words
 * to add and delete; latestVersion is the list's version afterwards.
 */
data class WordsResponseBean(
    val isFullUpdate: Boolean = false,
    val libUrl: String? = null,
    val add: List<String>? = null,
    val delete: List<String>? = null,
    val latestVersion: Int = 0
)
