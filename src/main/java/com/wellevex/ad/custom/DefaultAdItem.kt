/*
 * Models one ad unit, with its image materials, sort level and jump target, and converts between
 * that model and JSON. The JSON is an object keyed by unit id, and each value holds level, a
 * jumpUrl object with a google key, and a materials array. parseObjects(String) builds a
 * JSONObject and passes it to parseObjects(JSONObject), which calls parseObject once per key.
 * toJson writes the same shape, so its output can be parsed back. Items compare equal by unit id
 * alone, so a list treats two items for one unit as duplicates.
 */
package com.wellevex.ad.custom

import com.wellevex.ad.utils.LogUtils
import kotlin.jvm.JvmStatic
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class DefaultAdItem(val materials: List<MaterialItem>) {

    /**
     * Empty until parseObject or a caller assigns it after construction; level stays 0 when the
     * JSON has no level key.
     */
    var unitId: String = ""
    var level: Int = 0
    var jumpUrl: String = ""

    /**
     * Checks only the jump target and the material count; unitId and level are not checked.
     */
    fun isValid(): Boolean {
        return jumpUrl.isNotBlank() && materials.isNotEmpty()
    }

    /**
     * Precondition: materials is non-empty, since Random.nextInt(0, 0) throws, so callers check
     * isValid first. With three materials the index is drawn uniformly from 0, 1 or 2.
     */
    fun getRandomMaterialItem(): MaterialItem {
        if (materials.size == 1) {
            return materials[0]
        }
        val index = Random.nextInt(0, materials.size)
        val item = materials[index]
        LogUtils.d("$TAG getRandomMaterialItem, index = $index, $item")
        return item
    }

    override fun toString(): String {
        return "DefaultAdItem(materials=$materials, unitId='$unitId', level=$level, jumpUrl='$jumpUrl')"
    }

    /**
     * Materials, level and jumpUrl are ignored, so two items for the same unit are equal even with
     * different images; hashCode uses the same key to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        return other is DefaultAdItem && other.unitId == this.unitId
    }

    override fun hashCode(): Int {
        return unitId.hashCode()
    }

    companion object {

        private const val TAG = "DefaultAd"

        @JvmStatic
        fun parseObject(unitId: String, obj : JSONObject?, local: Boolean): DefaultAdItem? {
            if (obj == null) return null
            try {
                val materialItems = MaterialItem.parseObjects(obj.getJSONArray("materials"), local)
                if (materialItems == null || materialItems.isEmpty()) {
                    LogUtils.d("$TAG parse DefaultAdItem fail, the materials is null.")
                    return null
                }
                val defaultAdItem = DefaultAdItem(materialItems)
                defaultAdItem.unitId = unitId
                defaultAdItem.level = obj.optInt("level")

                val jumpUrlObj = obj.getJSONObject("jumpUrl")
                defaultAdItem.jumpUrl = jumpUrlObj.getString("google")
                if (defaultAdItem.jumpUrl.isBlank()) {
                    LogUtils.d("$TAG arse DefaultAdItem fail, the jumpUrl is illegal.")
                    return null
                }

                return defaultAdItem
            } catch (e: Exception) {
                LogUtils.d("$TAG parse DefaultAdItem exception: ${e.message}")
            }
            return null
        }

        @JvmStatic
        fun parseObjects(obj : JSONObject?, local: Boolean): List<DefaultAdItem>? {
            if (obj == null) return null
            try {
                val defaultAdItems = ArrayList<DefaultAdItem>()
                for (key in obj.keys()) {
                    parseObject(key, obj.getJSONObject(key), local)?.apply {
                        defaultAdItems.add(this)
                    }
                }
                return defaultAdItems
            } catch (e: Exception) {
                LogUtils.d("$TAG parse DefaultAdItem list exception: ${e.message}")
            }
            return null
        }

        @JvmStatic
        fun parseObjects(jsonStr : String, local: Boolean): List<DefaultAdItem>? {
            try {
                val jsonObject = JSONObject(jsonStr)
                return parseObjects(jsonObject, local)
            } catch (e: Exception) {
                LogUtils.d("$TAG parse DefaultAdItem list exception: ${e.message}")
            }
            return null
        }

        @JvmStatic
        fun toJson(list: List<DefaultAdItem>) : String {
            return try {
                val jsonArray = JSONObject()
                for (defaultAdItem in list) {
                    val jsonObject = JSONObject().apply {
                        put("level", defaultAdItem.level)
                        put("jumpUrl", JSONObject().apply {
                            put("google", defaultAdItem.jumpUrl)
                        })

                        val materials = JSONArray()
                        for (materialItem in defaultAdItem.materials) {
                            val material = JSONObject().apply {
                                put("materialPath", materialItem.materialPath)
                                put("materialId", materialItem.materialId)
                                put("closeDelay", materialItem.closeDelay)
                            }
                            materials.put(material)
                        }

                        put("materials", materials)
                    }
                    jsonArray.put(defaultAdItem.unitId, jsonObject)
                }
               jsonArray.toString()
            } catch (e: Exception) {
                ""
            }
        }
    }

}
