/*
 * Parses an API response envelope with short keys: a for api, c for code, d for desc, e for extra,
 * r for data. isSuccess checks whether code is 0.
 */
package com.wellevex.crosspromotion.bean

import org.json.JSONObject

class ResponseBean {
    companion object {

        fun format(jsonStr: String): ResponseBean {
            val bean = ResponseBean()
            // On invalid JSON the bean is still returned, with code left at Int.MAX_VALUE, so
            // isSuccess is false.
            try {
                val obj = JSONObject(jsonStr)
                bean.api = obj.optString("a")
                // A valid object without c yields 0 here and so counts as success.
                bean.code = obj.optInt("c")
                bean.desc = obj.optString("d")
                bean.extra = obj.optString("e")
                bean.data =  obj.optJSONObject("r")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bean
        }

    }

    var api: String = ""
    var code: Int = Int.MAX_VALUE
    var desc: String = ""
    var extra: String = ""
    var data: JSONObject? = null

    fun isSuccess() = code == 0
}
