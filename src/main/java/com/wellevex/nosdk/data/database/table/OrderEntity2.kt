package com.wellevex.nosdk.data.database.table

/**
 * One payment order as stored on the device (table `nsdk_order`), from creation on the server to its verification.
 * status: 0 new, 1 paid, 2 consumed, 3 verified, 4 pending.
 */
class OrderEntity2 {
    var id: Long = 0
    var sn: String = ""
    var accountId: String = ""
    var channelId: Int = 0
    var channelText: String = ""
    var channelProductId: String = ""
    var channelGroupId: String = ""
    var goodsId: Long = 0
    var goodsCount: Int = 0
    var gameExtInfo: String = ""
    var channelOrderId: String = ""
    var channelOrderInfo: String = ""
    var price: Long = 0
    var priceCurrencyCode: String = ""
    var status: Int = 0
    var verified: Boolean = false
    var retryCount: Int = 0
    var amazonUserId: String = ""
    var createTime: Long = 0
    var updateTime: Long = 0

    /** The same order id under the names the channels use. */
    var sdkOrderId: String
        get() = sn
        set(value) { sn = value }
    var orderId: String
        get() = sn
        set(value) { sn = value }
    var payChannelId: Int
        get() = channelId
        set(value) { channelId = value }
    var state: Int
        get() = status
        set(value) { status = value }
    var sdkAccountId: String
        get() = accountId
        set(value) { accountId = value }
    var channelPrice: Long
        get() = price
        set(value) { price = value }
    var channelCurrencyCode: String
        get() = priceCurrencyCode
        set(value) { priceCurrencyCode = value }
    var pendingSync: Boolean
        get() = verified
        set(value) { verified = value }

    /** The store's receipt, as the server verifies it. */
    fun getTokenBytes(): ByteArray = channelOrderInfo.toByteArray()

    override fun toString(): String =
        "OrderEntity2(id=$id, sn='$sn', accountId='$accountId', channelId=$channelId, channelProductId='$channelProductId', " +
            "goodsId=$goodsId, goodsCount=$goodsCount, channelOrderId='$channelOrderId', price=$price, " +
            "priceCurrencyCode='$priceCurrencyCode', status=$status, verified=$verified, retryCount=$retryCount)"
}
