/*
 * Serializes a push message: the optional string map becomes a JSON object, and the push type is
 * added as a number.
 */
package com.wellevex.nosdk.bean

import org.json.JSONException
import org.json.JSONObject

class AIHelpMessage(
    val pushType: Int,
    val data:Map<String, String>?
) {
    companion object{
        const val TYPE_INAPP =0;
        const val TYPE_LAUNCH = 1;
    }
    @Throws(JSONException::class)
    fun toJson(): String {
        val result = if (null == data) JSONObject() else JSONObject(
            data
        )
        // The type is put after the map is copied, so a map key "omni_push_type" is overwritten by
        // pushType.
        result.put("omni_push_type", pushType)
        return result.toString()
    }
}
