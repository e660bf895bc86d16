/*
 * Interstitial ad source. It adds display, close-delay and template-image fields to the base data,
 * parsed from JSON. The template is a JSON string nested inside the object. Its layout part
 * framePosition is in turn a JSON string, handed to InterstitialAdLayout.
 */
package com.wellevex.crosspromotion.bean

import org.json.JSONObject

class InterstitialAdSourceData : BaseAdSourceData() {
    var displayType = 1
    var displaySource = ""
    var adOrientationStyle = -1
    var adCloseButtonImgUrl = ""
    var adDownloadButtonImgUrl = ""
    var adBoxFrameImgUrl = ""
    var adMoreGamesButtonImgUrl = ""
    var adMoreGamesJumpUrl = ""
    var closeDelay = 0
    /**
     * Only read by showCountDown. The server flag value 1 turns the countdown on.
     */
    private var needCountDown = 0
    var adFrameLayout = InterstitialAdLayout()

    override fun readFromJsonData(data: JSONObject) {
        super.readFromJsonData(data)
        displayType = data.optInt("adsType")
        displaySource = data.optString("adsUrl")
        adOrientationStyle = data.optInt("adsStyle")
        closeDelay = data.optInt("closeDelay")
        needCountDown = data.optInt("needCountdown")
        // The nested template is parsed only after the top-level fields are set. A missing or
        // invalid template throws inside this block, because JSONObject("") throws. The template
        // fields then keep their defaults while the top-level values stay in place.
        try {
            val templateObj = JSONObject(data.optString("template"))
            adCloseButtonImgUrl = templateObj.optString("closeButton", "")
            adDownloadButtonImgUrl = templateObj.optString("downloadButton", "")
            adBoxFrameImgUrl = templateObj.optString("frame", "")
            adMoreGamesButtonImgUrl = templateObj.optString("moreGamesButton", "")
            adMoreGamesJumpUrl = templateObj.optString("moreGamesUrl", "")
            // This runs last, so a bad framePosition leaves the image URLs above already set and
            // only the layout unread.
            adFrameLayout.readFromJsonData(JSONObject(templateObj.optString("framePosition", "")))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun showCountDown(): Boolean {
        // Needs both the flag and a positive delay. needCountdown 1 with closeDelay 5 gives true,
        // while closeDelay 0 gives false.
        return needCountDown == 1 && closeDelay > 0
    }

    override fun toString(): String {
        return "InterstitialAdSourceData(displayType=$displayType, displaySource='$displaySource', adOrientationStyle=$adOrientationStyle, adCloseButtonImgUrl='$adCloseButtonImgUrl', adDownloadButtonImgUrl='$adDownloadButtonImgUrl', adBoxFrameImgUrl='$adBoxFrameImgUrl', adMoreGamesButtonImgUrl='$adMoreGamesButtonImgUrl', adMoreGamesJumpUrl='$adMoreGamesJumpUrl', closeDelay=$closeDelay, needCountDown=$needCountDown): ${super.toString()}"
    }


}
