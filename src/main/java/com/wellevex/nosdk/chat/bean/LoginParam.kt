package com.wellevex.nosdk.chat.bean

/**
 * Who logs in to the chat server: the SDK user and token. With worldAllot the server puts the user in a world
 * room at login.
 */
class LoginParam {
    var gameId: String = ""
    var userId: String? = null
    var noSdkToken: String? = null
    var worldAllot = false
}
