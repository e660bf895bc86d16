/*
 * Carries deeplink data and converts it to and from a JSON string. The keys in the companion
 * object are shared by toJson and parseJson, so a string from toJson parses back to equal field
 * values.
 */
package com.wellevex.nosdk.bean

import org.json.JSONObject

class DeepLinkData {
    var extInfo: String = ""
    //是否首次安装数据
    var isFirstInstallData: Boolean = false
    var timeStamp: Long = 0
    //地址id
    var linkID: String =""

    var actionID: String = ""
    var shareImage:String = ""

    /**
     * Only linkID decides blankness: an object with extInfo set but linkID "" still counts as
     * blank.
     */
    fun isBlank():Boolean{
        return linkID.isBlank()
    }

    /**
     * Writes all six fields under the companion keys. Any exception is printed and turns the
     * result into "" rather than propagating.
     */
    fun toJson(): String {
        return try {
            val json = JSONObject()
            json.put(EXT_INFO, extInfo)
            json.put(FIRST_INSTALL, isFirstInstallData)
            json.put(TIME_STAMP, timeStamp)
            json.put(LINK_ID, linkID)
            json.put(ACTION_ID, actionID)
            json.put(SHARE_IMAGE, shareImage)
            json.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    companion object{
        const val EXT_INFO ="extInfo"
        const val FIRST_INSTALL ="firstInstall"
        const val TIME_STAMP ="timeStamp"
        const val LINK_ID ="linkID"
        const val ACTION_ID ="actionID"
        const val SHARE_IMAGE ="shareImage"

        /**
         * Always returns an object, never null. Null, blank or unparseable input yields the
         * defaults: empty strings, false and 0.
         */
        fun parseJson(json:String?): DeepLinkData {
            val deepLinkData= DeepLinkData()
            if(json?.isBlank()==true||json==null){
                return deepLinkData
            }
            try {
                // The constructor throws before any field is assigned, so malformed JSON leaves
                // every field at its default.
                val dJson: JSONObject = JSONObject(json)
                // The opt getters fall back for missing keys, so {"linkID":"x"} gives linkID "x",
                // timeStamp 0 and the other strings "".
                deepLinkData.extInfo= dJson.optString(EXT_INFO)
                deepLinkData.isFirstInstallData= dJson.optBoolean(FIRST_INSTALL)
                deepLinkData.timeStamp= dJson.optLong(TIME_STAMP)
                deepLinkData.linkID= dJson.optString(LINK_ID)
                deepLinkData.actionID= dJson.optString(ACTION_ID)
                deepLinkData.shareImage= dJson.optString(SHARE_IMAGE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return deepLinkData;
        }
    }

    override fun toString(): String {
        return "DeepLinkData(extInfo='$extInfo', isFirstInstallData=$isFirstInstallData, timeStamp=$timeStamp, linkID='$linkID', actionID='$actionID', shareImage='$shareImage')"
    }


}
