package com.wellevex.nosdk.chat.bean

/**
 * The world room to join; an empty roomId lets the server pick a room of the language lang.
 */
class JoinWorldRoomParam(var roomId: String = "", var lang: Int = 0)
