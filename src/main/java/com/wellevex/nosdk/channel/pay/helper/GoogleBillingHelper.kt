/*
 * Wraps a Google Play BillingClient for one-time (INAPP) products: it connects on demand, queries
 * product details, launches a purchase, and queries and consumes purchases. Every public operation
 * goes through connect, which reuses an open connection or starts one while holding a single
 * waiting ConnectCallback. On the first successful setup the feature probe sets
 * productDetailsSupported, which chooses between the ProductDetails and the older SkuDetails APIs.
 * A purchase is tracked by pendingProduct and paymentListener from launchPurchase until
 * onPurchasesUpdated or abort recovery calls finishWithPurchase or finishWithFailure, which clear
 * both so the next purchase may start.
 */
package com.wellevex.nosdk.channel.pay.helper

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.bean.BillingProduct
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.utils.SafeContinuation2
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray

/**
 * google billing client 包装帮助类
 * 封装了google billing相关调用
 */
internal class GoogleBillingHelper(private val mActivity: Activity) : PurchasesUpdatedListener {

    /**
     * google billing client实例
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(mActivity)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    /**
     * 服务当前是否已经连接上了
     */
    private var connected: Boolean = false

    /**
     * 支付结果回调
     */
    private var paymentListener: PaymentListener? = null

    /**
     * 待支付商品信息
     */
    private var pendingProduct: BillingProduct? = null

    /**
     * 是否正在拉取支付流程
     */
    private var flowLaunching: Boolean = false

    /**
     * google 服务连接回调
     */
    private var connectCallback: ConnectCallback? = null

    /**
     * 是否已经检测过特性支持了
     */
    private var featureChecked: Boolean = false

    /**
     * 是否支持新版产品查询接口
     */
    private var productDetailsSupported: Boolean = false

    /**
     * google billing client状态监听器
     */
    private val stateListener =
        object : BillingClientStateListener {
            // Only clears the flag, so the next connect call sees connected as false and starts a
            // new connection instead of using the dropped one.
            override fun onBillingServiceDisconnected() {
                LogUtils.d("GoogleBilling onBillingServiceDisconnected, 断开连接")
                connected = false
            }

            // Runs checkFeatureSupport before setting connected and calling the waiting callback,
            // so productDetailsSupported is already decided when that callback chooses a query or
            // launch API.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                LogUtils.d("Setup finished. Response code: ${billingResult.responseCode}, msg = ${billingResult.debugMessage}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogUtils.e("谷歌服务连接成功")
                    checkFeatureSupport()
                    connected = true
                    connectCallback?.onSuccess()
                    // The waiting callback is cleared in both branches; otherwise connect would
                    // keep rejecting later callers as if a connection were still in progress.
                    connectCallback = null
                } else {
                    LogUtils.e("谷歌服务连接失败")
                    connectCallback?.onFailure(
                        "code: ${billingResult.responseCode}, msg: ${billingResult.debugMessage}"
                    )
                    connectCallback = null
                }
            }
        }

    /**
     * Receives the result of launchBillingFlow. The result goes to the payment listener only while
     * a product is pending; otherwise OK purchases are just reported as a tracking event.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        LogUtils.d("【消费型】 onPurchasesUpdated: " + billingResult.debugMessage)

        // No purchase in progress here. OK results that carry purchases are filtered and sent as a
        // pass_purchase_updated pay_track event, then the method returns without touching any
        // listener.
        if (pendingProduct == null || pendingProduct?.getSku() == null) {
            LogUtils.e("一次性消费商品当前不在下单状态，不处理")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !list.isNullOrEmpty()) {
                val purchases:MutableList<Purchase> = mutableListOf()
                // 对本次返回的purchases进行过滤
                list.forEach {
                    if (!com.wellevex.nosdk.channel.pay.contact.PayloadUtils.PayloadHelper.isCommaSeparated(it.accountIdentifiers?.obfuscatedProfileId)) {
                        purchases.add(it)
                    }
                }
                // 上报不在下单状态时收到的订单信息
                if (purchases.isNotEmpty()) {
                    val purchaseArray: JSONArray = JSONArray()
                    // If building the JSON throws, the event is still logged, with an empty string
                    // as its info.
                    val infoList = try {
                        for (purchase in purchases) {
                            purchaseArray.put(purchase.toString())
                        }
                        purchaseArray.toString()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        ""
                    }
                    LogUtils.e("PurchasesInfo: $infoList")
                    BiLogger.logSdkEventWithParams(
                        "pay_track",
                        BiEvents.channelEvent(
                            "pass_purchase_updated",
                            ChannelType.PAY_GOOGLE_BILLING,
                            infoList
                        )
                    )
                }
            }
            return
        }

        val debugMsg =
            "code:" + billingResult.responseCode + ",msg:" + billingResult.debugMessage
        // Turns the response code into a listener result. Every branch ends the payment through
        // finishWithPurchase or finishWithFailure, and both of them clear pendingProduct.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                LogUtils.d("用户支付成功")
                var matchPurchase: Purchase? = null
                if (list != null) {
                    for (purchase in list) {
                        LogUtils.d("Purchase products = ${purchase.products}")
                        // Matches on the pending product's SKU. An OK result with a null list, or
                        // with no purchase holding that SKU, ends as failure 10010.
                        if (purchase.products.contains(pendingProduct!!.getSku())) {
                            LogUtils.d("当前订单信息：$purchase")
                            matchPurchase = purchase
                            //Todo  这里只处理了一个商品的订单，如果这里返回多个商品将出现订单遗漏
                            break
                        }
                    }
                }
                if (matchPurchase != null) {
                    LogUtils.d("找到商品支付对应的订单，成功返回")
                    finishWithPurchase(matchPurchase!!)
                } else {
                    LogUtils.d("找不到商品支付对应的订单，返回失败")
                    finishWithFailure(
                        10010,
                        "Match purchase fail, $debugMsg"
                    )
                }
            }
            // 用户取消了支付
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                finishWithFailure(10009, "Cancel pay, $debugMsg")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                finishWithFailure(
                    10023,
                    "Item already owned, $debugMsg"
                )
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                finishWithFailure(10027, "BillingUnavailable, $debugMsg")
            }
            else -> {
                // Any response code not handled above falls back to 10010, with the raw code and
                // debug message kept in the text.
                finishWithFailure(10010, "Error, $debugMsg")
            }
        }
    }

    /**
     * 检测当前客户端对某些子特性的支持情况
     */
    private fun checkFeatureSupport() {
        // Runs once per helper instance. Later reconnects keep the first result, so
        // productDetailsSupported stays as found on the first successful setup.
        if (featureChecked) {
            return
        }
        featureChecked = true
        val supportSubscriptions =
            billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        val supportSubscriptionsUpdate =
            billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)
        val supportPriceChangeConfirmation =
            billingClient.isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION)
        val supportProductDetails =
            billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        val supportInAppMessaging =
            billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_MESSAGING)
        LogUtils.d("GoogleClientBilling, supportSubscriptions = $supportSubscriptions")
        LogUtils.d("GoogleClientBilling, supportSubscriptionsUpdate = $supportSubscriptionsUpdate")
        LogUtils.d(
            "GoogleClientBilling, supportPriceChangeConfirmation = $supportPriceChangeConfirmation"
        )
        LogUtils.d("GoogleClientBilling, supportProductDetails = $supportProductDetails")
        LogUtils.d("GoogleClientBilling, supportInAppMessaging = $supportInAppMessaging")
        // Packs each supported feature into one bit: subscriptions is the highest bit and in-app
        // messaging is bit 0. For example, if only subscriptions and product details return OK,
        // the value is 0b10000 or 0b00010 = 18.
        var featureValue = 0
        if (supportSubscriptions.responseCode == BillingClient.BillingResponseCode.OK) {
            featureValue = featureValue or 0b10000
        }
        if (supportSubscriptionsUpdate.responseCode == BillingClient.BillingResponseCode.OK) {
            featureValue = featureValue or 0b01000
        }
        if (supportPriceChangeConfirmation.responseCode == BillingClient.BillingResponseCode.OK) {
            featureValue = featureValue or 0b00100
        }
        if (supportProductDetails.responseCode == BillingClient.BillingResponseCode.OK) {
            featureValue = featureValue or 0b00010
            // This flag alone switches both queryProductDetails and launchPurchase between the
            // ProductDetails and the SkuDetails calls.
            productDetailsSupported = true
        }
        if (supportInAppMessaging.responseCode == BillingClient.BillingResponseCode.OK) {
            featureValue = featureValue or 0b00001
        }
        LogUtils.d("FeatureValue = $featureValue")

        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.stepCodeEvent("billing_feature_support", featureValue)
        )
    }

    /**
     * 支付期间没有收到支付回调，ProxyBillingActivity就异常退出了
     */
    fun onAbnormalExit() {
        // Acts only while a purchase is pending. It queries owned purchases to learn whether the
        // user paid before the billing activity went away.
        if (pendingProduct != null) {
            LogUtils.e("【消费型】Google Billing 支付中断，没有收到回调，ProxyBillingActivity就异常退出了")
            queryPurchasesAfterAbort()
        }
    }

    /**
     * 已经启动支付流程
     */
    fun onBillingFlowStarted() {
        LogUtils.d("【消费型】已经唤起google支付，将launchBillingFlowing设置为false")
        // Clearing the flag here stops onReturnedToDesktop from treating a later return to the
        // desktop as an abort while the billing UI is shown.
        flowLaunching = false
    }

    /**
     * 还没唤起ProxyBillingActivity时用户回到了桌面
     */
    fun onReturnedToDesktop() {
        // Matches only the gap between launchBillingFlow and onBillingFlowStarted. The flag is
        // reset first, so repeated desktop returns run recovery at most once.
        if (flowLaunching) {
            flowLaunching = false
            LogUtils.e("【消费型】GoogleBilling 支付中断，还没唤起ProxyBillingActivity的中途回到了桌面")
            queryPurchasesAfterAbort()
        }
    }

    /**
     * 连接Google服务
     */
    private fun connect(callback: ConnectCallback) {
        // When already connected, the callback runs at once, on the caller's stack.
        if (connected) {
            callback.onSuccess()
        } else {
            LogUtils.d("Google Billing 服务处于未连接状态，尝试连接")
            // Only one connection attempt may be in flight, because connectCallback holds a single
            // caller. A second caller during setup fails at once instead of waiting.
            if (connectCallback != null) {
                LogUtils.d("当前还存在其他连接，不能再调用连接服务，对当前的请求处理为连接失败")
                callback.onFailure("sdk remind, exist another server connecting.")
                return
            }
            connectCallback = callback
            billingClient.startConnection(stateListener)
        }
    }

    /**
     * ProxyBillingActivity异常退出后，或者用户回到桌面，查询是否有正在支付的订单
     */
    private fun queryPurchasesAfterAbort() {
        LogUtils.d("【消费型】支付流程异常中断，查询用户是否已经付款了")
        // Captures the product now, because both finish methods set pendingProduct to null.
        val product = pendingProduct ?: return
        queryPurchases { purchases ->
            if (purchases.isNullOrEmpty()) {
                finishWithFailure(10009, "Cancel pay, abnormal exit.")
                LogUtils.d("用户没有订单记录，直接回调取消支付")
            } else {
                var matchPurchase: Purchase? = null
                for (purchase in purchases) {
                    if (purchase.products.contains(product.getSku())) {
                        // Only the PURCHASED state counts; a purchase of the same SKU in any other
                        // state still ends as a cancel.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            matchPurchase = purchase
                            break
                        }
                    }
                }
                if (matchPurchase != null) {
                    finishWithPurchase(matchPurchase)
                } else {
                    LogUtils.d("用户没有支付订单")
                    finishWithFailure(10009, "Cancel pay, abnormal exit.")
                }
            }
        }
    }

    /**
     * 结束本次支付，回调支付成功
     */
    private fun finishWithPurchase(purchase: Purchase) {
        // The listener and product are cleared after the call. A second finish call, for example
        // from both onPurchasesUpdated and abort recovery, therefore finds no listener and does
        // nothing.
        paymentListener?.onPaymentSuccess(purchase, pendingProduct)
        paymentListener = null
        pendingProduct = null
    }

    /**
     * 结束本次支付，回调支付失败
     */
    private fun finishWithFailure(code: Int, msg: String) {
        paymentListener?.onPaymentFailed(code, msg)
        paymentListener = null
        pendingProduct = null
    }

    /**
     * 启动支付
     * @param accountId 透传给支付平台，非必须
     * @param sdkOrderId sdk 订单号，透传，支付成功后Purchase的obfuscatedProfileId字段
     * @param product 商品信息
     */
    fun launchPurchase(
        accountId: String?,
        sdkOrderId: String,
        product: BillingProduct?,
        listener: PaymentListener
    ) {
        // Allows one purchase at a time. A pending product makes new launches fail with 10008
        // until the earlier purchase finishes.
        if (pendingProduct != null) {
            listener.onPaymentFailed(10008, "存在未完成的订单！")
            return
        }
        if (product == null) {
            listener.onPaymentFailed(10007, "商品信息不能为空")
            return
        }

        // State is set before connecting, so a connection failure ends this payment through
        // finishWithFailure like any other failure.
        paymentListener = listener
        pendingProduct = product
        LogUtils.d("$product")
        connect(object : ConnectCallback {
            override fun onFailure(message: String) {
                finishWithFailure(10010, "Connect google billing fail: $message")
            }

            override fun onSuccess() {
                // Reads pendingProduct again. If a finish call cleared it while the connection was
                // being made, nothing is launched and no listener is called.
                val product = pendingProduct ?: kotlin.run {
                    // 支付流程被中断
                    return
                }
                val flowParamsBuilder = BillingFlowParams
                    .newBuilder()
                    .setObfuscatedAccountId(accountId ?: "")
                    .setObfuscatedProfileId(sdkOrderId)
                // The details object must match the chosen API. The product therefore needs
                // productDetails when that API is supported, and skuDetails otherwise, as built by
                // the query listeners.
                if (productDetailsSupported) {
                    LogUtils.d("use productDetails to pay")
                    val productDetails = product.productDetails!!
                    flowParamsBuilder.setProductDetailsParamsList(
                        arrayListOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        )
                    )
                } else {
                    LogUtils.d("use skuDetails to pay")
                    val skuDetails = product.skuDetails!!
                    flowParamsBuilder.setSkuDetails(skuDetails)

                }
                val billingFlowParams =
                    flowParamsBuilder.build()
                LogUtils.e("GoogleBillingClient launchBillingFlow")
                // Set before launching, so onReturnedToDesktop can tell an abort apart until
                // onBillingFlowStarted clears the flag.
                flowLaunching = true
                billingClient.launchBillingFlow(mActivity, billingFlowParams)

            }
        })
    }

    /**
     * 申请商品详情
     * @param productIds 商品ID列表
     */
    suspend fun queryProductDetails(productIds: List<String>): Result2<List<BillingProduct>> =
        suspendCoroutine {
            // Every path below resumes through this wrapper with the same result object, on its
            // own thread or from a billing listener.
            val continuation = SafeContinuation2(it)
            val result = Result2<List<BillingProduct>>()
            val realIds = mutableListOf<String>()
            // Blank ids are dropped. For example, ["a", " "] queries only "a", while an all-blank
            // or empty list returns code -1 without connecting.
            productIds.forEach { id ->
                if (id.isNotBlank()) {
                    realIds.add(id)
                }
            }
            if (realIds.isEmpty()) {
                result.code = -1
                result.message = "productIds is empty."
                continuation.resume(result)
                return@suspendCoroutine
            }
            // A connection failure resumes with code -1 and the connect message. On success,
            // either branch queries INAPP products, and its listener fills the result and resumes
            // the coroutine.
            connect(object : ConnectCallback {
                override fun onSuccess() {
                    if (productDetailsSupported) {
                        LogUtils.d("call queryProductDetailsAsync")
                        val paramsList = ArrayList<QueryProductDetailsParams.Product>(realIds.size)
                        realIds.forEach { id ->
                            val product =
                                QueryProductDetailsParams.Product.newBuilder().setProductId(id)
                                    .setProductType(BillingClient.ProductType.INAPP).build()
                            paramsList.add(product)
                        }
                        val params =
                            QueryProductDetailsParams.newBuilder().setProductList(paramsList)
                                .build()
                        billingClient.queryProductDetailsAsync(
                            params,
                            ProductDetailsListener(result, continuation)
                        )
                    } else {
                        LogUtils.d("call querySkuDetailsAsync")
                        val params =
                            SkuDetailsParams.newBuilder().setSkusList(realIds)
                                .setType(BillingClient.SkuType.INAPP).build()
                        billingClient.querySkuDetailsAsync(
                            params,
                            SkuDetailsListener(result, continuation)
                        )
                    }
                }

                override fun onFailure(message: String) {
                    result.code = -1
                    result.message = "Connect google billing failed: $message"
                    continuation.resume(result)
                }
            })
        }

    /**
     * 查询消费型商品订单列表
     */
    fun queryPurchases(callback: (List<Purchase>?) -> Unit) {
        // The callback receives null when connecting fails or the query is not OK; otherwise it
        // receives the returned list, which may be empty.
        connect(object : ConnectCallback {
            override fun onFailure(message: String) {
                callback.invoke(null)
            }

            override fun onSuccess() {
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                        .build()
                ) { result, purchaseList ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        LogUtils.d("查询最近购买记录成功")
                        callback.invoke(purchaseList)
                    } else {
                        LogUtils.e("查询最近购买记录失败")
                        callback.invoke(null)
                    }
                }
            }
        })
    }

    /**
     * 消费商品
     * @param purchaseToken 订单token，Purchase#getPurchaseToken方法可获得
     * @param callback true表示消费订单成功
     */
    fun consumePurchase(purchaseToken: String, callback: (Boolean, String) -> Unit) {
        // A connection failure reports false with the connect message. Otherwise the result comes
        // from consumeAsync.
        connect(object : ConnectCallback {
            override fun onFailure(message: String) {
                LogUtils.d("无法连接谷歌支付服务")
                callback.invoke(false, "Connect google billing failed. $message")
            }

            override fun onSuccess() {
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()

                billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                    LogUtils.e("consume code ${billingResult.responseCode}")
                    when {
                        // ITEM_NOT_OWNED is also treated as success, so consuming a token whose
                        // item is no longer owned reports true.
                        billingResult.responseCode == BillingClient.BillingResponseCode.OK
                                || billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                            LogUtils.d("消费商品成功")
                            callback.invoke(true, "Success")
                        }
                        else -> {
                            LogUtils.d("消费商品失败: ${billingResult.debugMessage}")
                            callback.invoke(false, "msg = ${billingResult.debugMessage}")
                        }
                    }
                }
            }
        })

    }

    /**
     * Maps a ProductDetails query onto the shared Result2. Success needs code 0 and a non-empty
     * list. An OK response with an empty list goes to the else branch, which copies code 0 and the
     * debug message but leaves success unset.
     */
    private class ProductDetailsListener(
        private val result: Result2<List<BillingProduct>>,
        private val wrapper: SafeContinuation2<Result2<List<BillingProduct>>>
    ) : ProductDetailsResponseListener {
        override fun onProductDetailsResponse(
            billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>
        ) {
            // Each ProductDetails becomes one BillingProduct, in the order returned.
            if (billingResult.responseCode == 0 && productDetailsList.isNotEmpty()) {
                LogUtils.d("查询商品成功")
                result.success = true
                result.code = 0
                result.message = "querySkuDetails success"
                val products = ArrayList<BillingProduct>(productDetailsList.size)
                productDetailsList.forEach { skuDetails ->
                    products.add(BillingProduct(skuDetails))
                }
                result.data = products
                wrapper.resume(result)
            } else {
                LogUtils.e("查询商品失败: msg=${billingResult.debugMessage}, code = ${billingResult.responseCode}")
                result.code = billingResult.responseCode
                result.message =
                    "msg:" + billingResult.debugMessage + ",code:" + billingResult.responseCode
                wrapper.resume(result)
            }
        }
    }

    /**
     * Does the same mapping for the older SkuDetails API, except that any non-null list counts as
     * success, so an empty list gives success with empty data.
     */
    private class SkuDetailsListener(
        private val result: Result2<List<BillingProduct>>,
        private val wrapper: SafeContinuation2<Result2<List<BillingProduct>>>
    ) : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(
            billingResult: BillingResult, list: List<SkuDetails>?
        ) {
            // A null list with code 0 goes to the failure branch, which copies code 0 and the
            // debug message.
            if (billingResult.responseCode == 0 && list != null) {
                LogUtils.d("查询商品成功")
                result.success = true
                result.code = 0
                result.message = "querySkuDetails success"
                val products = ArrayList<BillingProduct>(list.size)
                list.forEach { skuDetails ->
                    products.add(BillingProduct(skuDetails))
                }
                result.data = products
                wrapper.resume(result)
            } else {
                LogUtils.e("查询商品失败: msg=${billingResult.debugMessage}, code = ${billingResult.responseCode}")
                result.code = billingResult.responseCode
                result.message =
                    "msg:" + billingResult.debugMessage + ",code:" + billingResult.responseCode
                wrapper.resume(result)
            }
        }
    }

    /**
     * Reports the outcome of connect. Each instance gets one call, made either directly by connect
     * or later through stateListener.
     */
    private interface ConnectCallback {
        fun onSuccess()
        fun onFailure(message: String)
    }

    /**
     * 支付监听器
     */
    interface PaymentListener {
        /**
         * 支付成功
         * @param purchase 支付订单
         */
        fun onPaymentSuccess(purchase: Purchase, product: BillingProduct?)

        /**
         * 支付失败
         */
        fun onPaymentFailed(code: Int, msg: String)

    }
}
