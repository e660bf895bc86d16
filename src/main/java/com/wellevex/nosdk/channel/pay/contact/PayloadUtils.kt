/*
 * Builds the payload string for a purchase from an SDK order id and a GoodsInfo, and tests strings
 * for commas. buildPayload yields either a record of six comma-joined fields or the bare order id.
 * isCommaSeparated can therefore tell the two apart, unless the order id itself contains a comma.
 */
package com.wellevex.nosdk.channel.pay.contact

import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.env.Environment
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.GoodsInfo
import java.util.Locale

class PayloadUtils {

    companion object PayloadHelper {
        // Joins order id, price, currency, discount price, environment and period count;
        // falls back to the plain order id when longer than 64 characters or on error.
        fun buildPayload(sdkOrderId: String, subProductInfo: GoodsInfo): String {
            var payload = sdkOrderId
            try {
                // Micros are divided by 1,000,000 and formatted with Locale.US so the decimal mark
                // stays a dot and adds no comma to the record; for example, 4990000 becomes
                // "4.99".
                val price = String.format(
                    Locale.US,
                    "%.2f",
                    subProductInfo.priceMicros / 1000000.0
                )
                val offerToken = subProductInfo.discountInfo

                val discountPriceMicros = when {
                    offerToken == null -> ""
                    // A zero discount gives "0" rather than "0.00", while no discount leaves this
                    // field and numberOfPeriods empty.
                    offerToken.discountPriceMicros == 0L -> "0"
                    else -> String.format(
                        Locale.US,
                        "%.2f",
                        offerToken.discountPriceMicros / 1000000.0
                    )
                }

                val numberOfPeriods = offerToken?.numberOfPeriods?.toString() ?: ""
                val env = when (EnvApiManager.currentEnv) {
                    Environment.QA1 -> "3"
                    Environment.PREVIEW -> "2"
                    else -> "1"
                }

                // Example: order "abc" at 4.99 USD with no discount, in an environment other than
                // QA1 or PREVIEW, gives "abc,4.99,USD,,1," with 16 characters.
                payload = "$sdkOrderId,$price,${subProductInfo.currencyCode},$discountPriceMicros,$env,$numberOfPeriods"
                LogUtils.d("payload: $payload length = ${payload.length}")

                if (payload.length > 64) {
                    LogUtils.d("payload length > 64, use sdkOrderId as payload")
                    payload = sdkOrderId
                }

            } catch (e: Exception) {
                e.printStackTrace()
                payload = sdkOrderId
            }
            LogUtils.d("payload = $payload")
            return payload
        }

        @JvmStatic
        fun isCommaSeparated(input: String?): Boolean {
            return input != null && input.contains(",")
        }
    }
}
