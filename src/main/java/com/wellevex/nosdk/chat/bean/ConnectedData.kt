package com.wellevex.nosdk.chat.bean

/**
 * What a successful chat login gives: the user and the world room the server put them in ("" for none).
 */
class ConnectedData(val userId: String, val worldRoomId: String)
