package com.wellevex.nosdk.bean

/**
 * The share page of a deep link the game creates: its title, description, template and image.
 */
class DeepLinkPageParam {
    var title: String = ""
    var desc: String = ""
    var templateID: String = ""
    var shareImageUrl: String = ""
}
