/*
 * Holds one ad material entry parsed from JSON, with its image path, close delay, id and
 * local-or-remote flag. parseObjects walks a JSONArray and hands each element to parseObject,
 * which reads the fields and drops entries that fail isValid. isValid also clamps closeDelay, so
 * every entry that parseObject returns has a delay between 1 and 15.
 */
package com.wellevex.ad.custom

import com.wellevex.common.utils.LogUtils

import org.json.JSONArray
import org.json.JSONObject

class MaterialItem {

    var materialPath: String = ""
    var closeDelay: Int = 10
    var materialId: String = ""
    var isLocalRes: Boolean = true

    override fun toString(): String {
        return "MaterialItem(materialPath='$materialPath', closeDelay=$closeDelay, materialId='$materialId', isLocalRes=$isLocalRes)"
    }

    fun isValid(): Boolean {
        // Mutates as well as checks. An out-of-range delay becomes 15, so 0 becomes 15 and 20
        // becomes 15, while 8 stays 8.
        if (closeDelay <= 0 || closeDelay > 15) {
            closeDelay = 15
        }
        return materialPath.isNotBlank() && materialId.isNotBlank()
    }

    companion object {
        private const val TAG = "DefaultAd"

        @JvmStatic
        fun parseObjects(jsonArray: JSONArray?, isLocalRes: Boolean): List<MaterialItem>? {
            // A null or empty array gives null, while an array whose entries are all invalid gives
            // an empty list.
            if (jsonArray == null || jsonArray.length() == 0) {
                return null
            }
            return try {
                val list = mutableListOf<MaterialItem>()
                var item: MaterialItem?
                for (i in 0 until jsonArray.length()) {
                    item = parseObject(jsonArray.getJSONObject(i), isLocalRes)
                    if (item != null) {
                        list.add(item)
                    }
                }
                list
            } catch (e: Exception) {
                // Any element that is not a JSON object throws, which makes the whole result null
                // instead of a partial list.
                LogUtils.d("$TAG parse MaterialItem list exception: ${e.message}")
                null
            }
        }

        @JvmStatic
        fun parseObject(json: JSONObject?, isLocalRes: Boolean): MaterialItem? {
            if (json == null) {
                return null
            }
            return try {
                MaterialItem().apply {
                    // getString and getInt throw when a key is missing, and the catch below turns
                    // that into null.
                    materialPath = json.getString("materialPath")
                    closeDelay = json.getInt("closeDelay")
                    materialId = json.getString("materialId")
                    this.isLocalRes = isLocalRes

                    if (!isValid()) {
                        LogUtils.d("$TAG parse MaterialItem, the item is not valid.")
                        // Because apply is inline, this return exits parseObject itself and not
                        // just the lambda.
                        return null
                    }
                }
            } catch (e: Exception) {
                LogUtils.d("$TAG parse MaterialItem exception: ${e.message}")
                null
            }
        }
    }
}
