package com.wellevex.ad.net

import org.json.JSONObject

/**
 * The result of a request to the ad server: its data, or a code (the server's, or -1 for a transport
 * failure) and a message.
 */
interface RequestCallback {
    fun onSuccess(data: JSONObject?)
    fun onFailure(code: Int, msg: String)
}
