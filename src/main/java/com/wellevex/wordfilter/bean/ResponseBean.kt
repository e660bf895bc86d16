package com.wellevex.wordfilter.bean

/**
 * The word filter server's answer: code 0 is success, desc says why not, bean holds the data.
 */
data class ResponseBean<T>(val code: Int = -1, val desc: String? = null, val bean: T? = null)
