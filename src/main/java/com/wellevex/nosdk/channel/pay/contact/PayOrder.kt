/*
 * Mutable holder for the fields of one order, starting in PAY mode with empty strings, zero
 * createdTime and null productIds.
 */
package com.wellevex.nosdk.channel.pay.contact

class PayOrder {
    var payType: PayMode = PayMode.PAY
    var accountId: String = ""
    var orderId: String = ""
    var createdTime = 0L
    var productId: String = ""
    var channelOrderId: String = ""
    var remark: String = ""
    var productIds: List<String>? = null
}
