/*
 * Server response read from JSON with single-letter keys into named fields. isSuccess holds only
 * when code is 0.
 */
package com.wellevex.push.bean

import org.json.JSONObject

class ResponseBean {
    var api: String = ""
    /**
     * Stays Int.MAX_VALUE only when parsing fails, so such a bean never reports success.
     */
    var code: Int = Int.MAX_VALUE
    var desc: String = ""
    var extra: String = ""
    var data: JSONObject? = null

    val isSuccess: Boolean get() = code == 0

    companion object{
        /**
         * Format json string to ResponseBean.
         *
         * Json Data like: {"a":"XXXX","c":0,"d":"","e":"","r":{}}
         * */
        fun format(jsonStr: String): ResponseBean {
            val bean = ResponseBean()
            try {
                val json = JSONObject(jsonStr)
                bean.api = json.optString("a")
                // optInt gives 0 when "c" is absent, so valid JSON without "c" counts as success.
                bean.code = json.optInt("c")
                bean.desc = json.optString("d")
                bean.extra = json.optString("e")
                // Null when "r" is missing or is not an object.
                bean.data = json.optJSONObject("r")
            }catch (e: Exception) {
                e.printStackTrace()
            }
            return bean
        }
    }
}
