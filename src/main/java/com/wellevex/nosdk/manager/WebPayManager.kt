/*
 * Decides whether Google Play billing purchases may go through a web payment page instead, and
 * runs that page. checkWebPayAvailable makes one asynchronous server check and stores the result
 * in canWebPay along with the currency. recheckWebPay later repeats the check with that stored
 * currency just before paying, and it can only turn an open result off. startWebPay adds signed
 * order parameters from buildPayParams to the configured pay URL and opens it in OmniWebActivity.
 * The page's JavaScript messages are collected into a PayResult, and the caller gets one success
 * or failure when the web callback fires.
 */
package com.wellevex.nosdk.manager

import android.app.Activity
import android.os.Bundle
import com.wellevex.common.teatool.ObfucateStringUtil
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.GameLanguage
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import com.wellevex.nosdk.net.SuspendNetApi
import com.wellevex.nosdk.web.OmniUrl
import com.wellevex.nosdk.web.OmniWebOptions
import com.wellevex.nosdk.web.OmniWebOrientation
import com.wellevex.nosdk.web.OmniWebType
import com.wellevex.nosdk.web.activity.OmniWebActivity
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

object WebPayManager {

    /**
     * Set only after a successful check response. A failed request leaves it false, so the next
     * checkWebPayAvailable call tries again; once it is set, no further first checks run.
     */
    var hadCheckWebPay = false
    /**
     * Result of the last check. recheckWebPay returns false at once while it is false, so within
     * this object a closed result is never reopened once the first check has succeeded.
     */
    var canWebPay = false
    /**
     * Currency of the last checkWebPayAvailable call for Google billing, reused by recheckWebPay.
     * It is stored even when web pay is turned off in config.
     */
    private var payCurrency = ""

    @JvmStatic
    fun checkWebPayAvailable(payChannel: ChannelType, user: User, currency: String) {
        if (payChannel != ChannelType.PAY_GOOGLE_BILLING) return
        this.payCurrency = currency
        LogUtils.d("CurrencyCode = $currency, GameEnableWebPay=${GameConfig.enableWebPay}, sdkWebPayIsOpen=${SdkConfigStore.paymentConfig.paymentOpen}, hadCheck=$hadCheckWebPay")
        // Both the game flag and the SDK payment config must be on. Otherwise no request is made
        // and canWebPay keeps whatever value it had.
        if (GameConfig.enableWebPay && SdkConfigStore.paymentConfig.paymentOpen) {
            if (!hadCheckWebPay) {
                // 只检查1次
                BiLogger.logSdkEventWithParams("pay_track", EventParams.stepParams("check_webpay"))
                SdkApiRequests.checkWebPay(user, currency, object : SdkApiRequests.ResultCallback {
                    override fun onSuccess2(body: JSONObject?) {
                        hadCheckWebPay = true
                        // A null body or a missing isOpen field counts as closed.
                        canWebPay = body?.optBoolean("isOpen", false) ?: false
                        BiLogger.logSdkEventWithParams(
                                "pay_track",
                                BiEvents.stepCodeEvent("check_webpay_success", if (canWebPay) 1 else 0)
                        )
                        LogUtils.d("Check web pay success, canWebPay = $canWebPay")
                    }

                    override fun onFailure(code: Int, msg: String?) {
                        LogUtils.d("Check web pay failed. code = $code, msg = $msg")
                        BiLogger.logSdkEventWithParams("pay_track", EventParams.stepErrorParams("check_webpay_fail", code, msg))
                    }

                })
            }
        }

    }

    @JvmStatic
    suspend fun recheckWebPay(type: ChannelType, user: User): Boolean {
        if (type != ChannelType.PAY_GOOGLE_BILLING) return false
        if (!GameConfig.enableWebPay) {
            LogUtils.d("Game disable web pay.")
            return false
        }
        // Only re-check when the first check reported web pay as open
        if (!canWebPay) return false

        BiLogger.logSdkEventWithParams("pay_track", EventParams.stepParams("again_check_webpay"))
        // Uses the currency remembered by checkWebPayAvailable rather than one passed in.
        val res = SuspendNetApi.requestUserString(user, payCurrency)
        return if (res.success) {
            val body = res.data as JSONObject?
            canWebPay = body != null && body.optBoolean("isOpen", false)
            BiLogger.logSdkEventWithParams("pay_track", EventParams.stepErrorParams("again_check_webpay_success", if (canWebPay) 1 else 0,
                    SdkConfigStore.paymentConfig.payUrl))
            canWebPay
        } else {
            BiLogger.logSdkEventWithParams("pay_track", EventParams.stepErrorParams("again_check_webpay_fail", res.code, res.message))
            false
        }
    }

    @JvmStatic
    fun startWebPay(activity: Activity, params: PaymentParams, callback: SdkPaymentCallback) {
        val cfg = SdkConfigStore
        val webPayUrl = cfg.paymentConfig.payUrl
        // A blank URL fails with code 10010, and no page or web callback is set up.
        if (webPayUrl.isBlank()) {
            callback.onPaymentFailure(null, 10010, "the pay url is blank.")
            return
        }

        // The parameters are joined with & when the configured URL already has a query. For
        // example, a URL ending in ?a=1 becomes ...?a=1&sign=...; otherwise ? starts the query.
        val url = if (webPayUrl.contains("?")) {
            "$webPayUrl&${buildPayParams(params)}"
        } else {
            "$webPayUrl?${buildPayParams(params)}"
        }
        LogUtils.d("use web to pay, pay web url = $url")
        val omniUrl = OmniUrl(url, false, true)
        val options = OmniWebOptions()
        options.type = OmniWebType.PAY
        options.orientation = OmniWebOrientation.PORTRAIT
        options.topBarColor = cfg.paymentConfig.navBarColor
        options.titleColor = cfg.paymentConfig.titleColor
        // Shared between the JavaScript handler below, which fills it, and the close callback,
        // which reads it. The last message received decides the outcome.
        val payResult = PayResult()
        OmniWebActivity.openWeb(activity, omniUrl, options, object : OnSdkSingleCallback<String?> {

            // Guards against the web layer invoking the callback more than once, so the caller
            // receives at most one result.
            private var called = false
            override fun onCallback(result: String?) {
                if (called) return
                called = true
                // Success is checked first, so a page that reported success and then sent
                // go_xsolla still reports success. Otherwise code 10029 maps to the unknown-result
                // failure. Any other code, including the initial -1 when no pay message arrived,
                // maps to 10009.
                if (payResult.success) {
                    callback.onPaymentSuccess(payResult.extras)
                } else if (payResult.code == 10029) {
                    callback.onPaymentFailure(null, 10029, "web pay result is unknown")
                } else {
                    callback.onPaymentFailure(null, 10009, "web pay fail, code=${payResult.code},msg=${payResult.message}")
                }
            }
        }) { data ->
            LogUtils.d("Pay web jsCall: $data")
            try {
                val jsObj = JSONObject(data)
                val action = jsObj.optString("action")
                if (action == "pay") {
                    val objData = jsObj.optJSONObject("data")
                    // If data is missing, success becomes false and the code keeps its previous
                    // value. If data exists without a code, optInt gives 0, and a missing msg
                    // gives an empty message.
                    payResult.success = objData?.optBoolean("success") ?: false
                    payResult.code = objData?.optInt("code") ?: payResult.code
                    payResult.message = objData?.optString("msg") ?: ""
                    if (payResult.success) {
                        // These keys are what the success callback receives. Missing fields become
                        // empty strings or a price of 0.
                        val extras = Bundle()
                        extras.putString("aid", objData?.optString("aid") ?: "")
                        extras.putString("sdk_order_id", objData?.optString("orderNum") ?: "")
                        extras.putString("channel_product_id", objData?.optString("productID") ?: "")
                        extras.putLong("price", objData?.optLong("price") ?: 0)
                        extras.putString("price_currency_code", objData?.optString("currency") ?: "")
                        extras.putString("game_ext_info", objData?.optString("extInfo") ?: "")
                        payResult.extras = extras
                    }
                    BiLogger.logSdkEventWithParams("pay_track", EventParams.stepErrorParams("get_webpay_result", payResult.code, payResult.message))
                } else if (action == "go_xsolla") {
                    LogUtils.d("web go xsolla.")
                    // Only the code changes here, so a later pay message can still replace it.
                    payResult.code = 10029
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun buildPayParams(params: PaymentParams): String {
        val gameCfg = GameConfig
        // A null game language is sent using the locale that GameLanguage gives for SYSTEM.
        val gameLang = gameCfg.gameLanguage ?: GameLanguage.SYSTEM
        val userData = UserDataStore.getInstance()
        // The signed string is a plain concatenation with no separators, in this fixed order. It
        // uses the raw extInfo rather than its URL-encoded form, so changing the order or the
        // encoding changes the sign.
        val str = userData.country + params.goodsId + params.goodsCount +
                params.serverId + params.extInfo + gameCfg.gameId
        // The sign is an HMAC-SHA256 of the order fields, keyed with the decrypted key
        val urlParams = StringBuilder("sign=${SecurityUtils.HMAC_SHA256(ObfucateStringUtil().decrypt(byteArrayOf(
                0, 19, 24, 62, -125, -87, 44, 15, -64, 75, -36, 54, -108, 27, -112, -35, 3, 118,
                7, 60, -3, 71, -28, 85, 70, 77, -48, -17, -46, -15, -12, -42)), str)}")
        // Only extInfo is URL-encoded; the other values go into the query as they are.
        urlParams.append("&goodsId=${params.goodsId}")
        urlParams.append("&goodsCount=${params.goodsCount}")
        urlParams.append("&serverId=${params.serverId}")
        urlParams.append("&gameProductId=${params.gameProductId}")
        urlParams.append("&extInfo=${URLEncoder.encode(params.extInfo, "utf-8")}")
        urlParams.append("&gameLang=${GameLanguage.getLocale(gameLang).language}")
        urlParams.append("&sysLang=${Locale.getDefault().language}")
        urlParams.append("&country=${userData.country}")
        urlParams.append("&city=${userData.city}")
        urlParams.append("&state=${userData.state}")
        return urlParams.toString()
    }

    /**
     * Holds the state of one web payment. code starts at -1, which marks that no pay or go_xsolla
     * message has arrived.
     */
    private class PayResult {
        var success = false
        var code = -1
        var message = ""
        var extras: Bundle? = null
    }
}
