/*
 * Turns a JSON response into InterstitialAdSourceData for the wrapped callback. A missing payload
 * is reported as failure code 4 with a fixed message. Request errors pass through with their
 * original code and message.
 */
package com.wellevex.crosspromotion.model

import com.wellevex.crosspromotion.bean.InterstitialAdSourceData
import com.wellevex.crosspromotion.network.InitResponseCallback
import org.json.JSONObject

internal class InterstitialAdSourceCallback(private val callback: DataCallback<InterstitialAdSourceData>) :
    InitResponseCallback {

    override fun onSuccess(obj: JSONObject?) {
        if (obj != null) {
            InterstitialAdSourceData().also {
                it.readFromJsonData(obj)
                callback.onSuccess(it)
            }
        } else {
            callback.onFailure(4, "Not ad source.")
        }
    }

    override fun onFailure(code: Int, msg: String) {
        callback.onFailure(code, msg)
    }
}
