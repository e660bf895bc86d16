/*
 * Keeps the result of a channel login: the channel id plus token and profile strings, which
 * copyFromChannelLoginData fills from a map keyed by snake_case names.
 */
package com.wellevex.nosdk.bean

class ChannelLoginData {

    var channelId: Int = -1

    var channelLoginToken: String? = ""

    var channelUserId:String? =""

    var channelUserIconUrl:String? =""

    var channelUserName:String? =""

    var channelUserFirstName:String? =""

    var channelUserLastName:String? =""

    var channelLoginAccount:String? = ""

    /**
     * Each field takes its map value, or "" when the key is missing, the value is null or the map
     * is null. Values must be strings, because the cast throws ClassCastException for any other
     * type. channelId is never set here and keeps its current value.
     */
    fun copyFromChannelLoginData(data: Map<String, Any?>?){
            channelLoginToken = data?.get("token") as String? ?: ""
            channelUserId  = data?.get("user_id") as String? ?: ""
            channelUserName= data?.get("user_name") as String? ?:""
            channelUserIconUrl=data?.get("user_icon_url") as String? ?:""
            channelUserFirstName=data?.get("user_first_name") as String? ?:""
            channelUserLastName=data?.get("user_last_name") as String? ?:""
            channelLoginAccount=data?.get("user_account") as String? ?:""
    }

    override fun toString(): String {
        return "ChannelLoginData(channelId=$channelId, channelLoginToken=$channelLoginToken, channelUserId=$channelUserId, channelUserIconUrl=$channelUserIconUrl, channelUserName=$channelUserName, channelUserFirstName=$channelUserFirstName, channelUserLastName=$channelUserLastName, channelLoginAccount=$channelLoginAccount)"
    }

}
