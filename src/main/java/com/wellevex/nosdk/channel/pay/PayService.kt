/*
 * Declares the coroutine contract for the payment side: look up ProductItem entries by id, list
 * existing purchases, query one order from a PayRequest and submit a PurchaseInfo, with each
 * result wrapped in Result2.
 */
package com.wellevex.nosdk.channel.pay

import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.channel.pay.contact.PayRequest
import com.wellevex.nosdk.channel.pay.contact.ProductItem
import com.wellevex.nosdk.channel.pay.contact.PurchaseInfo

interface PayService {
    suspend fun queryProducts(productIds: List<String>): Result2<List<ProductItem>>

    suspend fun fetchPurchases(): Result2<List<PurchaseInfo>>

    suspend fun queryOrder(payRequest: PayRequest): Result2<PurchaseInfo>

    suspend fun submitPurchase(purchaseInfo: PurchaseInfo): Result2<Any>
}
