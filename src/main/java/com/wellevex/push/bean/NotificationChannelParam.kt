/*
 * Notification channel settings read from a JSON array whose objects use snake_case keys. toArray
 * builds one entry per element in order, filling absent keys with defaults. Any exception during
 * parsing makes the whole call return null instead of a partial list.
 */
package com.wellevex.push.bean

import org.json.JSONArray
import org.json.JSONObject

class NotificationChannelParam {
    var channelId: String = ""
    var channelName: String = ""
    var channelSound: String = ""
    /**
     * -1 marks importance as absent, both here and as the parse default.
     */
    var importance: Int = -1

    override fun toString(): String {
        return "NotificationChannelParam(channelId='$channelId', channelName='$channelName', channelSound='$channelSound', importance=$importance)"
    }

    companion object {
        @JvmStatic
        fun toArray(jsonArray: String): List<NotificationChannelParam>? {
            try {
                val result = mutableListOf<NotificationChannelParam>()
                // Text that is not a JSON array throws here, so the result is null rather than an
                // empty list.
                val array = JSONArray(jsonArray)
                val length = array.length()
                var jo: JSONObject
                var notificationChannel: NotificationChannelParam
                for (i in 0 until length) {
                    // An element that is not an object is null here and fails on assignment, so
                    // the whole call returns null.
                    jo = array.optJSONObject(i)
                    notificationChannel = NotificationChannelParam()
                    notificationChannel.channelId = jo.optString("channel_id")
                    notificationChannel.channelName = jo.optString("channel_name")
                    notificationChannel.channelSound = jo.optString("sound")
                    // Example: {"channel_id":"a"} gives name "", sound "" and importance -1.
                    notificationChannel.importance = jo.optInt("importance", -1)
                    result.add(notificationChannel)
                }
                return result
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null;
        }
    }
}
