/*
 * Push message model that round-trips through JSON using the keys in the companion. format gives
 * null for null, blank or malformed input and fills missing keys with defaults. toJson always
 * writes all three fields.
 */
package com.wellevex.push.bean

import org.json.JSONObject

class Message {
    var gameData: String = ""
    var type: Int = TYPE_REMOTE
    var receiveType = 0

    companion object {
        const val KEY_GAME_DATA = "gameData"
        const val KEY_TYPE = "type"
        const val KEY_RECEIVE_TYPE = "push_receive_type"// 0 is in-app, 1 is launch

        const val TYPE_REMOTE = 0
        const val TYPE_LOCAL = 1
        const val TYPE_STATE_INAPP = 0
        const val TYPE_STATE_LAUNCH = 1

        @JvmStatic
        fun format(jsonStr: String?): Message? {
            // Returns before parsing, so a blank string never reaches the JSON parser.
            if (jsonStr.isNullOrBlank()) {
                return null
            }
            // Stays null if the JSONObject constructor throws, so malformed text yields null
            // instead of a default message.
            var message: Message? = null
            try {
                val messageJO = JSONObject(jsonStr)
                message = Message()
                message.gameData = messageJO.optString(KEY_GAME_DATA, "")
                // Example: {"gameData":"x"} gives type TYPE_REMOTE (0) and receiveType
                // TYPE_STATE_INAPP (0).
                message.type = messageJO.optInt(KEY_TYPE, TYPE_REMOTE)
                message.receiveType = messageJO.optInt(KEY_RECEIVE_TYPE, TYPE_STATE_INAPP)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return message
        }
    }

    fun toJson(): String {
        val messageJO = JSONObject()
        try {
            messageJO.put(KEY_GAME_DATA, gameData)
            messageJO.put(KEY_TYPE, type)
            messageJO.put(KEY_RECEIVE_TYPE, receiveType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return messageJO.toString()
    }

    override fun toString(): String {
        // receiveType is left out of this text.
        return "Message(gameData='$gameData', type=$type)"
    }

}
