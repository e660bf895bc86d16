/*
 * Holds the calling app's package and extra data, and toJson writes them under the keys fromApp
 * and extra.
 */
package com.wellevex.nosdk.bean

import org.json.JSONException
import org.json.JSONObject

class OpenAppData {
    var fromAppPkg: String = ""
    var extraData: String = ""

    @Throws(JSONException::class)
    fun toJson(): String {
        val json = JSONObject()
        json.put("fromApp", fromAppPkg)
        json.put("extra", extraData)
        return json.toString()
    }
}
