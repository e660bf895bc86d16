package com.wellevex.crosspromotion.network

import org.json.JSONObject

/**
 * Outcome of one ad server request (AdApi): the "r" object of a successful answer, or a code and a
 * message (1 for a transport failure, else the server's "c" and "d").
 */
internal interface InitResponseCallback {
    fun onSuccess(obj: JSONObject?)

    fun onFailure(code: Int, msg: String)
}
