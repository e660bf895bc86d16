/*
 * Records the outcome of an ad-action upload as an analytics event, tagged with the ad's type and
 * the action type given at construction. Failures also carry the error code and message.
 */
package com.wellevex.crosspromotion.utils

import com.wellevex.crosspromotion.bean.BaseAdSourceData
import com.wellevex.crosspromotion.bi.BiReporter
import com.wellevex.crosspromotion.network.InitResponseCallback
import org.json.JSONObject

internal class ActionUploadCallback(private val adSourceData: BaseAdSourceData, private val actionType: Int) :
    InitResponseCallback {

    /**
     * The payload is unused, and the event name matches ShowUploadCallback's.
     */
    override fun onSuccess(obj: JSONObject?) {
        // bi
        BiReporter.logEvent(
            "ad_upload_action_success", mapOf(
                Pair("ad_type", adSourceData.adType),
                Pair("ad_action_type", actionType)
            )
        )
    }

    override fun onFailure(code: Int, msg: String) {
        // bi
        BiReporter.logEvent(
            "ad_upload_action_fail", mapOf(
                Pair("ad_type", adSourceData.adType),
                Pair("ad_action_type", actionType),
                Pair("error_code", code),
                Pair("error_msg", msg)
            )
        )
    }
}
