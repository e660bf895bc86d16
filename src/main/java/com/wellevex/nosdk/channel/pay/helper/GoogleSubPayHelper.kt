/*
 * Runs Google Play subscription purchases, one order at a time, through a BillingClient that
 * starts connecting as soon as the helper is built. Connection-dependent work is wrapped in
 * ConnectCallback objects; these run at once when connected, or are queued and released when setup
 * finishes. The fields subProductInfo, accountId, profileId and payCallback hold the single
 * in-flight order: paySubscription sets them, and completeWithPurchase or failPayment clears them
 * after notifying payCallback. The host calls onFlowLaunched, onResumeAfterInterrupt and
 * onFlowInterrupted so that an interrupted flow is settled by querying owned subscriptions.
 * Suspend wrappers resume coroutines from these callbacks through SafeContinuation2.
 */
package com.wellevex.nosdk.channel.pay.helper

import android.app.Activity
import com.alibaba.fastjson.JSON
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.GoodsInfo
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.channel.pay.contact.BillingProduct
import com.wellevex.nosdk.channel.pay.contact.PayMode
import com.wellevex.nosdk.channel.pay.contact.PayOrder
import com.wellevex.nosdk.channel.pay.contact.PayloadUtils
import com.wellevex.nosdk.utils.SafeContinuation2
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.suspendCoroutine

/**
 * mActivity both builds the BillingClient and is the activity the purchase flow is launched from.
 */
class GoogleSubPayHelper(mActivity: Activity) {

    companion object {

    }

    private val activity: Activity = mActivity
    /**
     * Holds work that arrived while the client was not connected. onBillingSetupFinished drains it
     * and passes each item the setup response code, so a failed setup reaches every waiting caller
     * as a non-zero code.
     */
    private val pendingCallbacks = ConcurrentLinkedQueue<ConnectCallback>()
    // TODO 暂时单一订阅商品支持
    private var subProductInfo: GoodsInfo? = null

    private var accountId = ""
    private var profileId = ""
    /**
     * Receives exactly the first success or failure of the current order, because both completion
     * paths set it to null after calling it.
     */
    private var payCallback: OnSdkCallback<Purchase>? = null
    // 是否正在唤起google支付
    private var launchingFlow = false;

    /** 中途回到桌面，恢复到app */
    fun onResumeAfterInterrupt() {
        // True means launchBillingFlow was called but onFlowLaunched never followed. Clearing the
        // flag first keeps a second resume from starting another query.
        if (launchingFlow) {
            launchingFlow = false
            LogUtils.e("【订阅】GoogleBilling 支付中断，还没唤起ProxyBillingActivity的中途回到了桌面")
            queryPendingPayment()
        }
    }

    /** ProxyActivity 异常退出的场景 */
    fun onFlowInterrupted() {
        // Only recovers when an order is still in flight; an order already settled by
        // onPurchasesUpdated has cleared subProductInfo.
        if (subProductInfo != null) {
            LogUtils.e("【订阅】Google Billing 支付中断，没有收到回调，ProxyBillingActivity就异常退出了")
            queryPendingPayment()
        }
    }

    /**
     * Set only on successful setup and chooses between the ProductDetails and SkuDetails APIs for
     * both querying and launching. GoodsInfo must carry the matching productDetails or skuDetails
     * object.
     */
    private var productDetailsSupported = false

    fun isProductDetailsSupported() = productDetailsSupported

    /**
     * Clears the launch flag so that a later onResumeAfterInterrupt does not treat a flow that did
     * open as interrupted.
     */
    fun onFlowLaunched() {
        LogUtils.d("【订阅】已经唤起google支付，将launchBillingFlowing设置为false")
        launchingFlow = false
    }

    private val connectionListener = object : BillingClientStateListener {

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            logMessage("onBillingSetupFinished Response code: ${billingResult.responseCode}, msg = ${billingResult.debugMessage}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                logMessage("谷歌服务连接成功")
                // Asked only after a successful connection, since isFeatureSupported needs a
                // connected client.
                val response = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                productDetailsSupported = response.responseCode == BillingClient.BillingResponseCode.OK
                logMessage("isSupportProductDetails=$productDetailsSupported")
            } else {
                logMessage("谷歌服务连接失败")
            }
            // Runs after both branches, so queued callers are released whether setup succeeded or
            // failed.
            while (!pendingCallbacks.isEmpty()) {
                val callback = pendingCallbacks.poll()
                if (callback != null) {
                    logMessage("poll the listener and call onBillingSetupFinished")
                    callback.onResult(billingResult.responseCode, billingResult.debugMessage)
                }
            }
        }

        // Nothing reconnects here; the next connectAndRun finds the client not connected and calls
        // startConnection again.
        override fun onBillingServiceDisconnected() {
            logMessage("onBillingServiceDisconnected, 断开连接")
            // Try to restart the connection on the next request to
            // Google Play by calling the startConnection() method.
        }
    }

    /**
     * Notifies before clearing the order state; once cleared, paySubscription accepts a new order.
     */
    private fun completeWithPurchase(purchase: Purchase) {
        payCallback?.onSuccess(purchase)
        subProductInfo = null
        accountId = ""
        profileId = ""
        payCallback = null
    }

    /**
     * Declared before the init block, so the client exists when startConnection runs; Kotlin
     * initializes properties and init blocks in source order. Every purchase update goes to
     * onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(mActivity)
        .enablePendingPurchases()
        .setListener { billingResult, purchases -> onPurchasesUpdated(billingResult, purchases) }
        .build()

    init {
        billingClient.startConnection(connectionListener)
    }

    /** 谷歌支付结果回调 */
    private fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        val tips =
            "code:${billingResult.responseCode},msg:${billingResult.debugMessage}"
        logMessage("谷歌支付回调 $tips")
        // Updates that arrive with no order in flight are dropped without touching any callback.
        if (subProductInfo?.productId == null) {
            logMessage("当前没有在进行订阅商品支付")
            return
        }
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {

                var isOneTimePurchaseCallback = false
                var isOtherDevicesGoogleAccountOrderCallback = false
                // Picks the first purchase whose account id equals accountId and whose profile
                // contains profileId. For example, with accountId A1 and order O42, a purchase
                // from A1 whose profile contains O42 matches. A non-matching purchase with a
                // comma-separated profile sets the other-device flag; any other non-match sets the
                // one-time flag, which stays true once set. A null or empty list leaves both flags
                // false.
                val purchase = list?.firstOrNull {
                    LogUtils.d("Purchase: ${it.originalJson}")

                    // 根据orderID/accountID+profileID来匹配
                    if (it.accountIdentifiers?.obfuscatedAccountId == accountId) {
                        val profile = it.accountIdentifiers?.obfuscatedProfileId
                        if (profile?.contains(profileId) == true) {
                            LogUtils.d("find purchase with accountIdentifiers")
                            return@firstOrNull true
                        }
                    }

                    val isOtherDevicesAccountOrder =
                        PayloadUtils.PayloadHelper.isCommaSeparated(it.accountIdentifiers?.obfuscatedProfileId)
                    if (isOtherDevicesAccountOrder) {
                        LogUtils.d("the sub purchase is from other devices, ignore callback")
                        isOtherDevicesGoogleAccountOrderCallback = true
                    }
                    if (!isOneTimePurchaseCallback) {
                        isOneTimePurchaseCallback = !isOtherDevicesAccountOrder
                    }
                    false
                }
                // A match wins first, then the other-device flag, then the one-time flag. In both
                // ignore branches the order and payCallback stay in place, so a later update or
                // recovery query can still settle it.
                if (purchase != null) {
                    logMessage("find the purchase, callback pay sub success")
                    // 处理确认
                    this.completeWithPurchase(purchase)
                    acknowledgePurchase(purchase)
                } else if (isOtherDevicesGoogleAccountOrderCallback) {
                    logMessage("isOtherDevicesGoogleAccountOrderCallback ignore.")
                } else if (isOneTimePurchaseCallback) {
                    logMessage("isOneTimePurchaseCallback ignore.")
                } else {
                    logMessage("can't find purchase, pay failed")
                    failPayment(-9, "Match purchase fail, $tips")
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Failure codes from this method: -6 cancel, -8 billing unavailable, -7 already
                // owned and unmatched, -9 unmatched purchase, -10 any other response.
                failPayment(-6, "Cancel pay, $tips")
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                failPayment(-8, "BillingUnavailable, $tips")
            }
            // The update carries no usable purchase here, so owned subscriptions are queried and
            // matched the same way as in queryPendingPayment. The match requires a non-blank
            // profileId, and a later match overwrites an earlier one. A failed query passes null
            // and ends in -7.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // 查询已有订阅，匹配当前订单
                querySubscriptions { result ->
                    var purchase: Purchase? = null
                    result?.forEach {
                        val accountId1 = it.accountIdentifiers?.obfuscatedAccountId
                        val profile1 = it.accountIdentifiers?.obfuscatedProfileId
                        if (accountId1 == accountId && ((profileId.isNotBlank() && profile1?.contains(profileId, false) == true)) ) {
                            purchase = it
                        }
                    }
                    if (purchase != null) {
                        logMessage("find the purchase, callback pay sub success")
                        completeWithPurchase(purchase!!)
                    } else {
                        failPayment(-7, "Item already owned, $tips")
                    }
                }
            }
            else -> {
                failPayment(-10, "Error, $tips")
            }

        }
    }

    /**
     * Mirror of completeWithPurchase for failures: it reports code and message, then clears the
     * in-flight order.
     */
    private fun failPayment(code: Int, msg: String?) {
        payCallback?.onFailed(code, msg)
        subProductInfo = null
        accountId = ""
        profileId = ""
        payCallback = null
    }

    /**
     * When connected, the callback runs synchronously on the caller's thread with code 0.
     * Otherwise it is queued, and a new connection starts only if none is already CONNECTING, so
     * concurrent callers share one connection attempt.
     */
    private fun connectAndRun(b: ConnectCallback) {
        if (billingClient.connectionState == BillingClient.ConnectionState.CONNECTED) {
            b.onResult(0, "")
            return
        } else {
            logMessage("GoogleBilling is not connected. add the listener to queue. run after connected.")
            pendingCallbacks.add(b)
            if (billingClient.connectionState == BillingClient.ConnectionState.CONNECTING) {
                logMessage("GoogleBilling is connecting")
            } else {
                logMessage("GoogleBilling start connection")
                billingClient.startConnection(connectionListener)
            }
        }
    }

    /**
     * Code 0 means the client is connected and usable; any other value is a setup response code
     * with its debug message.
     */
    private interface ConnectCallback {
        fun onResult(code: Int, msg: String)
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        logMessage("acknowledgePurchase: $purchase")

        val purchaseToken = purchase.purchaseToken
        // Only purchases in PURCHASED state that are not yet acknowledged are acknowledged;
        // pending or already acknowledged purchases are left alone.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams
                ) { billingResult ->
                    onAcknowledged(
                        billingResult
                    )
                }
            }
        }
    }

    private fun onAcknowledged(acknowledgeResult: BillingResult) {
        logMessage("acknowledgePurchase result => $acknowledgeResult")
    }

    /**
     * Settles an interrupted flow from the owned subscriptions. A match completes the order; no
     * match, or a failed query (null list), is reported as -6 cancel.
     */
    private fun queryPendingPayment() {
        LogUtils.d("【订阅】支付流程异常中断，查询用户是否已经付款了")
        if (subProductInfo == null) {
            return
        }
        querySubscriptions { result ->
            var purchase: Purchase? = null
            result?.forEach {
                val accountId1 = it.accountIdentifiers?.obfuscatedAccountId
                val profile1 = it.accountIdentifiers?.obfuscatedProfileId
                if (accountId1 == accountId && ((profileId.isNotBlank() && profile1?.contains(profileId, false) == true)) ) {
                    purchase = it
                }
            }
            if (purchase != null) {
                logMessage("找到订单，回调成功")
                completeWithPurchase(purchase!!)
            } else {
                failPayment(-6, "Cancel pay, abnormal exit.")
            }
        }
    }

    /**
     * 谷歌商品查询
     */
    suspend fun queryProductDetails(productIds: List<String>): Result2<List<BillingProduct>> = suspendCoroutine {
        // An empty id list fails with -2 without connecting; otherwise the query waits for the
        // connection.
        val safeContinuation = SafeContinuation2(it)
        val result = Result2<List<BillingProduct>>()
        if (productIds.isEmpty()) {
            result.code = -2
            result.message = "productIds is empty."
            safeContinuation.resume(result)
        } else {
            connectAndRun(ProductQueryConnectCallback(result, safeContinuation, this, productIds))
        }
    }

    /**
     * A nested, non-inner class, so it reaches billingClient and productDetailsSupported through
     * the helper reference it is given.
     */
    private class ProductQueryConnectCallback(
        private val result: Result2<List<BillingProduct>>,
        private val safeContinuation : SafeContinuation2<Result2<List<BillingProduct>>>,
        private val helper: GoogleSubPayHelper,
        private val productIds: List<String>) : ConnectCallback {

        override fun onResult(code: Int, msg: String) {
            // A failed connection becomes -1 and resumes at once, without querying.
            if (code != 0) {
                result.code = -1
                result.message = "GoogleBillingConnect failed. code:$code, msg:$msg"
                safeContinuation.resume(result)
                return
            }
            // Read after the connection has been checked, so it reflects the feature check made
            // during setup.
            if (helper.productDetailsSupported) {
                helper.logMessage("call queryProductDetailsAsync")
                val products = mutableListOf<QueryProductDetailsParams.Product>()
                for (i in productIds) {
                    products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(i)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                }
                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                queryProductDetailsParams.setProductList(products)
                helper.billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams.build(), ProductDetailsListener(result, safeContinuation)
                )
            } else {
                helper.logMessage("call querySkuDetailsAsync")
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(productIds)
                    .setType(BillingClient.SkuType.SUBS)
                    .build()
                helper.billingClient.querySkuDetailsAsync(params, SkuDetailsListener(result, safeContinuation))
            }
        }

        private class ProductDetailsListener(
            private val result: Result2<List<BillingProduct>>,
            private val safeContinuation: SafeContinuation2<Result2<List<BillingProduct>>>): ProductDetailsResponseListener {
            override fun onProductDetailsResponse(
                billingResult: BillingResult,
                productDetails: MutableList<ProductDetails>
            ) {
                // Success with no details still sets success, leaving data unassigned; callers
                // must allow for a successful result without a list.
                if (billingResult.responseCode == 0) {
                    result.success = true
                    if (productDetails.isNotEmpty()) {
                        val list = productDetails.map {
                            BillingProduct(it)
                        }
                        result.data = list
                    }
                } else {
                    // Query failures are -3, with the Play response code kept in the message.
                    result.code = -3
                    result.message = "query google product failed. code:${billingResult.responseCode}, msg:${billingResult.debugMessage}"
                }
                safeContinuation.resume(result)
            }
        }

        private class SkuDetailsListener(
            private val result: Result2<List<BillingProduct>>,
            private val safeContinuation: SafeContinuation2<Result2<List<BillingProduct>>>): SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(
                billingResult: BillingResult,
                skuDetailsList: MutableList<SkuDetails>?
            ) {
                // Same contract as ProductDetailsListener, except that the SKU list may be null,
                // which is handled like an empty list.
                if (billingResult.responseCode == 0) {
                    result.success = true
                    if (skuDetailsList?.isNotEmpty() == true) {
                        val skuList = skuDetailsList.map {
                            BillingProduct(it)
                        }
                        result.data = skuList
                    }

                } else {
                    result.code = -3
                    result.message = "query google product failed. code:${billingResult.responseCode}, msg:${billingResult.debugMessage}"
                }
                safeContinuation.resume(result)
            }

        }

    }

    /**
     * Every log line gets the GoogleSubPay prefix; isError selects the error level instead of
     * debug.
     */
    private fun logMessage(s: String, isError: Boolean = false) {
        if (isError) {
            LogUtils.e("GoogleSubPay, $s")
        } else {
            LogUtils.d("GoogleSubPay, $s")
        }
    }

    /**
     * 订阅支付，挂起等待支付结果
     */
    suspend fun paySubscriptionAwait(goodsInfo: GoodsInfo, payOrder: PayOrder): Result2<Purchase> {
        // Suspends until the adapter receives success or failure. While the order stays pending,
        // for example after an ignored purchase update, the coroutine stays suspended.
        return suspendCoroutine {
            val safeContinuation = SafeContinuation2(it)
            val result = Result2<Purchase>()
            val c = SubPayCallbackAdapter(result, safeContinuation)
            paySubscription(goodsInfo, payOrder, c)
        }
    }

    fun paySubscription(goodsInfo: GoodsInfo, payOrder: PayOrder, payCallback: OnSdkCallback<Purchase>) {
        // Only one order may be in flight; a second call fails at once with 10008 and leaves the
        // current order untouched.
        if (subProductInfo != null) {
            payCallback.onFailed(10008, "exist unfinished order")
            return
        }
        // The order state is stored before connecting, so that onPurchasesUpdated and the recovery
        // queries can match against it.
        subProductInfo = goodsInfo
        accountId = payOrder.accountId
        profileId = payOrder.orderId
        this.payCallback = payCallback
        logMessage("pay channel => ${JSON.toJSONString(goodsInfo)}")

        connectAndRun(object : ConnectCallback {
            override fun onResult(code: Int, msg: String) {
                if (code != 0) {
                    // 错误了
                    failPayment(-1, "GoogleBillingConnect failed. code:$code, msg:$msg")
                    return
                }
                launchSub()
            }

            // A missing productDetails or skuDetails makes the non-null assertion throw. That
            // exception is caught below and reported as -5, like any other builder error.
            private fun launchSub() {
                try {
                    val subPurchase = BillingFlowParams.newBuilder()
                        .setObfuscatedAccountId(payOrder.accountId)
                        .setObfuscatedProfileId(PayloadUtils.PayloadHelper.buildPayload(payOrder.orderId, goodsInfo))
                    if (productDetailsSupported) {
                        logMessage("use productDetails to pay")
                        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(goodsInfo.productDetails!!)
                        // The offer token is optional; without one, the flow uses the product
                        // details alone.
                        goodsInfo.offerDetails?.offerToken?.run {
                            logMessage("use offer to pay")
                            productDetailsParams.setOfferToken(this)
                        }
                        subPurchase.setProductDetailsParamsList(arrayListOf(productDetailsParams.build()))
                    } else {
                        logMessage("use skuDetails to pay")
                        subPurchase.setSkuDetails(goodsInfo.skuDetails!!)
                    }
                    // Any mode other than PAY is treated as a plan change, with payOrder.remark
                    // used as the old purchase token.
                    if (payOrder.payType != PayMode.PAY) {
                        logMessage("subPayMode is ${payOrder.payType}, set sub update params.")
                        // 处理升降级，使用旧订阅的 token
                        val subUpdateParams = BillingFlowParams.SubscriptionUpdateParams
                            .newBuilder().setOldPurchaseToken(payOrder.remark)
                            .setSubscriptionReplacementMode(toReplacementMode(payOrder.payType))
                            .build()
                        subPurchase.setSubscriptionUpdateParams(subUpdateParams)
                    }
                    logMessage("GoogleBillingClient launchBillingFlow => paySub")
                    // Set before launching so that an interruption before onFlowLaunched can be
                    // detected. A non-OK launch result fails the order with -4.
                    launchingFlow = true
                    billingClient.launchBillingFlow(activity, subPurchase.build()).run {
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            failPayment(
                                -4,
                                "launchBillingFlow failed, $responseCode, $debugMessage"
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    failPayment(-5, e.message)
                }
            }

        })
    }

    /**
     * LEVEL_UP switches at once with time proration; every other mode defers the change.
     */
    private fun toReplacementMode(payMode: PayMode): Int {
        return when (payMode) {
            PayMode.LEVEL_UP -> {
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
            }
            else -> {
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
            }
        }
    }

    /**
     * Resumes with the owned subscriptions, or with null when connecting or querying fails.
     */
    suspend fun querySubscriptionsAwait(): List<Purchase>? {
        return suspendCoroutine {
            val safeContinuation = SafeContinuation2(it)
            querySubscriptions { result ->
                safeContinuation.resume(result)
            }
        }
    }

    /**
     * 主动的去查询订阅数据
     */
    fun querySubscriptions(callback: (List<Purchase>?) -> Unit) {
        // Connects if needed, then queries purchases of SUBS type only; the callback receives null
        // on either failure.
        connectAndRun(PurchaseQueryConnectCallback(callback, this))
    }

    private class PurchaseQueryConnectCallback(
        private val callback: (List<Purchase>?) -> Unit,
        private val helper: GoogleSubPayHelper): ConnectCallback {

        override fun onResult(code: Int, msg: String) {
            if (code != 0) {
                callback(null)
                return
            }
            // The query result is passed on unfiltered; callers do their own matching against the
            // order.
            helper.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build()
            ) { r, l ->
                onPurchasesQueried(helper, callback, r, l)
            }
        }

        /**
         * Logs the whole list as JSON before passing it on; a non-OK response passes null instead
         * of the list.
         */
        private fun onPurchasesQueried(helper: GoogleSubPayHelper, callback: (List<Purchase>?) -> Unit, result: BillingResult, purchaseList: MutableList<Purchase>) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                helper.logMessage("查询订阅订单成功")
                val l = JSON.toJSONString(purchaseList)
                helper.logMessage(l)
                callback(purchaseList)
            } else {
                helper.logMessage("查询订阅订单失败")
                callback(null)
            }
        }

    }

    /**
     * Turns the OnSdkCallback outcome into a Result2: success sets data and success, and failure
     * keeps the code (10008 or one of this helper's negative codes) and message.
     */
    private class SubPayCallbackAdapter(
        private val result: Result2<Purchase>,
        private val safeContinuation: SafeContinuation2<Result2<Purchase>>): OnSdkCallback<Purchase> {

        override fun onSuccess(item: Purchase) {
            result.data = item
            result.success = true
            safeContinuation.resume(result)
        }

        override fun onFailed(code: Int, error: String?) {
            result.code = code
            result.message = error
            safeContinuation.resume(result)
        }
    }


}
