/*
 * Posts a request for sensitive-word lists carrying the game id and the locally saved black- and
 * white-list versions; the reply goes to the caller's callback.
 */
package com.wellevex.wordfilter.network

import android.content.Context
import com.alibaba.fastjson.JSON
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.network.HttpUtils

object WFRequestManager {
    
    /**
     * 请求敏感词汇
     */
    fun requestSensitives(context: Context, gameId: Int, gameKey: String, callback: HttpUtils.Callback) {
        // params
        val params: MutableMap<String, Any> = mutableMapOf()
        params["gameID"] = gameId
        // Each version is 0 when nothing has been saved under its key.
        params["black_version"] = SpUtils.getInt(context, "black_word_form_version", 0)
        params["white_version"] = SpUtils.getInt(context, "white_word_form_version", 0)
        // header
        val headers: MutableMap<String, String> = mutableMapOf()
        headers["Content-Type"] = "application/json"
        // The signature is an HMAC-SHA256 of the params' JSON string, keyed by the game key.
        headers["Nosdk-Sign"] = SecurityUtils.HMAC_SHA256(gameKey, JSON.toJSONString(params))
        // post
        HttpUtils.post(WFRequestUrl.sensitivesUrl, headers, params, callback, false)
    }
}
