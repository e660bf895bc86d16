package com.wellevex.ad.bean

/**
 * One entry of the server's user ad value list: an ad unit to fetch and its value level.
 */
class RemoteAdValueConfig {
    var adUnitId: String = ""
    var adValue: Int = 0

    override fun toString(): String = "RemoteAdValueConfig(adUnitId='$adUnitId', adValue=$adValue)"
}
