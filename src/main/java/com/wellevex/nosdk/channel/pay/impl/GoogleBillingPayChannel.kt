/*
 * Wraps a Google Play billing helper as a PayService: it queries product details, runs a purchase
 * flow, lists owned purchases and consumes them, and reports timing and result events under
 * "pay_track". Each product query caches price, currency and raw JSON as OrderEntity rows, and
 * fetchPurchases later reads those rows back to price the purchases it rebuilds. The
 * callback-based helper calls are turned into suspend functions with suspendCoroutine, and each
 * callback path shown resumes exactly once. Building an instance logs the installed Play Store and
 * Play services versions.
 */
package com.wellevex.nosdk.channel.pay.impl

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Build
import com.android.billingclient.api.Purchase
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.BillingProduct
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.pay.PayService
import com.wellevex.nosdk.channel.pay.contact.PayRequest
import com.wellevex.nosdk.channel.pay.contact.ProductItem
import com.wellevex.nosdk.channel.pay.contact.PurchaseInfo
import com.wellevex.nosdk.channel.pay.helper.GoogleBillingHelper
import com.wellevex.nosdk.data.database.SdkDatabaseHolder
import com.wellevex.nosdk.data.database.dao.LocalRecordDao
import com.wellevex.nosdk.data.database.table.OrderEntity
import com.wellevex.nosdk.utils.SafeContinuation2
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Declared properties are set up before the init block at the bottom, because Kotlin runs
 * initializers in textual order, so the version report runs after the helper and DAO exist.
 */
class GoogleBillingPayChannel(activity: Activity) : PayService {

    private val billingHelper = GoogleBillingHelper(activity)
    /**
     * Null when the database is unavailable; every insert and lookup is then skipped, and
     * fetchPurchases falls back to price 0 and an empty currency.
     */
    private val productInfoDao: LocalRecordDao? = SdkDatabaseHolder.getDatabase()?.localRecordDao()

    fun connect() {
        billingHelper.onAbnormalExit()
    }

    fun disconnect() {
        billingHelper.onBillingFlowStarted()
    }

    /**
     * Builds two lists in one pass over the returned details: cache rows for the database and
     * ProductItem values for the caller. A null or empty detail list becomes a failure whose
     * message has the helper's message appended, and the helper's code is copied in both cases.
     */
    override suspend fun queryProducts(skus: List<String>): Result2<List<ProductItem>> {
        return billingHelper.queryProductDetails(skus).let {
            val skuDetails = it.data
            val result = Result2<List<ProductItem>>()
            result.code = it.code
            if (skuDetails.isNullOrEmpty()) {
                result.success = false
                result.message = "Query productInfo fail." + it.message
            } else {
                val productInfoEntityList = ArrayList<OrderEntity>()
                val productItemList = ArrayList<ProductItem>()
                for (skuDetailsItem in skuDetails) {
                    val productInfoEntity = OrderEntity()
                    productInfoEntity.channelId = ChannelType.PAY_GOOGLE_BILLING.channelId
                    productInfoEntity.sku = skuDetailsItem.getSku()
                    // Prices stay in micros, as Play Billing reports them, so 0.99 is stored as
                    // 990000; the formatted price string goes only into the subtitle below.
                    productInfoEntity.price = skuDetailsItem.priceAmountMicros
                    productInfoEntity.currency = skuDetailsItem.getPriceCurrencyCode()
                    productInfoEntity.originalJson = skuDetailsItem.getOriginalJson()
                    productInfoEntityList.add(productInfoEntity)

                    val productItem = ProductItem()
                    productItem.setSku(skuDetailsItem.getSku())
                    productItem.setDescription(skuDetailsItem.getTitle())
                    productItem.setIconUrl(skuDetailsItem.getDescription())
                    productItem.setPrice(skuDetailsItem.priceAmountMicros)
                    productItem.setCurrency(skuDetailsItem.getPriceCurrencyCode())
                    productItem.setSubtitle(skuDetailsItem.getPrice())
                    productItem.setHint(skuDetailsItem.getOriginalJson())
                    productItemList.add(productItem)
                }
                // Rows are written before returning so that fetchPurchases can later find price
                // and currency by channel id and sku.
                productInfoDao?.insertAll(productInfoEntityList)
                LogUtils.d("将商品信息插入数据库结束")
                result.success = true
                result.data = productItemList
            }
            result
        }
    }

    /**
     * Looks up the single requested product, caches it, fills a PurchaseInfo with its price, then
     * suspends until the purchase listener reports success, pending, order mismatch or failure.
     */
    override suspend fun queryOrder(payRequest: PayRequest): Result2<PurchaseInfo> {
        // Reused for two timings: first the product query, then, after the reset further down, the
        // purchase flow reported by the listener.
        var reportTime = System.currentTimeMillis()
        val start = billingHelper.queryProductDetails(listOf(payRequest.productId))
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.productResultEvent(
                "finish_query_product_info",
                ChannelType.PAY_GOOGLE_BILLING,
                payRequest.productId,
                start.success,
                spendTime = System.currentTimeMillis() - reportTime
            )
        )
        val skuDetails = start.data
        // Same caching as queryProducts, so an order placed without a prior product query still
        // leaves a price row for fetchPurchases.
        if (!skuDetails.isNullOrEmpty()) {
            val list = skuDetails.map {
                OrderEntity().apply {
                    channelId = ChannelType.PAY_GOOGLE_BILLING.channelId
                    sku = it.getSku()
                    price = it.priceAmountMicros
                    currency = it.getPriceCurrencyCode()
                    originalJson = it.getOriginalJson()
                }
            }
            productInfoDao?.insertAll(list)
            LogUtils.d("商品信息插入数据库成功")
        }
        // Stops before any purchase flow starts, passing on the query's code and message.
        if (skuDetails.isNullOrEmpty()) {
            return Result2<PurchaseInfo>().apply {
                success = false
                message = "Query skuDetails failed." + start.message
                code = start.code
            }
        }
        // Only the first entry is used; the query asked for one product id.
        val currentSkuDetails = skuDetails[0]
        val purchaseInfo = PurchaseInfo(ChannelType.PAY_GOOGLE_BILLING)
        purchaseInfo.sdkAccountId = payRequest.sdkAccountId
        purchaseInfo.channelProductId = payRequest.productId
        purchaseInfo.price = currentSkuDetails.priceAmountMicros
        purchaseInfo.priceCurrencyCode = currentSkuDetails.getPriceCurrencyCode()
        // Restarts the clock so the listener's spendTime covers only the purchase flow.
        reportTime = System.currentTimeMillis()
        val currentOrderId = payRequest.sdkOrderId
        return suspendCoroutine { continuation ->
            val safeContinuation = SafeContinuation2(continuation)
            val result = Result2<PurchaseInfo>()

            billingHelper.launchPurchase(
                payRequest.sdkAccountId,
                currentOrderId,
                currentSkuDetails,
                object : GoogleBillingHelper.PaymentListener {

                    override fun onPaymentSuccess(purchase: Purchase, product: BillingProduct?) {
                        BiLogger.logSdkEventWithParams(
                            "pay_track",
                            BiEvents.productResultEvent(
                                "finish_pay_channel",
                                ChannelType.PAY_GOOGLE_BILLING,
                                payRequest.productId,
                                true,
                                spendTime = System.currentTimeMillis() - reportTime
                            )
                        )
                        // A null order id becomes an empty string.
                        purchaseInfo.channelOrderId = purchase.orderId ?: ""
                        purchaseInfo.purchaseToken = purchase.purchaseToken
                        var channelOrderInfo = ""
                        // If building the JSON throws, channelOrderInfo stays an empty string.
                        // When product is null, currency and price are null, and org.json removes
                        // a key put with a null value, so those keys are left out.
                        try {
                            val json = JSONObject()
                            json.put("originalJson", purchase.originalJson)
                            json.put("signature", purchase.signature)
                            json.put("currency", product?.getPriceCurrencyCode())
                            json.put("price", product?.priceAmountMicros)
                            channelOrderInfo = json.toString()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        purchaseInfo.channelOrderInfo = channelOrderInfo
                        // Data is attached before the state checks, so pending and mismatched
                        // results also carry the purchase token and order details.
                        result.data = purchaseInfo

                        // A pending purchase returns failure with code 10012; the early return
                        // keeps the id check below from resuming a second time.
                        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            LogUtils.d("Pending 订单")
                            result.apply {
                                code = 10012
                                success = false
                                message = "Pending order."
                            }
                            safeContinuation.resume(result)
                            return
                        }
                        // The purchase's obfuscated profile id carries the SDK order id.
                        if (purchase.accountIdentifiers?.obfuscatedProfileId != currentOrderId) {
                            // A null accountIdentifiers gives a null profile id, which also fails
                            // this check and yields code 10028 with both ids in the message.
                            val msg =
                                "Current purchase SDKOrderID[${purchase.accountIdentifiers?.obfuscatedProfileId}] != currentOrderID[$currentOrderId]"
                            LogUtils.e(msg)
                            LogUtils.d("串单了，谷歌支付信息中的omnisdk订单id与当前支付的订单id不一致")
                            result.apply {
                                code = 10028
                                success = false
                                message = msg
                            }
                            safeContinuation.resume(result)
                        } else {
                            // Success means the state is not pending and the profile id equals the
                            // current order id.
                            result.success = true
                            safeContinuation.resume(result)
                        }
                    }

                    // The helper's code and message pass through unchanged; data holds the price
                    // fields but no channel order id or token.
                    override fun onPaymentFailed(code: Int, message: String) {
                        BiLogger.logSdkEventWithParams(
                            "pay_track",
                            BiEvents.productResultEvent(
                                "finish_pay_channel",
                                ChannelType.PAY_GOOGLE_BILLING,
                                payRequest.productId,
                                false,
                                spendTime = System.currentTimeMillis() - reportTime
                            )
                        )
                        result.apply {
                            success = false
                            this.message = message
                            this.code = code
                            data = purchaseInfo
                        }
                        safeContinuation.resume(result)
                    }
                })
        }
    }

    /**
     * Asks the helper for owned purchases; none gives a failure, otherwise the list is rebuilt off
     * the callback thread.
     */
    override suspend fun fetchPurchases(): Result2<List<PurchaseInfo>> {
        return suspendCoroutine { continuation ->
            val safeContinuation = SafeContinuation2(continuation)
            val result = Result2<List<PurchaseInfo>>()
            billingHelper.queryPurchases { purchases ->
                if (purchases.isNullOrEmpty()) {
                    result.success = false
                    result.message = "没未消费的订单"
                    safeContinuation.resume(result)
                } else {
                    // Runs on Dispatchers.Default, as GlobalScope.launch does with no context
                    // given, so the database lookups do not run on the callback thread.
                    GlobalScope.launch {
                        val purchaseInfoList = ArrayList<PurchaseInfo>()
                        for (purchase in purchases) {
                            // Pending and other non-purchased entries are skipped; if every entry
                            // is skipped the result is still success with an empty list.
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                // Only the first product of a purchase is looked up, keyed by the
                                // billing channel id and that sku.
                                val productInfo = purchase.products.firstOrNull()?.let {
                                    productInfoDao
                                        ?.findByIdAndType(ChannelType.PAY_GOOGLE_BILLING.channelId, it)
                                }
                                LogUtils.d("ProductInfoTable $productInfo")
                                val purchaseInfo = PurchaseInfo(ChannelType.PAY_GOOGLE_BILLING)
                                purchaseInfo.apply {
                                    sdkAccountId = purchase.accountIdentifiers?.obfuscatedAccountId ?: ""
                                    sdkOrderId = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                                    channelProductId = purchase.products.firstOrNull().orEmpty()
                                    channelOrderId = purchase.orderId ?: ""
                                    purchaseToken = purchase.purchaseToken
                                    // Without a cached row, price is 0 and currency is empty, and
                                    // the JSON below gets no currency or price keys.
                                    price = productInfo?.price ?: 0L
                                    priceCurrencyCode = productInfo?.currency.orEmpty()
                                    var channelOrderInfo = ""
                                    try {
                                        val json = JSONObject()
                                        json.put("originalJson", purchase.originalJson)
                                        json.put("signature", purchase.signature)
                                        productInfo?.let {
                                            json.put("currency", it.currency)
                                            json.put("price", it.price)
                                        }
                                        channelOrderInfo = json.toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    this.channelOrderInfo = channelOrderInfo
                                }
                                purchaseInfoList.add(purchaseInfo)
                            }
                        }
                        result.apply {
                            success = true
                            data = purchaseInfoList
                        }
                        safeContinuation.resume(result)
                    }

                }
            }
        }
    }

    /**
     * Consumes by purchase token; the result carries only the helper's success flag and message,
     * with no code or data.
     */
    override suspend fun submitPurchase(purchaseInfo: PurchaseInfo): Result2<Any> {
        return suspendCoroutine { continuation ->
            val safeContinuation = SafeContinuation2(continuation)
            billingHelper.consumePurchase(purchaseInfo.purchaseToken) { isSuccess, msg ->
                val result = Result2<Any>()
                result.message = msg
                result.success = isSuccess
                safeContinuation.resume(result)
            }
        }
    }

    fun close() {
        billingHelper.onReturnedToDesktop()
    }

    init {
        // Report the installed Play Store and Play services versions.
        val vendingPkg: PackageInfo? = try {
            activity.packageManager.getPackageInfo("com.android.vending", 0)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val gmsPkg: PackageInfo? = try {
            activity.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val vendingVersionName = vendingPkg?.versionName
        val gmsVersionName = gmsPkg?.versionName
        val map = HashMap<String, Any>()
        map["vending_version"] = vendingVersionName ?: "none"
        map["gms_version"] = gmsVersionName ?: "none"
        // longVersionCode exists from API 28; older devices use the int versionCode, so the map
        // holds a Long on newer devices and an Int on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            map["vending_version_code"] = (vendingPkg?.longVersionCode) ?: 0L
            map["gms_version_code"] = (gmsPkg?.longVersionCode) ?: 0L
        } else {
            map["vending_version_code"] = (vendingPkg?.versionCode) ?: 0
            map["gms_version_code"] = (gmsPkg?.versionCode) ?: 0
        }
        LogUtils.d("BillingPkgInfo: $map")
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.addInfoEvent(
                "billing_pkg_info",
                map
            )
        )
    }
}
