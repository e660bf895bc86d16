/*
 * Holds payment page display settings that only updateFromJson can set; a null object leaves every
 * value as it was, and a missing string key reads as an empty string.
 */
package com.wellevex.nosdk.config

import org.json.JSONObject

class PaymentUiConfig {
    var paymentOpen: Boolean = false
        private set
    var payUrl: String = ""
        private set
    var navBarColor: String = ""
        private set
    var titleColor: String = ""
        private set

    fun updateFromJson(json: JSONObject?) {
        val payments = json ?: return
        paymentOpen = payments.optBoolean("isOpen", false)
        payUrl = payments.optString("payUrl")
        navBarColor = payments.optString("navBarColor")
        titleColor = payments.optString("titleColor")
    }
}
