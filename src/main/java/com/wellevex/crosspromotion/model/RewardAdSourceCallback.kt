/*
 * Converts a raw JSON response into RewardAdSourceData and hands it to the typed callback. A null
 * payload fails with code 4, while request errors are forwarded as they arrive.
 */
package com.wellevex.crosspromotion.model

import com.wellevex.crosspromotion.bean.RewardAdSourceData
import com.wellevex.crosspromotion.network.InitResponseCallback
import org.json.JSONObject

internal class RewardAdSourceCallback(private val callback: DataCallback<RewardAdSourceData>) : InitResponseCallback {

    override fun onSuccess(obj: JSONObject?) {
        if (obj != null) {
            RewardAdSourceData().also {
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
