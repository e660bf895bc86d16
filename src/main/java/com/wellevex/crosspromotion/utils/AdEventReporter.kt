/*
 * Wraps an optional AdListener. Each lifecycle event is first logged as an analytics event and
 * then forwarded to the wrapped listener with the same arguments. Clicks and shows also upload an
 * action to the server through AdApi: clicks use the click type as the action type, and shows use
 * the fixed value 1. ActionUploadCallback or ShowUploadCallback records the result of each upload.
 * With a null listener, the analytics and uploads still happen.
 */
package com.wellevex.crosspromotion.utils

import com.wellevex.crosspromotion.bean.BaseAdSourceData
import com.wellevex.crosspromotion.bi.BiReporter
import com.wellevex.crosspromotion.listener.AdListener
import com.wellevex.crosspromotion.network.AdApi

internal class AdEventReporter(private val listener: AdListener?) : AdListener {

    override fun onAdClicked(adSourceData: BaseAdSourceData) {
        // Only a clickType of 2 logs ad_clicked, but every click, whatever its type, is still
        // uploaded below.
        if (adSourceData.clickType == 2) {
            // bi
            BiReporter.logEvent(
                "ad_clicked", mapOf(
                    Pair("ad_type", adSourceData.adType),
                    Pair("show_icon", adSourceData.targetIcon)
                )
            )
        }
        // The click type is sent as the action type, so a clickType of 2 uploads actionType 2.
        adSourceData.clickType.also { actionType ->
            // bi
            BiReporter.logEvent(
                "ad_upload_action", mapOf(
                    Pair("ad_type", adSourceData.adType),
                    Pair("ad_action_type", actionType)
                )
            )
            // 行为上报
            AdApi.instance.uploadAdAction(adSourceData, actionType, ActionUploadCallback(adSourceData, actionType))
        }
        // Forwarded as soon as the upload is started, without waiting for its result.
        listener?.onAdClicked(adSourceData)
    }

    override fun onAdClosed(adSourceData: BaseAdSourceData) {
        // bi
        BiReporter.logEvent(
            "ad_closed", mapOf(
                Pair("ad_type", adSourceData.adType),
                Pair("show_icon", adSourceData.targetIcon)
            )
        )

        listener?.onAdClosed(adSourceData)
    }

    /**
     * Failures carry no ad data, so only the type, code and message are logged.
     */
    override fun onAdFailedToLoad(adType: Int, errorCode: Int, msg: String) {
        // bi
        BiReporter.logEvent(
            "ad_loaded_failed", mapOf(
                Pair("ad_type", adType),
                Pair("error_code", errorCode),
                Pair("error_msg", msg)
            )
        )

        listener?.onAdFailedToLoad(adType, errorCode, msg)
    }

    override fun onAdFailedToShow(adType: Int, errorCode: Int, msg: String) {
        // bi
        BiReporter.logEvent(
            "ad_showed_failed", mapOf(
                Pair("ad_type", adType),
                Pair("error_code", errorCode),
                Pair("error_msg", msg)
            )
        )

        listener?.onAdFailedToShow(adType, errorCode, msg)
    }

    override fun onAdLoaded(adSourceData: BaseAdSourceData) {
        // bi
        BiReporter.logEvent(
            "ad_loaded", mapOf(
                Pair("ad_type", adSourceData.adType),
                Pair("show_icon", adSourceData.targetIcon)
            )
        )

        listener?.onAdLoaded(adSourceData)
    }

    /**
     * A show always uploads action type 1, the same value ShowUploadCallback logs with its result.
     */
    override fun onAdShowed(adSourceData: BaseAdSourceData) {
        // bi
        BiReporter.logEvent(
            "ad_showed", mapOf(
                Pair("ad_type", adSourceData.adType),
                Pair("show_icon", adSourceData.targetIcon)
            )
        )

        // bi
        BiReporter.logEvent(
            "ad_upload_action", mapOf(
                Pair("ad_type", adSourceData.adType),
                Pair("ad_action_type", 1)
            )
        )
        // 行为上报
        AdApi.instance.uploadAdAction(adSourceData, 1, ShowUploadCallback(adSourceData))

        listener?.onAdShowed(adSourceData)
    }
}
