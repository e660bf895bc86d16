/*
 * Wraps the Samsung in-app purchase helper as a PayService, turning its callback-based operations
 * (payment, consumption, product lookup and owned-item listing) into suspending calls that are
 * resumed with a Result2. Each method creates its Result2 first, hands a listener to IapHelper,
 * and fills and resumes that result from the listener. Methods that get a Boolean back from the
 * helper also resume at once with a failure when it returns false. A JSON pass-through string
 * written at payment time links purchases back to SDK accounts and orders, and is read again from
 * payment and owned-list results. The Samsung purchase id serves as the token that submitPurchase
 * later consumes.
 */
package com.wellevex.nosdk.channel.pay.impl

import android.app.Activity
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.pay.PayService
import com.wellevex.nosdk.channel.pay.contact.PayRequest
import com.wellevex.nosdk.channel.pay.contact.ProductItem
import com.wellevex.nosdk.channel.pay.contact.PurchaseInfo
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.utils.SafeContinuation2
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

/**
 * The activity is only a constructor parameter, used to get the IapHelper instance and the package
 * name. The operation mode is fixed once in init, so a later GameConfig change does not affect an
 * existing instance.
 */
class SamsungIapChannel(mActivity: Activity) : PayService {
    private val iapHelper = IapHelper.getInstance(mActivity)
    /**
     * Sent as bundleID inside every payment pass-through payload.
     */
    private val packageName = mActivity.packageName

    init {
        // Test or production mode is chosen from GameConfig before any operation can run.
        // Production is used whenever the flag is false.
        if (GameConfig.isSamsungPayTestMode) {
            LogUtils.e("三星支付测试模式")
            iapHelper.operationMode = HelperDefine.OperationMode.OPERATION_MODE_TEST
        } else {
            iapHelper.operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION
        }
    }

    companion object {}

    /**
     * Starts a Samsung payment for request.productId and suspends until either the payment
     * listener or the refusal check below resumes it. The pass-through JSON carries the SDK
     * account id, SDK order id and package name so they come back with the purchase. If building
     * the JSON throws, the exception is only printed and payment starts with whatever keys were
     * already added.
     */
    override suspend fun queryOrder(request: PayRequest): Result2<PurchaseInfo> =
        suspendCoroutine { continuation ->
            val safeContinuation = SafeContinuation2(continuation)

            //1.支付
            val passThroughParam = JSONObject()
            try {
                passThroughParam.put("sdkAccountId", request.sdkAccountId)
                passThroughParam.put("sdkOrderId", request.sdkOrderId)
                passThroughParam.put("bundleID", packageName)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Shared by the listener and the refusal branch below; whichever path runs fills it
            // and resumes with it.
            val result = Result2<PurchaseInfo>()
            val startOperationResult = iapHelper.startPayment(
                request.productId,
                passThroughParam.toString(),
                false,
                object : OnPaymentListener {
                    override fun onPayment(errorVO: ErrorVo?, purchaseVO: PurchaseVo?) {
                        LogUtils.d("Samsung payment callback.")
                        // The PurchaseInfo is built before the error checks, so failed results
                        // also carry it as data, holding at least the request's account and order
                        // ids.
                        val purchaseInfo = PurchaseInfo(ChannelType.PAY_SAMSUNG_IAP)
                        purchaseInfo.sdkAccountId = request.sdkAccountId
                        purchaseInfo.sdkOrderId = request.sdkOrderId
                        if (purchaseVO != null) {
                            purchaseInfo.channelProductId = purchaseVO.itemId
                            purchaseInfo.purchaseToken = purchaseVO.purchaseId
                            purchaseInfo.channelOrderId = purchaseVO.paymentId
                            // Prices are scaled to millionths and truncated by toLong; an
                            // itemPrice of 2.5 gives 2500000.
                            purchaseInfo.price = (purchaseVO.itemPrice * 1e6).toLong()
                            purchaseInfo.priceCurrencyCode = purchaseVO.currencyCode
                            val passThroughParam = purchaseVO.passThroughParam
                            try {
                                // The account id read back from the pass-through replaces the one
                                // copied from the request, and a missing key still overwrites it
                                // with optString's default. If the string does not parse, the
                                // catch keeps the request's values and leaves channelOrderInfo
                                // unset.
                                val json = JSONObject(passThroughParam)
                                purchaseInfo.sdkAccountId = json.optString("sdkAccountId")
                                // channelOrderInfo holds only the purchase id under "token", which
                                // is the same value stored in purchaseToken.
                                val consumableJson = JSONObject()
                                consumableJson.put("token", purchaseVO.purchaseId)
                                purchaseInfo.channelOrderInfo = consumableJson.toString()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        result.data = purchaseInfo
                        // A null ErrorVo is reported as failure with neither message nor code set.
                        if (errorVO == null) {
                            LogUtils.d("errorVO == null")
                            result.success = false
                            safeContinuation.resume(result)
                            return
                        }
                        if (errorVO.errorCode != IapHelper.IAP_ERROR_NONE) {
                            LogUtils.d("errorVO.errorCode != IapHelper.IAP_ERROR_NONE, samsungCode = ${errorVO.errorCode} msg = ${errorVO.errorString} extraString = ${errorVO.extraString}")
                            result.success = false
                            result.message = errorVO.errorString
                            // Helper error codes are mapped to SDK codes. An errorCode of -1002
                            // whose errorString contains 9010 gives 10023, and any other -1002
                            // gives 10010. A code of 1 gives 10009, and every other code gives
                            // 10010. The message is always the helper's errorString.
                            when (errorVO.errorCode) {
                                -1002 -> {
                                    when {
                                        errorVO.errorString.contains("9010") -> {
                                            LogUtils.d("The item is not consumed yet")
                                            result.code = 10023
                                        }
                                        else -> {
                                            result.code = 10010
                                        }
                                    }
                                }
                                1 -> {
                                    result.code = 10009
                                }
                                else -> {
                                    result.code = 10010
                                }
                            }
                            safeContinuation.resume(result)
                            return
                        }
                        // Success is reached only with a non-null ErrorVo reporting
                        // IAP_ERROR_NONE, whether or not purchaseVO was present.
                        result.success = true
                        safeContinuation.resume(result)
                    }
                })
            // A false return means the helper did not start the payment, so the coroutine is
            // resumed here with failure and the fixed message. In this branch code and data are
            // left unset.
            if (!startOperationResult) {
                result.success = false
                result.message = "another operation is running."
                safeContinuation.resume(result)
            }
        }

    /**
     * Consumes the purchase identified by purchaseInfo.purchaseToken and suspends until the
     * listener or the refusal check resumes it.
     */
    override suspend fun submitPurchase(purchaseInfo: PurchaseInfo): Result2<Any> =
        suspendCoroutine { continuation ->
            val safeContinuation = SafeContinuation2(continuation)
            val result = Result2<Any>()
            val consumePurchasedItemsListener = object : OnConsumePurchasedItemsListener {
                override fun onConsumePurchasedItems(
                    errorVO: ErrorVo?,
                    consumeList: java.util.ArrayList<ConsumeVo>?
                ) {
                    LogUtils.d("Samsung consumePurchase callback.")
                    // Same null and error-code handling as in queryOrder, but without mapping to
                    // SDK codes.
                    if (errorVO == null) {
                        LogUtils.d("errorVO == null")
                        result.success = false
                        safeContinuation.resume(result)
                        return
                    }
                    if (errorVO.errorCode != IapHelper.IAP_ERROR_NONE) {
                        LogUtils.d("errorVO.errorCode != IapHelper.IAP_ERROR_NONE, msg = ${errorVO.errorString}")
                        result.success = false
                        result.message = errorVO.errorString
                        safeContinuation.resume(result)
                        return
                    }
                    // An error-free callback with no consume entries still counts as failure.
                    if (consumeList == null || consumeList.isEmpty()) {
                        result.success = false
                        result.message = "consumeList is null or empty."
                        safeContinuation.resume(result)
                        return
                    }
                    // Success requires a returned entry whose purchaseId equals the token that was
                    // sent. If no entry matches, success is never assigned here, so it keeps
                    // Result2's initial value and no message is set.
                    for (vo in consumeList) {
                        if (vo.purchaseId == purchaseInfo.purchaseToken) {
                            LogUtils.d("consume success.")
                            result.success = true
                            break
                        }
                    }
                    safeContinuation.resume(result)
                }
            }
            val startOperationResult =
                iapHelper.consumePurchasedItems(
                    purchaseInfo.purchaseToken,
                    consumePurchasedItemsListener
                )
            // Refusal to start is handled the same way as in queryOrder.
            if (!startOperationResult) {
                result.success = false
                result.message = "another operation is running."
                safeContinuation.resume(result)
            }
        }

    /**
     * Looks up details for all ids in skuList with one helper call and suspends until its listener
     * resumes.
     */
    override suspend fun queryProducts(skuList: List<String>): Result2<List<ProductItem>> =
        suspendCoroutine { continuation ->
            val safeContinuation = SafeContinuation2(continuation)
            val itemIds = StringBuilder()
            var index = 0
            // Joins the ids with commas and no trailing comma. index advances only when a comma is
            // added, so for [a, b, c] it is 0 at a, 1 at b and 2 at c, giving a,b,c. A single id
            // gets no comma because 0 equals size - 1.
            for (item in skuList) {
                itemIds.append(item)
                if (index != skuList.size - 1) {
                    itemIds.append(",")
                    ++index
                }
            }
            LogUtils.d("Samsung productIds is $itemIds")
            //查询Samsung的商品信息
            val result = Result2<List<ProductItem>>()
            iapHelper.getProductsDetails(itemIds.toString(), object :
                    OnGetProductsDetailsListener {
                override fun onGetProducts(
                    errorVO: ErrorVo?,
                    productList: java.util.ArrayList<ProductVo>?
                ) {
                    LogUtils.d("Samsung queryProductDetail callback.")
                    if (errorVO == null) {
                        LogUtils.d("errorVO == null")
                        result.success = false
                        safeContinuation.resume(result)
                        return
                    }
                    if (errorVO.errorCode != IapHelper.IAP_ERROR_NONE) {
                        LogUtils.d("errorVO.errorCode != IapHelper.IAP_ERROR_NONE, msg = ${errorVO.errorString}")
                        result.success = false
                        result.message = errorVO.errorString
                        safeContinuation.resume(result)
                        return
                    }
                    // An empty product list is treated as failure, not as a successful empty
                    // result.
                    if (productList == null || productList.isEmpty()) {
                        LogUtils.d("productList is null or empty.")
                        result.success = false
                        result.message = "productList is null or empty."
                        safeContinuation.resume(result)
                        return
                    }
                    LogUtils.d("Samsung get product details success.")
                    val list: ArrayList<ProductItem> = ArrayList()
                    // Each ProductVo becomes a ProductItem. The price is scaled to millionths as
                    // in queryOrder, the formatted price string becomes the subtitle, and the raw
                    // JSON becomes the hint.
                    for (product in productList) {
                        val productItem = ProductItem()
                        productItem.setSku(product.itemId)
                        productItem.setDescription(product.itemName)
                        productItem.setIconUrl(product.itemDesc)
                        productItem.setCurrency(product.currencyCode)
                        productItem.setPrice((product.itemPrice * 1e6).toLong())
                        productItem.setSubtitle(product.itemPriceString)
                        productItem.setHint(product.jsonString)
                        list.add(productItem)
                    }
                    result.success = true
                    result.data = list
                    safeContinuation.resume(result)
                }
            })
        }

    /**
     * Lists owned products of type "item" and returns the consumable ones as PurchaseInfo records
     * whose purchaseToken submitPurchase can consume.
     */
    override suspend fun fetchPurchases(): Result2<List<PurchaseInfo>> =
        suspendCoroutine { continuation ->
            val safeContinuation = SafeContinuation2(continuation)
            val result = Result2<List<PurchaseInfo>>()
            val startOperationResult =
                iapHelper.getOwnedList(
                    "item",
                    object : OnGetOwnedListListener {
                        override fun onGetOwnedProducts(
                            errorVO: ErrorVo?,
                            ownedList: java.util.ArrayList<OwnedProductVo>?
                        ) {
                            LogUtils.d("Samsung queryUnConsumePurchase callback.")
                            if (errorVO == null) {
                                LogUtils.d("errorVO == null")
                                result.success = false
                                safeContinuation.resume(result)
                                return
                            }
                            if (errorVO.errorCode != IapHelper.IAP_ERROR_NONE) {
                                LogUtils.d("errorVO.errorCode != IapHelper.IAP_ERROR_NONE, msg = ${errorVO.errorString}")
                                result.success = false
                                result.message = errorVO.errorString
                                safeContinuation.resume(result)
                                return
                            }
                            // An empty owned list is failure. A list holding only non-consumable
                            // items, by contrast, yields success with an empty data list.
                            if (ownedList == null || ownedList.isEmpty()) {
                                LogUtils.d("ownedList is null or empty.")
                                result.success = false
                                result.message = "ownedList is null or empty."
                                safeContinuation.resume(result)
                                return
                            }
                            LogUtils.d("Get Samsung ownedList success")
                            val ownedProducts: ArrayList<PurchaseInfo> = ArrayList()
                            for (item in ownedList) {
                                LogUtils.d(item.jsonString)
                                val isConsumable = item.isConsumable
                                // Non-consumable entries are skipped entirely and never appear in
                                // the result.
                                if (isConsumable) {
                                    val purchaseInfo =
                                        PurchaseInfo(ChannelType.PAY_SAMSUNG_IAP)

                                    purchaseInfo.channelProductId = item.itemId
                                    purchaseInfo.purchaseToken = item.purchaseId
                                    purchaseInfo.channelOrderId = item.paymentId
                                    purchaseInfo.price = (item.itemPrice * 1e6).toLong()
                                    purchaseInfo.priceCurrencyCode = item.currencyCode
                                    try {
                                        // Unlike queryOrder, both the account and order ids come
                                        // only from the pass-through here, because there is no
                                        // request to copy them from. A parse failure leaves them
                                        // and channelOrderInfo at PurchaseInfo's defaults.
                                        val json = JSONObject(item.passThroughParam)
                                        purchaseInfo.sdkAccountId =
                                            json.optString("sdkAccountId")
                                        purchaseInfo.sdkOrderId = json.optString("sdkOrderId")
                                        val consumableJson = JSONObject()
                                        consumableJson.put("token", item.purchaseId)
                                        purchaseInfo.channelOrderInfo = consumableJson.toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    ownedProducts.add(purchaseInfo)
                                }
                            }
                            result.success = true
                            result.data = ownedProducts
                            safeContinuation.resume(result)
                        }
                    })
            // Refusal to start is handled the same way as in queryOrder and submitPurchase.
            if (!startOperationResult) {
                result.success = false
                result.message = "another operation is running."
                safeContinuation.resume(result)
            }
        }
}
