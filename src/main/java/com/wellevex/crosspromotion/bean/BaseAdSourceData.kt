/*
 * Base model for a promoted-ad source, filled from a server JSON object and able to open its
 * target. readFromJsonData sets the common fields. Subclasses extend it and call super first.
 * isAdSourceLegal tells whether an ad id arrived. jumpUrl opens either a store page or a deeplink,
 * chosen by jumpType.
 */
package com.wellevex.crosspromotion.bean

import android.content.Context
import com.wellevex.common.utils.AppUtils
import com.wellevex.crosspromotion.utils.CrossPromotionLog
import org.json.JSONObject

abstract class BaseAdSourceData {
    var planId = -1
    var targetGameId = -1
    var adId: Int = Int.MIN_VALUE
    var adType: Int = -1
    var jumpType: Int = JUMP_TYPE_STORE
    var jumpUrl: String = ""
    var jumpDeeplink: String = ""
    var targetIcon: String = ""
    var clickType: Int = 2


    companion object {
        const val JUMP_TYPE_STORE = 1
        const val JUMP_TYPE_DEEPLINK = 2
    }

    /**
     * readFromJsonData falls back to Int.MIN_VALUE when adsID is missing, so such a source is
     * rejected here.
     */
    fun isAdSourceLegal(): Boolean {
        return adId != Int.MIN_VALUE
    }

    fun jumpUrl(context: Context) {
        when (jumpType) {
            JUMP_TYPE_STORE -> {
                CrossPromotionLog.logDebug("Jump url: $jumpUrl")
                // For store jumps, jumpUrl holds an app id. If goToMarket returns false, the same
                // id is put into a Play Store web URL and opened in the browser.
                if (!AppUtils.goToMarket(context, jumpUrl, "com.android.vending")) {
                    AppUtils.goToOutsideWeb(context, "https://play.google.com/store/apps/details?id=$jumpUrl")
                }
            }
            JUMP_TYPE_DEEPLINK -> {
                CrossPromotionLog.logDebug("Jump deeplink: $jumpDeeplink")
                AppUtils.goToOutsideWeb(context, jumpDeeplink)
            }
            else -> {
                CrossPromotionLog.logDebug("The jumpType($jumpType) didn't support.")
            }
        }
    }

    open fun readFromJsonData(data: JSONObject) {
        // optInt without a fallback gives 0, so a missing planID or targetGameID becomes 0, not
        // the -1 initial value.
        planId = data.optInt("planID")
        targetGameId = data.optInt("targetGameID")
        adId = data.optInt("adsID", Int.MIN_VALUE)
        adType = data.optInt("type", -1)
        // A missing jumpType defaults to a store jump. Values other than 1 or 2 make jumpUrl only
        // log.
        jumpType = data.optInt("jumpType", JUMP_TYPE_STORE)
        jumpUrl = data.optString("jumpUrl")
        jumpDeeplink = data.optString("jumpDeeplink")
        targetIcon = data.optString("targetIcon")
    }

    override fun toString(): String {
        return "BaseAdSourceData(planId=$planId, targetGameId=$targetGameId, adId=$adId, adType=$adType, jumpType=$jumpType, jumpUrl='$jumpUrl', jumpDeeplink='$jumpDeeplink')"
    }


}
