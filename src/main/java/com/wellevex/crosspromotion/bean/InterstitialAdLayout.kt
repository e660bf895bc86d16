/*
 * Holds the fifteen sizes and margins of the interstitial frame, all filled in one pass by
 * readFromJsonData from the template's JSON. The values are kept exactly as read and are not
 * scaled here. Every field starts at 0 and stays 0 until the data is read.
 */
package com.wellevex.crosspromotion.bean

import org.json.JSONObject

/**
 * Design sizes of the interstitial frame ("framePosition" in the template), in design pixels.
 * InterstitialAdDialog multiplies each by one scale that fits the container to the screen. A
 * missing key gives 0.
 */
class InterstitialAdLayout {
    var containerWidth = 0
    var containerHeight = 0
    var backgroundWidth = 0
    var backgroundHeight = 0
    var adWidth = 0
    var adHeight = 0
    var adMarginTop = 0
    var functionAreaButtonWidth = 0
    var functionAreaButtonHeight = 0
    var functionAreaButtonInterval = 0
    var functionAreaMarginTop = 0
    var closeButtonWidth = 0
    var closeButtonHeight = 0
    var closeButtonMarginTop = 0
    var closeButtonMarginEnd = 0

    /**
     * Overwrites every field, so a second call replaces all earlier values. optInt also reads a
     * numeric string such as "12" as 12 and truncates a fractional number. A value it cannot read
     * as a number gives 0, like a missing key.
     */
    fun readFromJsonData(data: JSONObject) {
        containerWidth = data.optInt("containerWidth")
        containerHeight = data.optInt("containerHeight")
        backgroundWidth = data.optInt("backgroundWidth")
        backgroundHeight = data.optInt("backgroundHeight")
        adWidth = data.optInt("adWidth")
        adHeight = data.optInt("adHeight")
        adMarginTop = data.optInt("adMarginTop")
        functionAreaButtonWidth = data.optInt("functionAreaButtonWidth")
        functionAreaButtonHeight = data.optInt("functionAreaButtonHeight")
        functionAreaButtonInterval = data.optInt("functionAreaButtonInterval")
        functionAreaMarginTop = data.optInt("functionAreaMarginTop")
        closeButtonWidth = data.optInt("closeButtonWidth")
        closeButtonHeight = data.optInt("closeButtonHeight")
        closeButtonMarginTop = data.optInt("closeButtonMarginTop")
        closeButtonMarginEnd = data.optInt("closeButtonMarginEnd")
    }
}
