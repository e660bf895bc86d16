/*
 * Parses a preload descriptor JSON into mutable fields once in init, deriving an MD5 of the page
 * URL without its query, and serializes it back with toJson. When original text exists, toJson
 * reparses that text instead of the fields, so oldVersion is the only field whose later changes
 * reach the output.
 */
package com.wellevex.nosdk.web.cache

import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import org.json.JSONObject

class PreloadConfig(val configUrl: String,private val jsonStr: String?){
    var name: String = ""
    var webUrl: String = ""
    var md5WebUrl: String = ""
    var resourceUrl: String = ""
    var version: String = ""

    var oldVersion: String =""

    var protocolVersion: String = "1"

    var resourceFilesJson: JSONObject? = null

    init {
        try {
            // A null jsonStr skips parsing and every field keeps its default.
            jsonStr?.also {
                var jsonObject = JSONObject(jsonStr)
                name = jsonObject.optString("name")
                webUrl = jsonObject.optString("web_url")
                version = jsonObject.optString("version")
                resourceUrl = jsonObject.optString("resource")

                // Hash the web url without its query string
                val separatorIndex = webUrl.indexOf("?")
                if (separatorIndex != -1) {
                    LogUtils.d("The md5 Url = ${webUrl.substring(0, separatorIndex)}")
                    md5WebUrl = SecurityUtils.MD5(webUrl.substring(0, separatorIndex))!!
                } else {
                    LogUtils.d("The md5 Url = $webUrl")
                    md5WebUrl = SecurityUtils.MD5(webUrl)!!
                }

                protocolVersion = jsonObject.optString("protocolVersion", "1")
                resourceFilesJson = jsonObject.optJSONObject("resource_files")
                // When old_version is absent it equals version, e.g. a config with version "3"
                // gets oldVersion "3".
                oldVersion = jsonObject.optString("old_version", version)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun toJson():String?{
        try {
            var jsonObject:JSONObject
            if(jsonStr.isNullOrBlank()){
                jsonObject = JSONObject()
                jsonObject.put("version",version)
                jsonObject.put("name",name)
                jsonObject.put("web_url",webUrl)
                jsonObject.put("resource",resourceUrl)
                jsonObject.put("protocolVersion",protocolVersion)
                jsonObject.put("resource_files",resourceFilesJson)
            }else{
                jsonObject = JSONObject(jsonStr)
            }
            jsonObject.put("old_version",oldVersion)
            return jsonObject.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
