package com.wellevex.wordfilter.bean

import com.alibaba.fastjson.JSONObject

/**
 * The special characters in the server's answer: the characters to skip and the swap roles
 * (character to character), at the given version.
 */
data class SpecialCharResponseBean(
    val version: Int = 0,
    val specialChar: String = "",
    val specialCharRole: JSONObject? = null
)
