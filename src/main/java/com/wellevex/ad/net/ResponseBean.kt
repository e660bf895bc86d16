/*
 * Parses a JSON reply whose single-letter keys fill api, code, desc, extra and data; isSuccess is
 * true only when code is 0.
 */
package com.wellevex.ad.net

import org.json.JSONObject

class ResponseBean {
    var api = ""
    var code = Int.MAX_VALUE
    var desc = ""
    var extra = ""
    var data: JSONObject? = null

    val isSuccess: Boolean
        get() = code == 0

    companion object {
        fun format(jsonStr: String): ResponseBean {
            val responseBean = ResponseBean()
            // If jsonStr is not valid JSON, the exception is printed and the bean keeps its
            // defaults, so code stays Int.MAX_VALUE and isSuccess is false.
            try {
                val rootObject = JSONObject(jsonStr)
                responseBean.api = rootObject.optString("a")
                responseBean.code = rootObject.optInt("c")
                responseBean.desc = rootObject.optString("d")
                responseBean.extra = rootObject.optString("e")
                responseBean.data = rootObject.optJSONObject("r")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return responseBean
        }
    }
}
