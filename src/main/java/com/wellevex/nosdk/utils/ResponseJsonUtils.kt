/*
 * Builds the JSON strings handed back to the game for goods lists and other list results. It also
 * translates the server's order status enum into the local one.
 */
package com.wellevex.nosdk.utils

import com.wellevex.nosdk.bean.GoodsInfo
import com.wellevex.nosdk.constants.LocalOrderStatusCode
import com.wellevex.nosdk.constants.OrderStatus
import org.json.JSONObject

/**
 * @desc    组织各种需要传递给游戏的消息json
 */
class ResponseJsonUtils {
    companion object {
        @JvmStatic
        fun buildResponse(data: JSONObject?, msg: String): String {
            var result = JSONObject()
            if (data == null) {
                result.put("success", false)
                result.put("list", "[]")
                result.put("msg", msg)
            } else {
                result.put("success", true)
                result.put("list", data.optJSONArray("list"))
                result.put("msg", "Success")
            }
            return result.toString()
        }

        @JvmStatic
        fun buildListResponse(
            success: Boolean,
            msg: String,
            productList: List<GoodsInfo>?
        ): String {
            var result = ""
            try {
                val resultObj = JSONObject()
                resultObj.put("data", GoodsInfo.toJsonArray(productList))
                resultObj.put("success", success)
                resultObj.put("msg", msg)
                result = resultObj.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * 将后台订单状态转换成本地订单状态
         */
        fun toLocalOrderStatus(serverOrderStatusCode: OrderStatus): LocalOrderStatusCode {
            return when (serverOrderStatusCode) {
                OrderStatus.ORDER_STATUS_INIT -> LocalOrderStatusCode.ORDER_STATUS_INIT
                // 已验单
                OrderStatus.ORDER_STATUS_VERIFY_FINISH -> LocalOrderStatusCode.ORDER_STATUS_VERIFY_FINISH
                // 验单失败
                OrderStatus.ORDER_STATUS_VERIFY_ERROR -> LocalOrderStatusCode.ORDER_STATUS_VERIFY_ERROR
                // 修复中
                OrderStatus.ORDER_STATUS_REPAIR -> LocalOrderStatusCode.ORDER_STATUS_REPAIR
                // 已发货,发货成功
                OrderStatus.ORDER_STATUS_SHIP_FINISH -> LocalOrderStatusCode.ORDER_STATUS_SHIP_FINISH
                // 发货失败
                OrderStatus.ORDER_STATUS_SHIP_ERROR -> LocalOrderStatusCode.ORDER_STATUS_SHIP_ERROR
                // 已完成
                OrderStatus.ORDER_STATUS_COMPLETE -> LocalOrderStatusCode.ORDER_STATUS_COMPLETE
                // 可取消
                OrderStatus.ORDER_STATUS_CANCEL -> LocalOrderStatusCode.ORDER_STATUS_CANCEL
                // 系统异常
                OrderStatus.ORDER_STATUS_ABNORMAL -> LocalOrderStatusCode.ORDER_STATUS_ABNORMAL
                // 已退款
                OrderStatus.ORDER_STATUS_REFUND -> LocalOrderStatusCode.ORDER_STATUS_REFUND
                // 已入库
                OrderStatus.ORDER_STATUS_REFUND_SHIP_FINISH -> LocalOrderStatusCode.ORDER_STATUS_REFUND_SHIP_FINISH
                // 订单丢弃
                OrderStatus.ORDER_STATUS_DISCARD -> LocalOrderStatusCode.ORDER_STATUS_DISCARD
            }
        }
    }
}
