/*
 * Records the outcome of uploading a show action as an analytics event, always with action type 1
 * and the ad's type. Failures add the error code and message.
 */
package com.wellevex.crosspromotion.utils

import com.wellevex.crosspromotion.bean.BaseAdSourceData
import com.wellevex.crosspromotion.bi.BiReporter
import com.wellevex.crosspromotion.network.InitResponseCallback
import org.json.JSONObject

internal class ShowUploadCallback(private val adSourceData: BaseAdSourceData) : InitResponseCallback {

    /**
     * Uses the same event name as ActionUploadCallback, so shows and clicks are told apart only by
     * ad_action_type.
     */
    override fun onSuccess(obj: JSONObject?) {
        // bi
        BiReporter.logEvent(
            "ad_upload_action_success", mapOf(
                Pair("ad_type", adSourceData.adType),
                Pair("ad_action_type", 1)
            )
        )
    }

    override fun onFailure(code: Int, msg: String) {
        // bi
        BiReporter.logEvent(
            "ad_upload_action_fail", mapOf(
                Pair("ad_type", adSourceData.adType),
                Pair("ad_action_type", 1),
                Pair("error_code", code),
                Pair("error_msg", msg)
            )
        )
    }
}
