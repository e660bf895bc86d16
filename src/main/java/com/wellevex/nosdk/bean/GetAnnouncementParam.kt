package com.wellevex.nosdk.bean

/**
 * Which announcements the game asks for: their language and type.
 */
class GetAnnouncementParam {
    var lang: String = ""
    var type: Int = 0
}
