/*
 * Builds and sends the signed POST requests the ad SDK makes to its backend. Every request method
 * other than post itself first runs checkCommonParam, which caches the package name, fetches the
 * device UDID once, and then continues on a worker thread. There a fresh body of common device and
 * game fields is merged with request-specific fields. The body is signed into the Nosdk-Sign
 * header and handed to post. packageName and udid are shared companion state read by every later
 * body, and HandlerHttpCallback turns raw responses into RequestCallback results.
 */
package com.wellevex.ad.net

import android.content.Context
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.common.utils.UDIDUtils
import com.wellevex.network.HttpUtils
import com.wellevex.nosdk.config.GameConfig
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

class ApiRequestManager {

    companion object {

        /**
         * Filled lazily by checkCommonParam, so bodies built before the first request carry an
         * empty pk.
         */
        private var packageName = ""


        var udid: String = ""

        @JvmStatic
        fun createCommonRequestData(context: Context): MutableMap<String, Any> {
            val map = HashMap<String, Any>()
            map["gameID"] = GameConfig.gameId
            map["platform"] = "ANDROID"
            map["lang"] = getLanguage()
            map["udid"] = udid
            map["sv"] = "2.4.3"
            map["dmodel"] = DeviceUtils.getDeviceModel()
            map["dbrand"] = DeviceUtils.getDeviceBrand()
            map["sysVer"] = DeviceUtils.getSystemVersion()
            map["country"] = SpUtils.getString(context, "country")
            map["time"] = System.currentTimeMillis() / 1000
            map["pk"] = packageName
            return map
        }

        /**
         * Only Chinese is split by region. zh_CN gives "zh", zh_TW or zh_HK give "zh-Hant", and
         * any other locale, e.g. en_US, gives its bare language code "en".
         */
        private fun getLanguage(): String {
            val locale: Locale = Locale.getDefault()
            val language: String = if (locale.language == Locale.CHINESE.language) {
                if ("CN" == locale.country) {
                    "zh"
                } else {
                    "zh-Hant"
                }
            } else {
                locale.language
            }
            return language
        }

        /**
         * Both branches run the callback on a worker thread, so request building never runs on the
         * caller's thread. The UDID is fetched only while udid is blank, so a blank result
         * triggers a new fetch next time.
         */
        private fun checkCommonParam(context: Context, completeCallback: () -> Unit) {
            if (packageName.isBlank()) {
                packageName = context.packageName
            }
            if (udid.isBlank()) {
                UDIDUtils.getUDID(context) {
                    udid = it
                    ThreadHelper.postWorkThread {
                        completeCallback.invoke()
                    }
                }
            } else {
                ThreadHelper.postWorkThread {
                    completeCallback.invoke()
                }
            }
        }

        /**
         * The signature is an HMAC-SHA256, keyed by the game key, over the JSON form of the body.
         * It must be computed after every body field is added, because later additions would not
         * be covered.
         */
        internal fun getSign(params: Map<String, Any>): String {
            return SecurityUtils.HMAC_SHA256(GameConfig.gameKey, JSONObject(params).toString())
        }

        @JvmStatic
        fun post(
            url: String,
            header: Map<String, String>,
            param: Map<String, Any>,
            callback: RequestCallback?
        ) {
            // The debug log is written right after the request is handed off, whatever its
            // outcome.
            HttpUtils.post(url, header, param, HandlerHttpCallback(url, callback), false)
            DebugViewManager.logWithTime(LogType.NET_LOG, "WellevexAdsRequest\nUrl: $url\nParams: $param")
        }

        @JvmStatic
        fun requestWithCommonParam(
            context: Context,
            url: String,
            param: Map<String, Any>?,
            header: Map<String, String>?,
            callback: RequestCallback?
        ) {
            checkCommonParam(context = context) {
                val body = createCommonRequestData(context)
                // Caller params are merged after the common fields, so a key such as time given by
                // the caller replaces the common value and is signed.
                if (param?.isNotEmpty() == true) {
                    body.putAll(param)
                }
                val headers = HashMap<String, String>()
                headers["Nosdk-Sign"] = getSign(body)
                // Caller headers are merged after the signature, so a caller-supplied Nosdk-Sign
                // replaces the computed one.
                if (header?.isNotEmpty() == true) {
                    headers.putAll(header)
                }
                post(url, headers, body, callback)
            }
        }

        /**
         * 请求拉取 API
         */
        @JvmStatic
        fun initRequest(context: Context, mediation: String, onCallback: OnCallback<JSONObject>) {
            checkCommonParam(context) {
                LogUtils.d("initRequest")
                val body = createCommonRequestData(context)
                body["mediation"] = mediation
                val headers = HashMap<String, String>()
                headers["Nosdk-Sign"] = getSign(body)

                post(
                    ApiUrl.initUrl, headers, body, InitRequestCallback(onCallback)
                )
            }
        }

        /**
         * 请求广告配置
         */
        @JvmStatic
        fun getAdConfigRequest(
            context: Context, body: Map<String, Any>, onCallback: OnCallback<JSONObject>
        ) {
            checkCommonParam(context) {
                LogUtils.d("getAdConfigRequest")
                val commonBody = createCommonRequestData(context)
                // Request fields override common fields of the same name before signing.
                commonBody.putAll(body)
                val headers = HashMap<String, String>()
                headers["Nosdk-Sign"] = getSign(commonBody)

                // Headers are not part of the signature, so adding Content-Type after signing does
                // not change it.
                headers["Content-Type"] = "application/json"

                post(
                    ApiUrl.adConfigUrl, headers, commonBody, AdConfigRequestCallback(onCallback)
                )
            }
        }

        /**
         * 多placementID 配置
         */
        @JvmStatic
        fun getMultiPlacementIDConfig(
            context: Context, mediation: String, onCallback: OnCallback<JSONObject>
        ) {
            checkCommonParam(context) {
                LogUtils.d("getMultiPlacementID config")
                val body = createCommonRequestData(context)
                body["mediation"] = mediation
                val headers = HashMap<String, String>()
                headers["Nosdk-Sign"] = getSign(body)

                post(
                    ApiUrl.multiPlacementIDUrl,
                    headers,
                    body,
                    MultiPlacementIdRequestCallback(onCallback)
                )
            }
        }

        @JvmStatic
        fun getAdsSegments(
            context: Context, accountId: String, mediation: String, requestCallback: RequestCallback
        ) {
            val param = HashMap<String, Any>()
            param["aid"] = accountId
            param["mediation"] = mediation
            requestWithCommonParam(
                context = context,
                url = ApiUrl.segmentsUrl,
                param = param,
                header = null,
                callback = requestCallback
            )
        }

        @JvmStatic
        fun getDefaultAdConfig(context: Context, requestCallback: RequestCallback) {
            val param = HashMap<String, Any>()
            // Sends "landscape" or "portrait" according to the current screen orientation.
            param["orientation"] = if (DeviceUtils.isLandscape(context)) "landscape" else "portrait"
            requestWithCommonParam(
                context = context,
                url = ApiUrl.defaultAdConfigUrl,
                param = param,
                header = null,
                callback = requestCallback
            )
        }

        /**
         * Parses the body with ResponseBean.format and reports a server-side failure with the
         * server's code and description. A transport failure is always reported as -1, and the
         * HTTP code is kept only in the debug log.
         */
        private class HandlerHttpCallback(private val url: String, private val callback: RequestCallback?): HttpUtils.Callback {
            override fun onSuccess(content: String) {
                val res = ResponseBean.format(content)
                if (res.isSuccess) {
                    callback?.onSuccess(res.data)
                } else {
                    callback?.onFailure(res.code, res.desc)
                }
                DebugViewManager.logWithTime(LogType.NET_LOG, "WellevexAdsResponse\nUrl: $url, Success: $content")
            }

            override fun onFailure(code: Int, msg: String) {
                callback?.onFailure(-1, msg)
                DebugViewManager.logWithTime(LogType.NET_LOG, "WellevexAdsResponse\nUrl: $url, Failed: code = $code, msg = $msg")
            }

        }

    }

}
