/*
 * Sends the SDK's signed ad requests and ad-action reports to the cross-promotion server. Each
 * call starts from a fresh map of common device and game fields and adds its own fields. It then
 * signs the whole map with HMAC-SHA256 using SdkConfig.signKey and puts the signature in a header
 * before posting. AdHttpCallback turns the HTTP result into InitResponseCallback calls: a response
 * whose parsed bean reports success passes its data on, a server error passes its code and
 * description, and a transport failure is reported as code 1. SdkConfig must be filled in before
 * any request, because every field is read at call time.
 */
package com.wellevex.crosspromotion.network

import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.crosspromotion.bean.BaseAdSourceData
import com.wellevex.crosspromotion.bean.ResponseBean
import com.wellevex.crosspromotion.config.SdkConfig
import com.wellevex.crosspromotion.constant.ApiUrl
import com.wellevex.network.HttpUtils
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

internal object AdApi {

    val instance = AdRequester()

    class AdRequester {

        // Signs the JSON text of the full parameter map, so callers must add every field before
        // signing for it to be covered.
        private fun signParams(params: Map<String, Any>): String {
            JSONObject(params).also { jsonObject ->
                return SecurityUtils.HMAC_SHA256(SdkConfig.signKey, jsonObject.toString())
            }
        }

        // Builds a new map on each call, so the time and device fields reflect the moment of the
        // request.
        private fun buildCommonParams() = HashMap<String, Any>().also {
            it["gameID"] = SdkConfig.gameId
            it["aid"] = SdkConfig.aid
            it["platform"] = "ANDROID"
            val locale = Locale.getDefault()
            // Chinese is split by country: zh with CN sends zh, and zh with TW sends zh-Hant. Any
            // other language sends its bare code, such as en.
            it["lang"] = if (locale.language == "zh") {
                if ("CN" == locale.country) {
                    "zh"
                } else {
                    "zh-Hant"
                }
            } else {
                locale.language
            }
            it["udid"] = SdkConfig.udid
            it["sv"] = "1.6.0"
            it["dmodel"] = DeviceUtils.getDeviceModel()
            it["sysVer"] = DeviceUtils.getSystemVersion()
            // Unix time in whole seconds; for example, 1700000000500 ms becomes 1700000000.
            it["time"] = System.currentTimeMillis() / 1000
        }

        // Asks the server for an ad of the given type, with needIcon sent as a flag alongside the
        // common fields.
        fun requestAd(type: Int, needIcon: Boolean, callback: InitResponseCallback?) {
            buildCommonParams().also {
                it["type"] = type
                it["needIcon"] = needIcon
                // The signature is computed after type and needIcon are added, so both are covered
                // by it.
                HashMap<String, String>().also { headers ->
                    headers["Nosdk-Sign"] = signParams(it)
                    sendRequest(ApiUrl.getRequestAdUrl(), headers, it, callback)
                }
            }
        }

        // Reports an action on an ad, identifying the ad by its type, ad id and target game id,
        // all of which are signed below.
        fun uploadAdAction(adSourceData: BaseAdSourceData, actionType: Int, callback: InitResponseCallback?) {
            buildCommonParams().also {
                it["type"] = adSourceData.adType
                it["adsID"] = adSourceData.adId
                it["targetGameID"] = adSourceData.targetGameId
                it["actionType"] = actionType
                HashMap<String, String>().also { headers ->
                    headers["Nosdk-Sign"] = signParams(it)
                    sendRequest(ApiUrl.getUploadAdActionUrl(), headers, it, callback)
                }
            }
        }

        // Logs the URL and full parameter map to the debug view after handing the request to
        // HttpUtils.
        private fun sendRequest(url: String, headers: Map<String, String>, params: Map<String, Any?>, callback: InitResponseCallback?) {
            HttpUtils.post(url, headers, params, AdHttpCallback(url, callback))
            DebugViewManager.logWithTime(LogType.NET_LOG, "CrossPromotionRequest\nUrl: $url\nParams: $params")
        }

        class AdHttpCallback(private val url: String, private val listener: InitResponseCallback?) : HttpUtils.Callback {

            /**
             * The HTTP code is replaced by 1 for the listener and kept only in the debug log.
             */
            override fun onFailure(code: Int, msg: String) {
                listener?.onFailure(1, msg)
                DebugViewManager.logWithTime(LogType.NET_LOG, "CrossPromotionResponse\nUrl: $url, Failed: code = $code, msg = $msg")
            }

            /**
             * Parses the body with ResponseBean.format and routes it to the listener by its
             * success flag. The raw body is logged whether or not the server reported success.
             */
            override fun onSuccess(content: String) {
                ResponseBean.format(content).also { bean ->
                    if (bean.isSuccess()) {
                        listener?.onSuccess(bean.data)
                    } else {
                        listener?.onFailure(bean.code, bean.desc)
                    }
                }
                DebugViewManager.logWithTime(LogType.NET_LOG, "CrossPromotionResponse\nUrl: $url, Success: $content")
            }
        }
    }
}
