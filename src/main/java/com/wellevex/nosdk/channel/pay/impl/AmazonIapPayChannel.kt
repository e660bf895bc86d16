/*
 * Runs Amazon in-app purchases through AmazonIapHelper and turns Amazon purchase responses and
 * receipts into the SDK's PurchaseInfo objects. queryOrder makes one purchase, queryProducts
 * fetches product details and caches sku, price and currency rows in the local record table, and
 * fetchPurchases rebuilds consumable receipts Amazon still reports. Both queryOrder and
 * fetchPurchases read price and currency from the cached rows first and call queryProducts when a
 * row is missing, so product queries also fill that cache. SDK account and order ids for restored
 * receipts are looked up in the timestamped table, first by receiptId and then by channel, sku and
 * Amazon user id. Along the way "pay_track" analytics events record each stage.
 */
package com.wellevex.nosdk.channel.pay.impl

import android.content.Context
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.pay.PayService
import com.wellevex.nosdk.channel.pay.contact.PayRequest
import com.wellevex.nosdk.channel.pay.contact.ProductItem
import com.wellevex.nosdk.channel.pay.contact.PurchaseInfo
import com.wellevex.nosdk.channel.pay.helper.AmazonIapHelper
import com.wellevex.nosdk.data.database.SdkDatabaseHolder
import com.wellevex.nosdk.data.database.dao.LocalRecordDao
import com.wellevex.nosdk.data.database.dao.TimestampedDao
import com.wellevex.nosdk.data.database.table.OrderEntity
import org.json.JSONObject

/**
 * Both DAOs are null when SdkDatabaseHolder returns no database; every database call below uses a
 * safe call, so caching and order lookups are then skipped and results carry no cached prices or
 * SDK ids.
 */
class AmazonIapPayChannel(private val context: Context): PayService {

    private val iapTag = "AmazonIAP"

    private val helper = AmazonIapHelper.getInstance(context)

    /**
     * Holds the per-sku price rows that queryProducts writes and that queryOrder and
     * fetchPurchases read with findByIdAndType(channelId, sku).
     */
    private val orderDao: LocalRecordDao? = SdkDatabaseHolder.getDatabase()?.localRecordDao()

    /**
     * Holds order records that fetchPurchases searches by receiptId or by channel, sku and Amazon
     * user id; queryOrder updates the current order through it.
     */
    private val receiptDao: TimestampedDao? = SdkDatabaseHolder.getDatabase()?.timestampedDao()

    /**
     * Starts the Amazon purchase for payRequest.productId and returns its PurchaseInfo; on failure
     * the Result2 keeps its default success flag and carries the helper's code and message, or
     * code 10010.
     */
    override suspend fun queryOrder(payRequest: PayRequest): Result2<PurchaseInfo> {
        val orderEntity = payRequest.orderEntity

        // Amazon user data is fetched only when there is an SDK order; without one, extraInfo
        // stays null and the success event builds its map from the purchase's own userData
        // instead.
        val amazonUserData = if (orderEntity != null) {
            helper.getAmazonUserData().data
        } else {
            null
        }

        // The Amazon user id is written to the order record so a later lookup by channel, sku and
        // Amazon user id, as in fetchPurchases, can match it.
        if (orderEntity != null && amazonUserData?.userId != null) {
            orderEntity.amazonUserId = amazonUserData.userId
            LogUtils.d("$iapTag, add amazonUserId to db order")
            receiptDao?.updateRecord(orderEntity)
        }

        val extraInfo = amazonUserData?.let { userData ->
            val m = HashMap<String, Any>()
            m["amazon_user_id"] = userData.userId
            m["amazon_market"] = userData.marketplace
            m
        }
        val payAmazon = BiEvents.orderWithInfoEvent(
            step = "pay_amazon",
            order = orderEntity,
            addSdkInfo = extraInfo
        )
        BiLogger.logSdkEventWithParams("pay_track", payAmazon)

        // Suspends until the helper returns the purchase result; a reported success that lacks a
        // receipt or userData is still treated as a failure below.
        val iapResult: Result2<PurchaseResponse> = helper.payAmazon(payRequest.productId)
        val purchaseResponse: PurchaseResponse? = iapResult.data

        val receipt = purchaseResponse?.receipt
        val userData = purchaseResponse?.userData

        val result: Result2<PurchaseInfo> = Result2()
        if (!iapResult.success) {
            //支付不成功
            result.message = iapResult.message
            result.code = iapResult.code
            //派发埋点
            val payAmazonFail = BiEvents.orderWithInfoEvent(
                step = "pay_amazon_fail",
                order = orderEntity,
                addSdkInfo = extraInfo,
                msg = iapResult.message
            )
            BiLogger.logSdkEventWithParams("pay_track", payAmazonFail)
            return result
        } else if (receipt == null || userData == null) {
            result.message = "receipt or userData is null"
            result.code = 10010
            //派发埋点
            val payAmazonFail = BiEvents.orderWithInfoEvent(
                step = "pay_amazon_fail",
                order = orderEntity,
                addSdkInfo = extraInfo,
                msg = result.message
            )
            BiLogger.logSdkEventWithParams("pay_track", payAmazonFail)
            return result
        }

        //进度符合预期
        //读取币种
        val purchaseInfo = PurchaseInfo(ChannelType.PAY_AMAZON_IAP)
        // Reads the row cached by an earlier queryProducts call; its price is the scaled long
        // described in queryProducts, not a decimal amount.
        val orderResult: OrderEntity? =  orderDao?.findByIdAndType(
            ChannelType.PAY_AMAZON_IAP.channelId, payRequest.productId)
        var symbolPrice = ""
        if (orderResult != null) {
            LogUtils.d("$iapTag, use db query result data[${orderResult.sku}, ${orderResult.currency}, ${orderResult.price}]")
            purchaseInfo.price = orderResult.price
            purchaseInfo.priceCurrencyCode = orderResult.currency
            symbolPrice = orderResult.symbolPrice

        } else {
            LogUtils.d("$iapTag, db not find: amazon[${payRequest.productId}]" +
                    ", query productInfo")
            // On a cache miss queryProducts runs now, which also writes the row for next time;
            // with a single sku, products[0] is that sku's item.
            val productResult = queryProducts(listOf(payRequest.productId))
            val products = productResult.data

            // If the fallback query fails or finds nothing, price and currency stay unset and
            // symbolPrice stays empty, yet the purchase is still returned as successful.
            if (products?.isNotEmpty() == true) {
                val product = products[0]
                LogUtils.d("$iapTag use query result data[" +
                        "${product.getSku()}], ${product.getCurrency()}, ${product.getPrice()}")
                purchaseInfo.priceCurrencyCode = product.getCurrency()
                purchaseInfo.price = product.getPrice()
                symbolPrice = product.getSubtitle()
            }
        }

        purchaseInfo.let {
            it.sdkAccountId = payRequest.accountId
            it.sdkOrderId = payRequest.orderId
            // The receiptId acts as both the purchase token, later passed to notifyFulfillment by
            // submitPurchase, and the channel order id.
            it.purchaseToken = receipt.receiptId
            it.channelProductId = receipt.sku
            it.channelOrderId = receipt.receiptId
            it.channelOrderInfo = buildReceiptJson(
                purchaseInfo.priceCurrencyCode,
                purchaseInfo.price, receipt, userData
            )
        }

        result.data = purchaseInfo
        result.success = true

        // Only the in-memory order gets the channel order id; no DAO write follows here.
        orderEntity?.let {
            it.channelOrderId = purchaseInfo.channelOrderId
        }
        val payAmazonSuccess = BiEvents.orderWithInfoEvent(
            step = "pay_amazon_success",
            order = orderEntity,
            addSdkInfo = (extraInfo ?: HashMap<String, Any>().apply {
                this["amazon_user_id"] = userData.userId
                this["amazon_market"] = userData.marketplace
            }).apply {
                this["symbol_price"] = symbolPrice
                this["price"] = purchaseInfo.price
            }
        )
        BiLogger.logSdkEventWithParams("pay_track", payAmazonSuccess)

        return result
    }

    /**
     * Builds the channelOrderInfo string; org.json's put with a null value leaves that key out, so
     * a missing currency or price is simply omitted, and any exception yields an empty string.
     */
    private fun buildReceiptJson(currency: String?, price: Long?, receipt: Receipt, userData: UserData): String {
        try {
            val json = JSONObject()
            json.put("currency", currency)
            json.put("price", price)
            json.put("receiptId", receipt.receiptId)
            json.put("userId", userData.userId)
            return json.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Marks the receipt named by purchaseToken as fulfilled with Amazon and returns success once
     * notifyFulfillment returns.
     */
    override suspend fun submitPurchase(purchaseInfo: PurchaseInfo): Result2<Any> {
        helper.notifyFulfillment(purchaseInfo.purchaseToken)
        val result: Result2<Any> = Result2()
        result.success = true
        return result
    }

    /**
     * The Amazon user's marketplace is needed first, since currency and the price multiplier
     * depend on it; without user data no product query is made and only a message is returned.
     */
    override suspend fun queryProducts(skus: List<String>): Result2<List<ProductItem>> {
        //货币信息
        val amazonUserDataResult = helper.getAmazonUserData()
        val amazonUserData = amazonUserDataResult.data
        if (!amazonUserDataResult.success || amazonUserData == null) {
            LogUtils.d("$iapTag, get amazon user data failed, queryProductDetail failed.")
            return Result2<List<ProductItem>>().apply {
                message = "get currency info failed."
            }
        }
        // Blank skus are dropped and duplicates collapse in the set, so fewer items than skus.size
        // may come back, in no guaranteed order.
        val filted = HashSet<String>()
        for (sku in skus) {
            if (sku.isNotBlank()) {
                filted.add(sku)
            }
        }
        val productResult = helper.getAmazonProductData(filted)
        val result = Result2<List<ProductItem>>()
        if (!productResult.success) {
            result.message = "get amazon product fail, ${productResult.message}"
            return result
        }

        val productMap = productResult.data
        if (productMap.isNullOrEmpty()) {
            result.message = "amazon product data is empty"
            return result
        }

        // Only the first product's price string is given to getCurrencyInfo, so one currency is
        // applied to every product in this call.
        val firstRecord = productMap.values.firstOrNull()
        val homeMarketPrice = firstRecord?.price?:""
        val marketplace = amazonUserData.marketplace

        val currencyInfo: AmazonIapHelper.CurrencyInfo? = helper.getCurrencyInfo(marketplace, homeMarketPrice)
        //价格转为整数时的倍数，JP 区使用更大的倍数
        val priceMultiple = if (marketplace == "JP") {
            1000000
        } else {
            10000
        }

        val okResponse = ArrayList<ProductItem>(productMap.size)
        val dbObjects = ArrayList<OrderEntity>(productMap.size)
        for ((_,productData) in productMap) {
            val productItem = ProductItem()
            // A null productData still adds an item with default fields to the response and to the
            // cached rows.
            productData?.let { data ->
                productItem.setSku(data.sku)
                // ProductItem slots are filled by position: title goes to description, the
                // formatted price to subtitle, the Amazon description to iconUrl and the full JSON
                // to hint; subtitle is later read back as symbolPrice.
                productItem.setDescription(data.title)
                productItem.setSubtitle(data.price)
                productItem.setIconUrl(data.description)
                productItem.setHint(data.toJSON().toString())
                // Without currencyInfo, currency, title and price stay unset on the item.
                currencyInfo?.let { cur ->
                    productItem.setCurrency(cur.currencyCode)
                    productItem.setTitle(cur.currencySymbol)
                    // A price string that fails to parse leaves the price unset, but the item is
                    // still returned and cached.
                    try {
                        val priceStr = helper.normalizePrice(data.price)
                        val doublePrice = priceStr.replace(cur.currencySymbol, "").toDouble()
                        productItem.setPrice((doublePrice * priceMultiple).toLong())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            okResponse.add(productItem)
            val ljRecordEntity = OrderEntity()
            ljRecordEntity.sku = productItem.getSku()
            ljRecordEntity.price = productItem.getPrice()
            ljRecordEntity.currency = productItem.getCurrency()
            ljRecordEntity.channelId = ChannelType.PAY_AMAZON_IAP.channelId
            ljRecordEntity.symbolPrice = productItem.getSubtitle()
            dbObjects.add(ljRecordEntity)
        }
        // These rows are what queryOrder and fetchPurchases later find by channel id and sku.
        orderDao?.insertAll(dbObjects)
        LogUtils.d("$iapTag, queryProductDetail success")
        result.success = true
        result.data = okResponse
        result.message = "success"
        return result
    }


    /**
     * Rebuilds consumable receipts as PurchaseInfo objects; any failure before the loop, including
     * an empty receipt list or missing userData, returns with success unset and a message.
     */
    override suspend fun fetchPurchases(): Result2<List<PurchaseInfo>> {
        val result: Result2<List<PurchaseInfo>> = Result2()


        val purchaseUpdatesResult = helper.getPurchaseUpdates()
        if (!purchaseUpdatesResult.success) {
            result.message = purchaseUpdatesResult.message
            return result
        }

        val purchaseUpdatesResponse: PurchaseUpdatesResponse? = purchaseUpdatesResult.data

        if (purchaseUpdatesResponse == null ||
            PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL != purchaseUpdatesResponse.requestStatus
        ) {
            result.message = "query purchase update fail"
            return result
        }
        val userData: UserData? = purchaseUpdatesResponse.userData
        val receipts: List<Receipt>? = purchaseUpdatesResponse.receipts
        if (receipts.isNullOrEmpty()) {
            result.message = "receipts is null or empty"
            return result
        }
        if (userData == null) {
            result.message = "receipts user data is null"
            return result
        }
        LogUtils.d("$iapTag, handle PurchaseUpdatesResponse: $purchaseUpdatesResponse")
        val pending = HashMap<String, Receipt>()
        val okResponse = ArrayList<PurchaseInfo>(receipts.size)

        // Non-consumable receipts are skipped. Consumables with a cached price row are built right
        // away; the rest are queued by sku, so two queued receipts with the same sku keep only the
        // later one.
        for (receipt in receipts) {
            if (receipt.productType == ProductType.CONSUMABLE) {
                val sku = receipt.sku
                val recordEntity = orderDao?.findByIdAndType(
                    ChannelType.PAY_AMAZON_IAP.channelId, sku)
                if (recordEntity == null) {
                    LogUtils.d("$iapTag, db not find[$sku]")
                    pending[sku] = receipt
                } else {
                    //创建
                    val purchaseInfo1 = PurchaseInfo(ChannelType.PAY_AMAZON_IAP)

                    purchaseInfo1.let {
                        it.price = recordEntity.price
                        it.priceCurrencyCode = recordEntity.currency
                        it.channelProductId = sku
                        it.purchaseToken = receipt.receiptId
                        it.channelOrderId = receipt.receiptId
                        it.channelOrderInfo = buildReceiptJson(
                            recordEntity.currency, recordEntity.price, receipt, userData)
                    }

                    // SDK ids are looked up by receiptId first, then by channel, sku and Amazon
                    // user id; if neither matches, sdkAccountId and sdkOrderId stay unset but the
                    // purchase is still returned.
                    val timestampedEntity = receiptDao?.findByKey(receipt.receiptId)
                    if (timestampedEntity != null) {
                        LogUtils.d("$iapTag," +
                                "use receiptId find order[${timestampedEntity}], read order info")
                        purchaseInfo1.sdkAccountId = timestampedEntity.sdkAccountId
                        purchaseInfo1.sdkOrderId = timestampedEntity.sdkOrderId
                    } else {
                        val amazonQueryResult = receiptDao?.findRecord(ChannelType.PAY_AMAZON_IAP.channelId, sku, userData.userId)
                        if (amazonQueryResult != null) {
                            LogUtils.d("$iapTag," +
                                    "use amazonUserId and productId find order[${amazonQueryResult}], read order info")
                            purchaseInfo1.sdkAccountId = amazonQueryResult.sdkAccountId
                            purchaseInfo1.sdkOrderId = amazonQueryResult.sdkOrderId
                        }
                    }
                    val orderEvent = BiEvents.amazonPurchaseEvent(
                        step = "amazon_restore_order",
                        amazonUserId = userData.userId,
                        amazonUserMarket = userData.marketplace,
                        purchasesInfo = purchaseInfo1,
                        symbolPrice = recordEntity.symbolPrice
                    )
                    BiLogger.logSdkEventWithParams(
                        "pay_track", orderEvent
                    )
                    okResponse.add(purchaseInfo1)
                }
            } else {
                LogUtils.d("$iapTag, not consumable, pass. receipt[$receipt]")
            }
        }
        // queryProducts runs only when some sku lacked a cached row, and then once for all queued
        // skus.
        if (pending.isEmpty()) {
            result.success = true
            result.data = okResponse
            return result
        }
        // A failed query is not fatal: products is then null and queued receipts get price 0 and
        // an empty currency.
        val queryProductDetailResponse = queryProducts(pending.keys.toList())
        val msg = queryProductDetailResponse.message
        val products = queryProductDetailResponse.data

        LogUtils.d("$iapTag, queryProduct, msg=$msg")

        for ((skuAmazon, receipt) in pending) {
            val priceCurrency = PurchaseInfo(ChannelType.PAY_AMAZON_IAP)
            val product = findProduct(skuAmazon, products)
            LogUtils.d("$iapTag, findProduct => $product")
            priceCurrency.let {
                it.price = product?.getPrice() ?: 0L
                it.priceCurrencyCode = product?.getCurrency() ?: ""
                it.channelProductId = skuAmazon
                it.purchaseToken = receipt.receiptId
                it.channelOrderId = receipt.receiptId
                // The nullable product values go into the JSON, so price and currency are left out
                // there when no product matched, even though the fields above hold 0 and "".
                it.channelOrderInfo = buildReceiptJson(product?.getCurrency(), product?.getPrice(), receipt, userData)
            }
            val timestampedEntity = receiptDao?.findByKey(receipt.receiptId)
            if (timestampedEntity != null) {
                LogUtils.d("$iapTag," +
                        "use receiptId find order[${timestampedEntity}], read order info")
                priceCurrency.sdkAccountId = timestampedEntity.sdkAccountId
                priceCurrency.sdkOrderId = timestampedEntity.sdkOrderId
            } else {
                val amazonQueryResult = receiptDao?.findRecord(ChannelType.PAY_AMAZON_IAP.channelId,
                    skuAmazon, userData.userId)
                if (amazonQueryResult != null) {
                    LogUtils.d("$iapTag," +
                            "use amazonUserId and productId find order[${amazonQueryResult}], read order info")
                    priceCurrency.sdkAccountId = amazonQueryResult.sdkAccountId
                    priceCurrency.sdkOrderId = amazonQueryResult.sdkOrderId
                }
            }

            val orderEvent = BiEvents.amazonPurchaseEvent(
                step = "amazon_restore_order",
                amazonUserId = userData.userId,
                amazonUserMarket = userData.marketplace,
                purchasesInfo = priceCurrency,
                symbolPrice = product?.getSubtitle() ?: ""
            )
            BiLogger.logSdkEventWithParams(
                "pay_track", orderEvent
            )

            okResponse.add(priceCurrency)
        }

        result.success = true
        result.data = okResponse
        return result
    }

    /**
     * Delegates to the helper's asyncUpdateUserData and returns without waiting; no state of this
     * class changes.
     */
    fun reset() {
        helper.asyncUpdateUserData()
    }

    /**
     * Linear search by sku over the queried items; a null list or no match returns null.
     */
    private fun findProduct(sku: String, list: List<ProductItem>?): ProductItem? {
        list?.let {
            for (productItem in it) {
                if (productItem.getSku() == sku) {
                    LogUtils.d("find the product")
                    return productItem
                }
            }
        }
        return null
    }

}
