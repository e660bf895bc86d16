package com.wellevex.nosdk.data.database.table

/**
 * A store product's price, cached per channel and sku (table `local_record`).
 */
class OrderEntity {
    var channelId: Int = 0
    var sku: String = ""
    var price: Long = 0
    var currency: String = ""
    var originalJson: String = ""
    var symbolPrice: String = ""
}
