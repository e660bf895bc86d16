package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.GoodsInfo
import com.wellevex.nosdk.bean.ProductInfo
import com.wellevex.nosdk.bean.QueryOrderInfo
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.pay.OrderService
import com.wellevex.nosdk.channel.pay.PayService
import com.wellevex.nosdk.channel.pay.contact.ProductItem
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.constants.LocalOrderStatusCode
import com.wellevex.nosdk.data.database.table.OrderEntity2
import com.wellevex.nosdk.net.SuspendNetApi

/**
 * Payment and order flow manager for NO SDK.
 */
internal class PaymentManager {

    /**
     * Query the order of a goods from the server and compare it with the local order.
     *
     *
     * Data class:
     * @see QueryOrderInfo
     *
     *
     * Http request:
     *
     * @see SuspendNetApi.requestWithIntPair
     * @see ChannelType.getChannelId
     */
    private suspend fun queryOrderCoroutine(user: User, productId: Int, callback: OnSdkCallback<QueryOrderInfo>) {
        val res = SuspendNetApi.requestWithIntPair(user, payChannel.getChannelId(), productId)
        if (!res.isSuccess) {
            callback.onFailed(res.code, res.message)
            return
        }
        val data = res.data
        val orders = QueryOrderInfo.parseOrders(data?.optJSONArray("order"))
        // Only the first parsed order is used. When parsing yields null, a placeholder carrying
        // the goods and channel ids with ORDER_STATUS_NULL is reported through onSuccess rather
        // than as a failure.
        var order = orders?.get(0)
        if (order == null) {
            order = QueryOrderInfo()
            order.goodsId = productId
            order.channelId = payChannel.getChannelId()
            order.sdkOrderStatus = LocalOrderStatusCode.ORDER_STATUS_NULL
            callback.onSuccess(order)
            return
        }
        order.goodsId = productId
        order.channelId = payChannel.getChannelId()
        // A server order that has shipped is returned as it is, without reading the local table,
        // so no local status can override it.
        if (order.sdkOrderStatus == LocalOrderStatusCode.ORDER_STATUS_SHIP_FINISH) {
            callback.onSuccess(order)
            return
        }

        // Check local orders.
        val localOrder = orderDao?.findByName(order.sdkOrderId)

        LogUtils.d("Find order is $localOrder")
        if (localOrder == null) {
            callback.onSuccess(order)
        } else {
            LogUtils.e("Server order status is " + order.sdkOrderStatus)
            // The local status overrides the server status: 1 becomes ORDER_STATUS_PAY, 2 becomes
            // ORDER_STATUS_RECEIPT_UN_REPORT and 4 becomes ORDER_STATUS_PENDING. Any other local
            // value keeps the server status.
            when (localOrder.status) {
                1 -> {
                    order.sdkOrderStatus = LocalOrderStatusCode.ORDER_STATUS_PAY
                }
                2 -> {
                    // Consumed locally: show ORDER_STATUS_RECEIPT_UN_REPORT
                    // when the orderStatus returned by the server is not SHIP_FINISH.
                    if (order.sdkOrderStatus != LocalOrderStatusCode.ORDER_STATUS_SHIP_FINISH) {
                        LogUtils.d("Local order status is consume, serverOrderStatus is ${order.sdkOrderStatus}, update the orderStatus => ORDER_STATUS_RECEIPT_UN_REPORT")
                        order.sdkOrderStatus = LocalOrderStatusCode.ORDER_STATUS_RECEIPT_UN_REPORT
                    } else {
                        LogUtils.d("Local order status is consume, serverOrderStatus is ORDER_STATUS_SHIP_FINISH")
                    }
                }
                4 -> {
                    order.sdkOrderStatus = LocalOrderStatusCode.ORDER_STATUS_PENDING
                }
            }
            callback.onSuccess(order)
        }
    }

    /**
     * This method is used to query the product information. There are 3 steps:
     *
     * 1. Get product information from the server.
     * 2. Get product information from the store.
     * 3. Combine the product information to ProductInfo.
     *
     *
     * Data class:
     * @see ProductItem
     * @see ProductInfo
     *
     *
     * Http request:
     *
     * @see SuspendNetApi.requestWithIdList
     * @see ChannelType.getChannelId
     *
     * Store request:
     *
     * @see PayService.queryProducts
     */
    private suspend fun queryProductInfoCoroutine(user: User, productIds: IntArray, callback: OnQueryProductInfoCallback, payService: PayService) {
        val res = SuspendNetApi.requestWithIdList(user, payChannel.getChannelId(), productIds)
        if (!res.isSuccess) {
            callback.onFailure(res.code, res.message)
            // The callback always gets the raw code and message. Only analytics splits them: 10006
            // is logged as a network error with a fixed message, and every other code as a server
            // error with the server's message.
            if (res.code == 10006) {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(true, payChannel, productIds, "Network error", res.code, "network error"))
            } else {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(true, payChannel, productIds, "Server error", res.code, res.message))
            }
            return
        }
        val data = res.data
        val serverProducts = data?.optJSONArray("data")
        val productInfoList: List<String>?
        val serverProductMap: MutableMap<Int, ProductInfo> = HashMap()
        if (serverProducts != null) {
            // Store SKUs are collected in a set, so two goods sharing one productID lead to a
            // single store query for that SKU.
            val sourceProductIds: MutableSet<String> = HashSet() // used to query from client
            var i = 0
            val size: Int = serverProducts.length()
            while (i <= size) {
                val product = ProductInfo.format(serverProducts.optJSONObject(i))
                if (product != null) {
                    // The map is keyed by goodsID, so a later server entry with the same goodsID
                    // replaces the earlier one.
                    serverProductMap[product.goodsID] = product
                    sourceProductIds.add(product.productID)
                }
                i++
            }
            productInfoList = sourceProductIds.toList()
        } else {
            productInfoList = null
        }
        // A missing or empty server list fails with 20001 before the store is queried at all.
        if (productInfoList == null || productInfoList.isEmpty()) {
            callback.onFailure(20001, "Game product list is null.")
            BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(true, payChannel, productIds, "Server error", res.code, "server return product list is null"))
            return
        }
        // Currency tracking events are only sent for Google Billing while the payment config is
        // enabled. Other channels skip every pay_track event below.
        val isEnablePaymentV2: Boolean =
            payChannel == ChannelType.PAY_GOOGLE_BILLING && SdkConfigStore.paymentConfig.isEnabled
        if (isEnablePaymentV2) {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                EventParams.factory.currencyParams("query_currency")
            )
        }
        val storeRes = payService.queryProducts(productInfoList)
        if (!storeRes.isSuccess) {
            if (isEnablePaymentV2) {
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    EventParams.factory.currencyFailParams("query_currency_fail", storeRes.code, storeRes.message)
                )
            }
            // Store problem
            BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(true, payChannel, productIds, "Store problem", storeRes.code, storeRes.message))
            // The callback always receives 20000 for a store failure. The store's own code reaches
            // analytics only.
            callback.onFailure(20000, storeRes.message)
            return
        }
        val storeProducts = storeRes.data
        if (storeProducts == null || storeProducts.isEmpty()) {
            if (isEnablePaymentV2) {
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    EventParams.factory.currencyFailParams("query_currency_fail", 20001, "Game product list is null")
                )
            }
            // Store problem
            BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(true, payChannel, productIds, "Store problem", storeRes.code, "store return product list is null"))
            callback.onFailure(20001, "Game product list is null.")
            return
        }
        if (isEnablePaymentV2) {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.builder.currencySuccessParams("query_currency_success", storeProducts[0].currency)
            )
        }
        // The first store product's currency stands for the whole list, both in tracking and in
        // the web pay check.
        WebPayManager.checkWebPayAvailable(payChannel, user, storeProducts[0].currency)
        val result: MutableList<ProductInfo> = ArrayList<ProductInfo>()
        val storeProductMap: MutableMap<String, ProductItem> = HashMap<String, ProductItem>(
            storeProducts.size
        )
        for (storeProduct in storeProducts) {
            storeProductMap[storeProduct.sku] = storeProduct
        }
        // Only goods whose productID the store returned reach the result, and the others are
        // dropped without a failure. The order follows HashMap iteration, not the order of
        // productIds.
        for (entry in serverProductMap.entries) {
            val product = storeProductMap[entry.value.productID]
            if (product != null) {
                entry.value.readInfo(product)
                result.add(entry.value)
            }
        }
        BiLogger.logSdkEventWithParams("query_productinfo_suc", EventParams.factory.productInfoBaseParams(true, payChannel, productIds))
        callback.onSuccess(result)
    }


    /**
     * Store product information
     *
     *
     * Data class:
     * @see GoodsInfo
     *
     *
     * Http request:
     *
     * @see SuspendNetApi.requestWithIds
     * @see ChannelType.getChannelId
     *
     * Store request:
     *
     * @see OrderService.querySubProducts
     */
    private suspend fun queryStoreProductCoroutine(user: User, goodsIds: IntArray, callback: OnSdkCallback<List<GoodsInfo>>, orderService: OrderService) {
        val res = SuspendNetApi.requestWithIds(user, payChannel.getChannelId(), goodsIds)
        if (!res.isSuccess) {
            callback.onFailed(res.code, res.message)
            if (res.code == 10006) {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(false, payChannel, goodsIds, "Network error", res.code, "network error"))
            } else {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(false, payChannel, goodsIds, "Server error", res.code, res.message))
            }
            return
        }
        try {
            val data = res.data
            val products = data?.optJSONArray("data")
            if (products == null) {
                callback.onFailed(10003, "server data is null.")
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(false, payChannel, goodsIds, "Server error", res.code, "server return product list is null"))
                return
            }
            val list = GoodsInfo.parseGoods(products)
            val result = orderService.querySubProducts(list)
            if (!result.isSuccess) {
                callback.onFailed(20000, result.message)
                // A store result code of -1 is logged as an empty server list under the server's
                // response code. Other codes are logged as a store problem.
                if (result.code == -1) {
                    BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(false, payChannel, goodsIds, "Server error", res.code, "server return product list is null"))
                } else {
                    BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(false, payChannel, goodsIds, "Store problem", result.code, result.message))
                }
                return
            }
            val storeProducts = result.data
            // An empty or null store list is logged as a failure but is still delivered through
            // onSuccess.
            if (storeProducts == null || storeProducts.isEmpty()) {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.factory.productInfoParams(false, payChannel, goodsIds, "Store problem", result.code, result.message))
            } else {
                BiLogger.logSdkEventWithParams("query_productinfo_suc", EventParams.factory.productInfoBaseParams(false, payChannel, goodsIds))
            }
            callback.onSuccess(result.data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun syncOrderCoroutine(orderEntity: OrderEntity2, user: User, isSync: Boolean) {
        syncOrder(orderEntity, user, isSync)
    }

}
