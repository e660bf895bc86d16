/*
 * Adapts a raw JSON response callback into a typed one. A non-null payload is parsed into
 * H5AdSourceData and passed on, and a null payload becomes failure code 4. Errors from the request
 * are forwarded with their code and message unchanged.
 */
package com.wellevex.crosspromotion.model

import com.wellevex.crosspromotion.bean.H5AdSourceData
import com.wellevex.crosspromotion.network.InitResponseCallback
import org.json.JSONObject

internal class H5AdSourceCallback(private val callback: DataCallback<H5AdSourceData>) : InitResponseCallback {

    override fun onSuccess(obj: JSONObject?) {
        if (obj != null) {
            H5AdSourceData().also {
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
