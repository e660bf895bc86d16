/*
 * Parses order records from JSON. Each order's "sn", "status" and "productID" fields are read, and
 * the status code is mapped to a local order status.
 */
package com.wellevex.nosdk.bean

import com.wellevex.nosdk.constants.LocalOrderStatusCode
import com.wellevex.nosdk.constants.OrderStatus
import com.wellevex.nosdk.utils.ResponseJsonUtils

import org.json.JSONArray
import org.json.JSONObject

class QueryOrderInfo {

    var goodsId = 0 // 商品id

    var channelProductId = "" //渠道商品id

    var channelId = 0 //渠道id

    var sdkOrderId = ""

    var sdkOrderStatus = LocalOrderStatusCode.ORDER_STATUS_INIT

    override fun toString(): String {
        return "QueryOrderInfo(goodsId=$goodsId, channelProductId='$channelProductId', channelId=$channelId, sdkOrderId='$sdkOrderId', sdkOrderState=$sdkOrderStatus)"
    }

    companion object {
        /**
         * Null input returns null. goodsId and channelId are not read from the JSON, so they stay
         * 0.
         */
        fun parseOrder(json: JSONObject?): QueryOrderInfo? {
            if (json == null) return null
            return QueryOrderInfo().apply {
                sdkOrderId = json.optString("sn")
                // The integer status is turned into an OrderStatus and then into a local status
                // code, and a missing "status" reads as 0.
                sdkOrderStatus = ResponseJsonUtils.toLocalOrderStatus(
                    OrderStatus.fromCode(json.optInt("status"))
                )
                channelProductId = json.optString("productID", "")
            }
        }

        fun parseOrders(array: JSONArray?): List<QueryOrderInfo>? {
            // A null or empty array returns null rather than an empty list.
            if (array == null || array.length() == 0) return null

            val orders = mutableListOf<QueryOrderInfo>()

            for (i in 0 until array.length()) {
                // Elements that are not JSON objects give null from optJSONObject and are skipped,
                // so [{"sn":"a"}, 5] yields one order.
                parseOrder(array.optJSONObject(i))?.also {
                    orders.add(it)
                }
            }
            return orders
        }
    }

}
