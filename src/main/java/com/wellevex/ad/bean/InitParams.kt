package com.wellevex.ad.bean

/**
 * What the game passes to init: the highest content rating (G, PG, T or MA), the law region (1 sets
 * the child-directed tag), whether the user is under age, and the AppLovin SDK key (MAX only).
 */
class InitParams {
    var maxAdContentRating: String = ""
    var region: Int = 0
    var isUnderAge: Boolean = false
    var appKey: String? = null
}
