/*
 * Lists the order lifecycle states, each paired with a numeric code and a Chinese label, and turns
 * a numeric code back into its state.
 */
package com.wellevex.nosdk.constants

/**
 * 订单状态常量
 */
enum class OrderStatus(private val code: Int, private val label: String) {
    ORDER_STATUS_INIT(1, "订单初始化"),
    ORDER_STATUS_VERIFY_FINISH(2, "订单凭证校验完成"),
    ORDER_STATUS_VERIFY_ERROR(3, "订单凭证校验失败"),
    ORDER_STATUS_REPAIR(4, "订单人工补单"),
    ORDER_STATUS_SHIP_FINISH(5, "订单发货完成"),
    ORDER_STATUS_SHIP_ERROR(6, "订单发货失败"),
    ORDER_STATUS_COMPLETE(7, "订单完成"),
    ORDER_STATUS_CANCEL(8, "订单取消"),
    ORDER_STATUS_ABNORMAL(9, "订单异常"),
    ORDER_STATUS_REFUND(10, "订单退款"),
    ORDER_STATUS_REFUND_SHIP_FINISH(11, "退款通知完成"),
    ORDER_STATUS_DISCARD(12, "废单");

    companion object {
        /** 根据code获取对应的订单状态 */
        fun fromCode(code: Int): OrderStatus {
            // Codes are matched as literals here rather than read from each constant's code, so a
            // new constant needs its own branch; any unmatched code, such as 0 or 13, yields
            // ORDER_STATUS_INIT.
            return when (code) {
                1 -> ORDER_STATUS_INIT
                2 -> ORDER_STATUS_VERIFY_FINISH
                3 -> ORDER_STATUS_VERIFY_ERROR
                4 -> ORDER_STATUS_REPAIR
                5 -> ORDER_STATUS_SHIP_FINISH
                6 -> ORDER_STATUS_SHIP_ERROR
                7 -> ORDER_STATUS_COMPLETE
                8 -> ORDER_STATUS_CANCEL
                9 -> ORDER_STATUS_ABNORMAL
                10 -> ORDER_STATUS_REFUND
                11 -> ORDER_STATUS_REFUND_SHIP_FINISH
                12 -> ORDER_STATUS_DISCARD
                else -> ORDER_STATUS_INIT // 默认值
            }
        }
    }
}
