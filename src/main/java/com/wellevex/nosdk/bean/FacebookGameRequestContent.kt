package com.wellevex.nosdk.bean

/**
 * A Facebook game request the game sends to friends: its message, title, the friends' ids and the
 * data the request carries back to the game.
 */
class FacebookGameRequestContent {
    var message: String? = null
    var title: String? = null
    var recipients: List<String>? = null
    var data: String? = null
}
