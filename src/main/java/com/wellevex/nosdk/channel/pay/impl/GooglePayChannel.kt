/*
 * Sells Google Play subscriptions through OrderService, with every store call going through one
 * GoogleSubPayHelper. querySubProducts collects the Play product IDs from a list of goods, queries
 * the store, and binds the returned details back onto the matching GoodsInfo objects: legacy SKU
 * details on older stores, otherwise one subscription offer from a product with a single base
 * plan. createOrder runs querySubProducts on one product, may refuse a product the current Play
 * account already holds, starts the purchase and packs the purchase into a PurchaseInfo. Helper
 * failure codes are mapped to this class's own negative codes.
 */
package com.wellevex.nosdk.channel.pay.impl

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.GoodsInfo
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.pay.OrderService
import com.wellevex.nosdk.channel.pay.contact.BillingProduct
import com.wellevex.nosdk.channel.pay.contact.PayMode
import com.wellevex.nosdk.channel.pay.contact.PayOrder
import com.wellevex.nosdk.channel.pay.contact.PurchaseInfo
import com.wellevex.nosdk.channel.pay.helper.GoogleSubPayHelper
import org.json.JSONObject

class GooglePayChannel(activity: Activity) : OrderService {

    private val payHelper = GoogleSubPayHelper(activity)

    override suspend fun querySubProducts(goodsList: List<GoodsInfo>): Result2<List<GoodsInfo>> {
        val result = Result2<List<GoodsInfo>>()
        // A set drops duplicate IDs and blank IDs are skipped, so goods ["a", "a", ""] produce a
        // single query for "a".
        val productIdList = HashSet<String>()
        val iterator = goodsList.orEmpty().iterator()
        while (iterator.hasNext()) {
            val goodsInfo = iterator.next()
            if (goodsInfo.productId.isNotBlank()) {
                productIdList.add(goodsInfo.productId)
            }
        }
        if (productIdList.isEmpty()) {
            result.code = -1
            result.message = "product ids is empty"
            return result
        }

        val googleResult = payHelper.queryProductDetails(productIdList.toList())
        if (!googleResult.success) {
            // Helper code -2 becomes -1, -1 becomes -2, and anything else becomes -3. Code -1 is
            // also returned above for empty IDs, so a caller cannot tell those two cases apart by
            // code alone.
            when (googleResult.code) {
                -2 -> {
                    result.code = -1
                }

                -1 -> {
                    result.code = -2
                }

                else -> {
                    result.code = -3
                }
            }
            result.message = googleResult.message
            return result
        }

        // A store answer with no products still counts as success but leaves data null, and
        // createOrder turns that into its -4 "sub product illegal" result.
        result.success = true
        val billingProductList = googleResult.data
        if (billingProductList.isNullOrEmpty()) {
            result.message = "google query subProduct is empty"
            LogUtils.d(result.message!!)
            return result
        }

        // If the store returns the same productId2 twice, the later entry overwrites the earlier
        // one.
        val billingProductMap = HashMap<String, BillingProduct>()
        LogUtils.d("print query google sub product result")
        val iterator1 = billingProductList.iterator()
        while (iterator1.hasNext()) {
            val billingProduct = iterator1.next()
            LogUtils.d(billingProduct.toString())
            billingProductMap[billingProduct.productId2] = billingProduct
        }

        // On stores without ProductDetails support, goods are bound to legacy SKU details and the
        // base-plan check below is not applied.
        if (!payHelper.isProductDetailsSupported()) {
            LogUtils.d("Old google store, handle compatible product info")
            val fillResult = ArrayList<GoodsInfo>()
            val iterator1 = goodsList.orEmpty().iterator()
            while (iterator1.hasNext()) {
                val goodsInfo = iterator1.next()
                val billingProduct = billingProductMap[goodsInfo.productId]
                if (billingProduct == null) {
                    continue
                }
                goodsInfo.bindSkuDetails(billingProduct.skuDetails)
                fillResult.add(goodsInfo)
            }
            result.data = fillResult
            return result
        }


        // Results keep the order of goodsList, and goods whose product ID the store did not return
        // are silently dropped. Two goods with the same product ID are both bound and both
        // returned.
        val fillResult = ArrayList<GoodsInfo>()
        val iterator3 = goodsList.orEmpty().iterator()
        while (iterator3.hasNext()) {
            val goodsInfo = iterator3.next()
            val productId = goodsInfo.productId
            val billingProduct = billingProductMap[productId]
            if (billingProduct == null) {
                continue
            }

            val productDetails = billingProduct.productDetails
            if (productDetails == null) {
                continue
            }

            val list = productDetails.subscriptionOfferDetails
            val hashSet = HashSet<String>()
            val iterator4 = list?.iterator() ?: emptyList<ProductDetails.SubscriptionOfferDetails>().iterator()
            while (iterator4.hasNext()) {
                hashSet.add(iterator4.next().basePlanId)
            }
            // A product is usable only when all of its offers share exactly one base plan. Offers
            // on plans {"monthly", "yearly"} give size 2, and a product with no offer list gives
            // size 0. Either case is reported to the BI log and skipped.
            if (hashSet.size != 1) {
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    BiEvents.subProductIllegalEvent(
                        ChannelType.PAY_GOOGLE_BILLING,
                        goodsInfo.goodsId,
                        productId,
                        "basePlanIds is $hashSet, is illegal"
                    )
                )
                LogUtils.d("goodsId=${goodsInfo.goodsId}, find productId=$productId, basePlanIds is $hashSet, is illegal.")
                continue
            }

            // prefer the last offer that has an offer id, else the first one
            var fillOfferDetails = list?.firstOrNull()
            // For offers [base, promoA, promoB], where both promos have offer IDs, promoB is
            // chosen.
            list?.forEach {
                if (!it.offerId.isNullOrBlank()) {
                    fillOfferDetails = it
                }
            }
            if (fillOfferDetails != null) {
                goodsInfo.bindProductDetails(productDetails, fillOfferDetails!!)
                fillResult.add(goodsInfo)
                LogUtils.d("groupId=${goodsInfo.groupId}, find productId=$productId, planId = ${fillOfferDetails!!.basePlanId}")
            } else {
                LogUtils.d("groupId=${goodsInfo.groupId}, can't find productId=$productId")
            }
        }
        result.data = fillResult
        return result
    }

    fun connect() {
        payHelper.onFlowInterrupted()
    }

    fun disconnect() {
        payHelper.onFlowLaunched()
    }

    override suspend fun createOrder(payOrder: PayOrder): Result2<PurchaseInfo> {
        // Data is attached before any check, so even failed results carry the SDK account and
        // order IDs back to the caller.
        val purchaseInfo = PurchaseInfo(ChannelType.PAY_GOOGLE_BILLING)
        purchaseInfo.sdkAccountId = payOrder.accountId
        purchaseInfo.sdkOrderId = payOrder.orderId
        purchaseInfo.channelProductId = payOrder.channelOrderId
        val result = Result2<PurchaseInfo>()
        result.data = purchaseInfo
        if (payOrder.channelOrderId.isBlank()) {
            result.code = -1
            result.message = "channel product Id is empty"
            return result
        }

        // check sub product
        val goodsInfo = GoodsInfo()
        // A throwaway GoodsInfo is built from the order so the same product check used for
        // listings also decides whether this product can be bought.
        goodsInfo.goodsId = payOrder.createdTime
        goodsInfo.groupId = payOrder.productId
        goodsInfo.productId = payOrder.channelOrderId

        val queryResult = querySubProducts(listOf(goodsInfo))
        // The query's own failure code (-1 to -3) is passed through unchanged, and only the
        // message gets a prefix.
        if (!queryResult.success) {
            result.code = queryResult.code
            result.message = "query sub product fail, ${queryResult.message}"
            return result
        }

        if (queryResult.data.isNullOrEmpty()) {
            result.code = -4
            result.message = "query sub product fail, sub product illegal"
            return result
        }

        // Only one goods entry was queried, so at most one result exists. Its price and currency
        // become the order's price.
        val queryResultGoodsInfo = queryResult.data!![0]
        purchaseInfo.priceCurrencyCode = queryResultGoodsInfo.currencyCode
        // The price is in micros, as the store reports it, for example 4990000 for 4.99.
        purchaseInfo.price = queryResultGoodsInfo.priceMicros
        var canPay = true
        val productIds = payOrder.productIds
        // The check for an existing purchase runs only for PayMode.PAY orders that list product
        // IDs. A history purchase containing any of those IDs blocks the order.
        if (payOrder.payType == PayMode.PAY && !productIds.isNullOrEmpty()) {
            // check current google account isPay product
            val historyPurchases = payHelper.querySubscriptionsAwait()
            if (!historyPurchases.isNullOrEmpty()) {
                // prevent multi pay
                for (purchase in historyPurchases) {
                    if (purchase.products.any { it in productIds }) {
                        canPay = false
                        val message = "Can't pay ${payOrder.channelOrderId}, current google user had pay product: ${purchase.products}, aid=${purchase.accountIdentifiers?.obfuscatedAccountId}, oid=${purchase.accountIdentifiers?.obfuscatedProfileId}"
                        LogUtils.d(message)
                        result.message = message
                    }
                }
            }
        }

        if (!canPay) {
            result.code = -10
            return result
        }

        // Pay failure codes from -1 and -4 to -9 each map to a distinct code between -5 and -12.
        // Any other code, or a success with no purchase, becomes -13.
        val googleResult = payHelper.paySubscriptionAwait(queryResultGoodsInfo, payOrder)
        val purchase = googleResult.data
        if (!googleResult.success || purchase == null) {
            when (googleResult.code) {
                -1 -> result.code = -5

                -9 -> result.code = -12

                -8 -> result.code = -11

                -7 -> result.code = -9

                -6 -> result.code = -8

                -5 -> result.code = -7

                -4 -> result.code = -6

                else -> result.code = -13
            }

            result.message = "pay channel fail, ${googleResult.message}"
            return result
        }

        result.success = true
        // A purchase with a null order ID is stored as an empty string rather than null.
        purchaseInfo.channelOrderId = if (purchase.orderId != null) purchase.orderId!! else ""
        purchaseInfo.purchaseToken = purchase.purchaseToken
        var channelInfoJson = ""
        // The JSON keeps the raw purchase JSON and signature alongside the queried price. If
        // building it throws, channelOrderInfo stays an empty string while the result still
        // reports success.
        try {
            val channelInfo = JSONObject()
            channelInfo.put("originalJson", purchase.originalJson)
            channelInfo.put("signature", purchase.signature)
            channelInfo.put("currency", queryResultGoodsInfo.currencyCode)
            channelInfo.put("price", queryResultGoodsInfo.priceMicros)
            channelInfoJson = channelInfo.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        purchaseInfo.channelOrderInfo = channelInfoJson

        return result
    }

    fun release() {
        payHelper.onResumeAfterInterrupt()
    }
}
