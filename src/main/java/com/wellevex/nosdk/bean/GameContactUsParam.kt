package com.wellevex.nosdk.bean

/**
 * A contact-us mail from the game: the player's mail address, the text, and the game's own parameter.
 */
class GameContactUsParam {
    var mail: String = ""
    var content: String = ""
    var param: String = ""
}
