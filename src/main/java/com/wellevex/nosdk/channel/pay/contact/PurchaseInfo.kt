/*
 * Purchase record bound to the ChannelType given at construction, which is its only immutable
 * field; the rest are mutable with empty or zero defaults. OrderService.createOrder produces it,
 * PayService returns it from fetchPurchases and queryOrder, and submitPurchase takes it.
 */
package com.wellevex.nosdk.channel.pay.contact

import com.wellevex.nosdk.channel.ChannelType

class PurchaseInfo(val payChannel: ChannelType) {
    var sdkAccountId: String = ""
    var sdkOrderId: String = ""
    var purchaseToken: String = ""
    var channelOrderId: String = ""
    var channelProductId: String = ""
    var channelOrderInfo: String = ""
    var price: Long = 0
    var priceCurrencyCode: String = ""

    /**
     * Prints every field on one line, including purchaseToken.
     */
    override fun toString(): String {
        return "PurchaseInfo(payChannel=$payChannel, sdkAccountId='$sdkAccountId', sdkOrderId='$sdkOrderId', purchaseToken='$purchaseToken', channelOrderId='$channelOrderId', channelProductId='$channelProductId', channelOrderInfo='$channelOrderInfo', price=$price, priceCurrencyCode='$priceCurrencyCode')"
    }


}
