/*
 * Declares the coroutine contract for order work: querySubProducts turns one GoodsInfo list into
 * another, and createOrder turns a PayOrder into a PurchaseInfo.
 */
package com.wellevex.nosdk.channel.pay

import com.wellevex.nosdk.bean.GoodsInfo
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.channel.pay.contact.PayOrder
import com.wellevex.nosdk.channel.pay.contact.PurchaseInfo

interface OrderService {
    suspend fun querySubProducts(goodsList: List<GoodsInfo>): Result2<List<GoodsInfo>>

    suspend fun createOrder(payOrder: PayOrder): Result2<PurchaseInfo>

}
