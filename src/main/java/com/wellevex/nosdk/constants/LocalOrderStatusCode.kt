/*
 * Lists local order states, each pairing a numeric orderStatusCode with a Chinese description in
 * text.
 */
package com.wellevex.nosdk.constants

/**
 * The states run from no order through initialisation, verification, payment and shipping to
 * refund, cancellation, completion or discard.
 */
enum class LocalOrderStatusCode(val orderStatusCode: Int, val text: String) {
    ORDER_STATUS_NULL(100, "没下过单"),
    ORDER_STATUS_INIT(101, "订单初始化"),
    ORDER_STATUS_VERIFY_FINISH(102, "订单凭证校验完成"),
    ORDER_STATUS_VERIFY_ERROR(103, "订单凭证校验失败"),
    ORDER_STATUS_REPAIR(104, "订单人工补单"),
    ORDER_STATUS_SHIP_FINISH(105, "订单发货完成"),
    ORDER_STATUS_SHIP_ERROR(106, "订单发货失败"),
    ORDER_STATUS_CANCEL(107, "订单取消"),
    ORDER_STATUS_ABNORMAL(108, "订单异常"),
    ORDER_STATUS_REFUND(109, "订单退款"),
    ORDER_STATUS_REFUND_SHIP_FINISH(110, "退款通知完成"),
    ORDER_STATUS_RECEIPT_UN_REPORT(111, "订单已消费，但未通知服务器"),
    ORDER_STATUS_PAY(113, "订单已支付"),
    ORDER_STATUS_PENDING(114, "订单Pending状态"),
    ORDER_STATUS_COMPLETE(115, "订单完成"),
    ORDER_STATUS_DISCARD(116, "废单")
}
