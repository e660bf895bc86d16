/*
 * Runs in-app purchases for one Activity. startPay creates an order on the server and saves it in
 * the local order table, then has the channel's PayService take payment. It then tries up to three
 * times to consume the purchase and asks the server to verify it. startSubscriptionPay follows a
 * similar path through an OrderService and verifySubOrder. Every payment result reaches the caller
 * through proxyCallback or failCallback, which clear isPaying, dismiss the loading dialog and
 * forward at most once. Local status goes 0 after creation, 1 after channel payment, 2 after
 * consumption and 3 after server verification, or 4 while pending; recoverOrders,
 * finishOrdersOnServer and verifyPendingOrders re-drive rows left behind.
 */
package com.wellevex.nosdk.manager

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.common.utils.ToastUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.GoodsInfo
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.ProductInfo
import com.wellevex.nosdk.bean.QueryOrderInfo
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.pay.OrderService
import com.wellevex.nosdk.channel.pay.PayService
import com.wellevex.nosdk.channel.pay.contact.PayMode
import com.wellevex.nosdk.channel.pay.contact.PayOrder
import com.wellevex.nosdk.channel.pay.contact.PayRequest
import com.wellevex.nosdk.channel.pay.contact.ProductItem
import com.wellevex.nosdk.channel.pay.contact.PurchaseInfo
import com.wellevex.nosdk.channel.pay.impl.AmazonIapPayChannel
import com.wellevex.nosdk.channel.pay.impl.GoogleBillingPayChannel
import com.wellevex.nosdk.channel.pay.impl.GooglePayChannel
import com.wellevex.nosdk.channel.pay.impl.SamsungIapChannel
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.constants.LocalOrderStatusCode
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.data.database.SdkDatabaseHolder
import com.wellevex.nosdk.data.database.table.OrderEntity2
import com.wellevex.nosdk.net.SuspendNetApi
import com.wellevex.nosdk.utils.ErrorCodeMapper
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.view.dialog.LoadingDialog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The activity passed in is used for every channel object, loading dialog, toast and AlertDialog
 * this class creates. Channel objects are created lazily and cached on the instance, so a new
 * PaymentManager starts with no channels.
 */
class PaymentManager(private val activity: Activity) {
    /**
     * Read from GameConfig once at construction, so later GameConfig changes are not seen.
     * onResume, onPause and destroyChannels decide what to touch from this value, so changing it
     * after a channel was created leaves that channel's connect, disconnect and close calls
     * unmade.
     */
    var payChannel: ChannelType
    /**
     * Set by startPay and startSubscriptionPay and cleared only inside proxyCallback and
     * failCallback. While it is true, a new payment inside payTimeoutMillis of lastPayTime is
     * rejected. After that window the new payment proceeds even if the old one never reported.
     */
    private var isPaying = false

    init {
        // Runs before the property initializers declared below it, which does not matter here
        // because none of them read payChannel.
        payChannel = GameConfig.payChannel
    }

    /**
     * Cached channels filled in by getPayService; each stays null until its channel type is first
     * requested.
     */
    private var googleBillingChannel: GoogleBillingPayChannel? = null
    private var samsungIapChannel: SamsungIapChannel? = null
    private var amazonIapChannel: AmazonIapPayChannel? = null

    /**
     * Filled only by getOrderService. It is the OrderService used by startSubscriptionPay and
     * queryProductList, and is separate from googleBillingChannel, so Google billing can hold two
     * live channel objects.
     */
    private var googleConsumeChannel: GooglePayChannel? = null
    /**
     * Read only by verifyRestoredOrder. While it is null, restored orders are logged and left
     * untouched rather than verified.
     */
    private var restoreCallback: SdkPaymentCallback? = null
    /**
     * Set by startPay and cleared by proxyCallback after its first forward. A later payment that
     * passes the time guard replaces it, and the earlier caller then receives nothing more through
     * proxyCallback.
     */
    private var payCallback: SdkPaymentCallback? = null
    /**
     * Subscription counterpart of payCallback: set by startSubscriptionPay, forwarded once and
     * cleared by failCallback.
     */
    private var purchaseCallback: SdkPaymentCallback? = null

    private var loadingDialog: LoadingDialog? = null
    /**
     * Starts at construction time but matters only while isPaying is true, when it holds the start
     * time of the running payment.
     */
    private var lastPayTime = System.currentTimeMillis()
    /**
     * Width of the duplicate-payment window in milliseconds. Example: a payment starts at t=0; a
     * second call at t=1500 is rejected with 10008 because 1500 < 2000, while a call at t=2500
     * goes through and takes over isPaying and payCallback.
     */
    private val payTimeoutMillis = 2000

    /**
     * Every result of startPay, including verification and retry-dialog outcomes, passes through
     * here. State is reset before the caller is told, so the caller may start a new payment from
     * inside its callback. Clearing payCallback afterwards means a second report for the same
     * payment reaches no one.
     */
    private val proxyCallback = object : SdkPaymentCallback {
        override fun onPaymentSuccess(bundle: Bundle?) {
            isPaying = false
            hideLoading()
            payCallback?.onPaymentSuccess(bundle)
            payCallback = null
        }

        override fun onPaymentFailure(bundle: Bundle?, code: Int, message: String?) {
            // 10008 gets the pending-transaction toast. It is posted because failures can be
            // reported from coroutines as well as from the calling thread, and the toast must be
            // shown on the UI thread.
            if (code == 10008) {
                ThreadHelper.postUIThread {
                    ToastUtils.showToast(
                        activity,
                        LanguageUtils.getString(R.string.n_sdk_transaction_is_pending)
                    )
                }
            }
            isPaying = false
            hideLoading()
            payCallback?.onPaymentFailure(bundle, code, message)
            payCallback = null
        }
    }

    /**
     * This handles subscription results. Like proxyCallback it clears isPaying, shows the
     * pending toast for 10008, and forwards once to purchaseCallback before clearing it.
     */
    private val failCallback = object : SdkPaymentCallback {
        override fun onPaymentSuccess(bundle: Bundle?) {
            isPaying = false
            hideLoading()
            purchaseCallback?.onPaymentSuccess(bundle)
            purchaseCallback = null
        }

        override fun onPaymentFailure(bundle: Bundle?, code: Int, message: String?) {
            if (code == 10008) {
                ThreadHelper.postUIThread {
                    ToastUtils.showToast(activity, LanguageUtils.getString(R.string.n_sdk_transaction_is_pending))
                }
            }
            isPaying = false
            hideLoading()
            purchaseCallback?.onPaymentFailure(bundle, code, message)
            purchaseCallback = null
        }
    }


    /**
     * Null when SdkDatabaseHolder has no database. Every use is a safe call, so without a database
     * orders are neither saved nor updated, and the payment flows continue anyway.
     */
    internal val orderDao = SdkDatabaseHolder.getDatabase()?.timestampedDao()

    fun reset() {
    }

    /**
     * Does nothing when GameConfig.isHidePayLoading is set. The dialog cannot be cancelled by the
     * user, so it stays up until hideLoading runs from one of the callback proxies.
     */
    private fun showLoading() {
        if (GameConfig.isHidePayLoading) {
            return
        }

        if (loadingDialog == null) {
            // Reuses an existing dialog if one is still held, so two showLoading calls without
            // hideLoading show the same dialog.
            loadingDialog = LoadingDialog(activity).apply {
                setCancelable(false)
            }
        }

        loadingDialog?.show()
    }

    /**
     * The reference is dropped after dismissing so the next showLoading builds a fresh dialog.
     * Calling it with no dialog is harmless.
     */
    private fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Needs a logged-in user and otherwise only logs. Both steps launch background work and return
     * at once: the first asks the channel for purchases not yet consumed, the second re-verifies
     * rows with status 3.
     */
    fun recoverOrders() {
        val currentUser = UserDataStore.instance.getCurrentUser()
        if (currentUser == null) {
            LogUtils.d("Login first.")
            return
        }
        finishUnconsumedOrders(currentUser)
        finishOrdersOnServer(currentUser)
    }

    /**
     * A null argument turns off verification of restored orders in verifyRestoredOrder.
     */
    fun setRestoreCallback(callback: SdkPaymentCallback?) {
        restoreCallback = callback
    }

    /**
     * 开始支付
     *
     * @param params   参数列表
     * @param callback 支付结果
     */
    fun startPay(params: PaymentParams, callback: SdkPaymentCallback) {
        // Steps happen in a fixed order: duplicate-payment guard, then login and channel checks,
        // then background repairs, then the payment coroutine. Every exit after the guard reports
        // through proxyCallback, so isPaying and the loading dialog are always reset on those
        // paths.
        val currentTimeMillis = System.currentTimeMillis()
        var startTime = currentTimeMillis

        // Only a still-running payment that started less than payTimeoutMillis ago blocks this
        // call. Once that window passes, a payment that never reported is treated as abandoned.
        if (isPaying) {
            val diffValue = currentTimeMillis - lastPayTime
            if (diffValue < payTimeoutMillis) {
                ToastUtils.showToast(
                    activity,
                    LanguageUtils.getString(R.string.n_sdk_transaction_is_pending)
                )
                // The rejection goes straight to the new caller and bypasses proxyCallback.
                // isPaying, lastPayTime and payCallback therefore stay with the payment already
                // running.
                callback.onPaymentFailure(
                    null,
                    10008,
                    "Exist unfinished order."
                )
                return
            }
        }

        // State is claimed before the login and channel checks so that their failures, sent
        // through proxyCallback, reset isPaying and reach this caller.
        isPaying = true
        lastPayTime = currentTimeMillis
        payCallback = callback

        // 未登录
        val currentUser = UserDataStore.instance.getCurrentUser()
        if (currentUser == null) {
            // Reported with code 10011; no server or channel call has been made at this point.
            proxyCallback.onPaymentFailure(null, 10011, "Login first.")
            return
        }

        // 获取支付服务，没有支付渠道
        val payService = getPayService(payChannel)
        // getPayService also creates and caches the channel object on first use, so this is where
        // a channel comes to life.
        if (payService == null) {
            proxyCallback.onPaymentFailure(null, 10010, "Unsupported payment channel.")
            return
        }


        // Reset so tracking events measure from the moment the checks have passed.
        startTime = System.currentTimeMillis()
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.goodsEvent(
                "start_pay",
                params.goodsId,
                payChannel,
                msg = ""
            )
        )

        // 处理消耗成功但通知服务器失败的订单
        finishOrdersOnServer(currentUser)

        // 尝试修复用户存在的未消费订单
        repairUnconsumedOrders(currentUser)

        // The two repair calls above each launch their own coroutine and return immediately, so
        // they run alongside this payment rather than before it.
        showLoading()

        // Runs on the main dispatcher in GlobalScope, so the flow is not cancelled with the
        // activity. Each suspend call inside decides on its own threading.
        GlobalScope.launch(Dispatchers.Main) {
            // When recheckWebPay is true the payment goes to WebPayManager with the same
            // proxyCallback, and no server order or local row is created here.
            if (WebPayManager.recheckWebPay(payChannel, currentUser)) {
                WebPayManager.startWebPay(activity, params, proxyCallback)
                return@launch
            }

            // 创建订单：请求服务器，获取订单信息
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.goodsEvent(
                    "create_order",
                    params.goodsId,
                    payChannel,
                    msg = "",
                    spendTime = (System.currentTimeMillis() - startTime)
                )
            )

            startTime = System.currentTimeMillis()
            //创建订单失败，回调支付失败
            val createResponse = SuspendNetApi.requestWithPaymentParams(payChannel.channelId, currentUser, params)
            // A failed server order creation ends the flow before any local row exists. The
            // server's code and message go to the caller unchanged.
            if (!createResponse.success) {
                proxyCallback.onPaymentFailure(null, createResponse.code, createResponse.message)
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    BiEvents.goodsEvent(
                        "create_order_fail",
                        params.goodsId,
                        payChannel,
                        msg = createResponse.message ?: "",
                        spendTime = (System.currentTimeMillis() - startTime)
                    )
                )
                return@launch
            }

            LogUtils.d("服务器创建订单成功：${createResponse.data}")
            // If the response carries no data object, sn and channelProductId below fall back to
            // empty strings and the flow continues with them.
            val orderInfo = createResponse.data as JSONObject?
            // 服务器订单sn
            val sn = orderInfo?.optString("sn") ?: ""
            // 渠道商品id
            val channelProductId = orderInfo?.optString("productID") ?: ""
            // 新订单
            val order = OrderEntity2().apply {
                // Status 0 marks a row created locally but not yet paid through the channel.
                status = 0
                accountId = currentUser.accountId
                channelText = payChannel.text
                channelId = (payChannel.channelId)
                this.sn = sn
                this.channelProductId = channelProductId
                gameExtInfo = params.extInfo
                goodsId = params.goodsId
                goodsCount = params.goodsCount
                channelOrderInfo = ""
            }

            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent(
                    step = "create_order_success",
                    order,
                    msg = "",
                    spendTime = (System.currentTimeMillis() - startTime)
                )
            )

            //创建订单成功
            startTime = System.currentTimeMillis()
            // 构建 PayRequest
            val payRequest = PayRequest().apply {
                // The channel receives the account, the server's channel product id and the server
                // order sn. The order entity is attached only after the insert below succeeds.
                setAccountId(currentUser.accountId)
                setProductId(channelProductId)
                setSn(sn)
            }

            // 保存订单到数据库
            val orderId = orderDao?.insertWithTimestamps(order)
            // Only a returned id of -1 counts as a failed insert. A null id, which means there is
            // no database, lets the payment continue without a saved row.
            if (orderId != null && orderId == -1L) {
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    BiEvents.orderEvent(
                        step = "insert_order_fail",
                        order,
                        msg = "",
                        spendTime = (System.currentTimeMillis() - startTime)
                    )
                )

                // The bundle is built from the unsaved order, so it already carries sn, goods and
                // channel product fields.
                proxyCallback.onPaymentFailure(buildBundle(order), 10010, "Create order failed, insert db error.")
                return@launch
            }

            // 设置 Order
            payRequest.setOrder(order)
            LogUtils.d("订单插入数据库成功：$order")
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent(
                    step = "pay_channel",
                    order,
                    msg = "",
                    spendTime = (System.currentTimeMillis() - startTime)
                )
            )

            // 调起渠道支付
            startTime = System.currentTimeMillis()
            // The channel payment runs inside this call. On success its data must be a
            // PurchaseInfo, because the success path below casts it without a null check.
            val payResult = payService.queryOrder(payRequest)
            if (!payResult.success) {
                // 更新订单信息
                val purchaseInfo = payResult.data as PurchaseInfo?
                if (purchaseInfo != null) {
                    // Whatever the channel returned is copied onto the order even on failure, so
                    // the failure bundle and the server report carry the channel order id and
                    // order info.
                    order.channelPrice = purchaseInfo.price
                    order.channelCurrencyCode = purchaseInfo.priceCurrencyCode
                    order.channelOrderId = purchaseInfo.channelOrderId
                    order.channelOrderInfo = purchaseInfo.channelOrderInfo

                    LogUtils.d("Pay fail, the purchaseInfo is not null, update order info: $order")
                }

                // The remapped code is used only for the tracking event. Example: 10023 stays
                // 10023, while 5 becomes 10010. The callback and the branch below still use
                // payResult.code.
                var code = payResult.code
                when (code) {
                    10009, 10012, 10023, 10028 -> {} // 已经是下游错误码，不用修改
                    else -> code = 10010 // 下游自定义错误
                }

                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    BiEvents.orderEvent(
                        step = "pay_channel_fail",
                        order,
                        msg = payResult.message ?: "",
                        spendTime = (System.currentTimeMillis() - startTime),
                        code = code
                    )
                )

                // 回调失败
                proxyCallback.onPaymentFailure(buildBundle(order), payResult.code, payResult.message)

                // Each failure tells the server through reportOrder with its own scene string.
                // 10023 and 10028 also start unconsumed-order recovery, because the channel
                // reported a purchase still held for this user.
                when (payResult.code) {
                    10023 -> {
                        // 存在未消费的订单
                        LogUtils.d("存在未消费的订单，进行修复订单 tryToFinishOrderByUnConsumeState")
                        finishUnconsumedOrders(currentUser)

                        reportOrder(order, currentUser, "-200") // 通知服务器
                    }

                    10028 -> {
                        LogUtils.d("SDK订单id不一致，走补单逻辑")

                        finishUnconsumedOrders(currentUser)

                        reportOrder(order, currentUser, "-203") // 通知服务器
                    }

                    10009 -> {
                        LogUtils.d("用户取消，通知服务器")
                        reportOrder(order, currentUser, "2") // 用户取消
                    }

                    10012 -> {
                        LogUtils.d("订单处于Pending状态")

                        // Status 4 is saved before reporting, so verifyPendingOrders later resends
                        // scene -201 for this row and queryOrderCoroutine shows it as pending.
                        order.status = 4 // 订单待定
                        orderDao?.updateWithTimestamp(order)

                        reportOrder(order, currentUser, "-201")
                    }

                    else -> {
                        LogUtils.d("其他支付失败，通知服务器支付异常")
                        reportOrderWithMessage(order, currentUser, "-1", payResult.message ?: "")
                    }
                }
                return@launch
            }

            LogUtils.d("订单支付完成，" + payResult.data)
            // 支付完成，拿到purchaseInfo后，更新订单信息
            val purchaseInfo = payResult.data as PurchaseInfo
            // 未消费
            order.status = 1
            order.channelPrice = purchaseInfo.price
            order.channelCurrencyCode = purchaseInfo.priceCurrencyCode
            order.channelOrderId = purchaseInfo.channelOrderId
            order.channelOrderInfo = purchaseInfo.channelOrderInfo

            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent(
                    step = "pay_channel_success",
                    order,
                    msg = "",
                    spendTime = (System.currentTimeMillis() - startTime)
                )
            )

            startTime = System.currentTimeMillis()

            orderDao?.updateWithTimestamp(order)
            LogUtils.d("订单更新数据库成功，$order")
            // 消耗商品
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent(
                    step = "consume",
                    order,
                    msg = ""
                )
            )

            // Consumption is retried back to back with no delay. failTimes counts 1, 2, 3 and the
            // loop ends on the first success or at the third failure.
            var failTimes = 0
            // 失败循环3次,成功跳出循环
            while (true) {
                // 消耗
                val consume = payService.submitPurchase(purchaseInfo) // 消耗、确认
                if (consume.success) {
                    LogUtils.d("消费成功了")
                    BiLogger.logSdkEventWithParams(
                        "pay_track",
                        BiEvents.orderEvent(
                            step = "consume_success",
                            order,
                            msg = "",
                            spendTime = (System.currentTimeMillis() - startTime)
                        )
                    )

                    // Status 2 is saved before server verification, so a verification that fails
                    // still leaves a consumed row.
                    order.status = 2 // 消耗成功
                    orderDao?.updateWithTimestamp(order) // 更新数据库
                    break
                }

                failTimes++

                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    BiEvents.orderEvent(
                        step = "consume_fail",
                        order,
                        msg = "failTimes[$failTimes]," + consume.message
                    )
                )

                // 消费失败
                if (failTimes == 3) {
                    // Google consume 失败
                    if (payChannel == ChannelType.PAY_GOOGLE_BILLING) {
                        // 服务器验单
                        LogUtils.d("Google pay consume fail, consume and verify order in server")
                        // For Google billing a third consume failure still goes to server
                        // verification, with consumeFailed=true so verifyOrder sends sign -202.
                        // verifyOrder then reports the result through proxyCallback.
                        verifyOrder(order, currentUser, true)
                        return@launch // 任务结束
                    }

                    // Other channels fail the payment at once with 10010 and report scene -202.
                    // The row stays at status 1.
                    proxyCallback.onPaymentFailure(buildBundle(order), 10010, consume.message)
                    LogUtils.d("消费失败，通知服务器订单异常")

                    reportOrder(order, currentUser, "-202") // 通知服务器
                    return@launch // 结束任务
                }
            }

            // Reached only after a successful consume. verifyOrder with the default
            // consumeFailed=false sends sign 0 and moves the row to status 3 on success.
            LogUtils.d("订单更新数据库成功，$order")

            LogUtils.d("通知服务器验单")
            // 最后，通知服务器验单
            verifyOrder(order, currentUser)
        }
    }

    /**
     * Shares isPaying, lastPayTime and the 2000 ms window with startPay, so a one-off payment and
     * a subscription started close together block each other. Results go through failCallback and
     * purchaseCallback. Unlike startPay it runs no repair work first.
     */
    fun startSubscriptionPay(params: PaymentParams, callback: SdkPaymentCallback) {
        val currentTimeMillis = System.currentTimeMillis()
        var startTime = currentTimeMillis
        if (isPaying) {
            val diffValue = currentTimeMillis - lastPayTime
            if (diffValue < payTimeoutMillis) {
                ToastUtils.showToast(
                    activity,
                    LanguageUtils.getString(R.string.n_sdk_transaction_is_pending)
                )
                callback.onPaymentFailure(
                    null,
                    10008,
                    "Exist unfinished order."
                )
                return
            }
        }
        isPaying = true
        lastPayTime = currentTimeMillis
        purchaseCallback = callback

        // 未登录
        val currentUser = UserDataStore.instance.getCurrentUser()
        if (currentUser == null) {
            failCallback.onPaymentFailure(null, 10011, "Login first.")
            return
        }

        // 获取支付服务，没有支付渠道
        val orderService = getOrderService(payChannel)
        // getOrderService returns a service only for PAY_GOOGLE_BILLING, so every other channel
        // fails here with 10010.
        if (orderService == null) {
            failCallback.onPaymentFailure(null, 10010, "Unsupported payment channel.")
            return
        }

        startTime = System.currentTimeMillis()
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.goodsEvent(
                "start_pay_sub",
                params.goodsId,
                payChannel,
                msg = ""
            )
        )

        showLoading()

        // The whole subscription flow, including verification, runs in paySubscription on the main
        // dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            paySubscription(params, currentUser, orderService)
        }
    }

    /**
     * orderIndex is passed to queryOrderCoroutine as its productId, and it ends up in the result's
     * goodsId. Only the login failure is reported synchronously.
     */
    fun queryOrderInfo(orderIndex: Int, onSdkCallback: OnSdkCallback<QueryOrderInfo>) {
        val currentUser = UserDataStore.instance.getCurrentUser()
        if(currentUser == null) {
            onSdkCallback.onFailed(10011, "Login first.")
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            queryOrderCoroutine(currentUser, orderIndex, onSdkCallback)
        }
    }

    /**
     * 获取商品详情
     *
     * @param productIds 查询商品ID
     * @param callback 回调
     */
    fun queryProductInfo(productIds: IntArray?, callback: OnQueryProductInfoCallback) {
        // Login and channel failures are reported synchronously on the caller's thread. The later
        // success or failure comes from a coroutine on Dispatchers.IO, so the callback then runs
        // off the main thread.
        val currentUser = UserDataStore.instance.getCurrentUser()
        if (currentUser == null) {
            callback.onFailure(10011, "Login first.")

            BiLogger.logSdkEventWithParams(
                "query_productinfo_fail",
                EventParams.queryErrorParams(
                    consumable = true,
                    payChannel,
                    productIds,
                    "Others",
                    10011,
                    "not login"
                )
            )
            return
        }

        val payService = getPayService(payChannel)
        if (payService == null) {
            callback.onFailure(20000, "Not support channel.")

            BiLogger.logSdkEventWithParams(
                "query_productinfo_fail",
                EventParams.queryErrorParams(
                    consumable = true,
                    payChannel,
                    productIds,
                    "Others",
                    20000,
                    "pay channel not support"
                )
            )
            return
        }

        GlobalScope.launch(Dispatchers.IO) { // 耗费大量时间的操作
            // A null productIds is sent to the server as an empty array rather than rejected.
            queryProductInfoCoroutine(currentUser, productIds ?: IntArray(0), callback, payService)
        }
    }

    /**
     * Works like queryProductInfo but goes through getOrderService, so only PAY_GOOGLE_BILLING can
     * succeed. Results also arrive on an IO thread.
     */
    fun queryProductList(productIds: IntArray?, callback: OnSdkCallback<List<GoodsInfo>>) {
        val currentUser = UserDataStore.instance.getCurrentUser()
        if (currentUser == null) {
            callback.onFailed(10011, "Login first.")
            BiLogger.logSdkEventWithParams(
                "query_productinfo_fail",
                EventParams.queryErrorParams(
                    consumable = false,
                    payChannel,
                    productIds,
                    "Others",
                    10011,
                    "not login"
                )
            )
            return
        }

        val orderService = getOrderService(payChannel)
        if (orderService == null) {
            callback.onFailed(20000, "Not support channel.")
            BiLogger.logSdkEventWithParams(
                "query_productinfo_fail",
                EventParams.queryErrorParams(
                    consumable = false,
                    payChannel,
                    productIds,
                    "Others",
                    20000,
                    "pay channel not support"
                )
            )
            return
        }

        GlobalScope.launch(Dispatchers.IO) { // 耗费大量时间的操作
            queryStoreProductCoroutine(currentUser, productIds ?: IntArray(0), callback, orderService)
        }
    }

    /**
     * Does nothing without a logged-in user. Rows that listByFlag returns for false are resent to
     * the server by status: 1 as -202, 4 as -201, and anything else as -1.
     */
    fun verifyPendingOrders() {
        val currentUser = UserDataStore.instance.getCurrentUser() ?: return
        // Runs on the default dispatcher. Each reportOrder launches its own coroutine, so the
        // reports for several orders run concurrently and this coroutine does not wait for them.
        GlobalScope.launch() {
            val pendingOrders = orderDao?.listByFlag(currentUser.accountId, false)
            if (pendingOrders.isNullOrEmpty()) {
                return@launch
            }

            LogUtils.d("存在未完成订单，且通知服务器失败的订单，再次通知服务器")
            pendingOrders.forEach { order ->
                LogUtils.d(order.toString())
                when (order.status) {
                    1 -> reportOrder(order, currentUser, "-202") // 消耗失败，通知服务器订单异常
                    4 -> reportOrder(order, currentUser, "-201") // 待定订单
                    else -> reportOrder(order, currentUser, "-1") // 其他支付失败，通知服务器支付异常
                }
            }
        }
    }


    /**
     * 查询数据库，获取该用户消耗成功但通知服务器失败的订单，再次校验
     */
    fun finishOrdersOnServer(user: User) {
        // Rows with status 3 for this account are handed to verifyRestoredOrder with code 3. They
        // are verified only when restoreCallback is set and the row's account matches.
        LogUtils.d("tryToFinishOrderRequestBackend")
        GlobalScope.launch() {
            // 获取状态为3的订单
            val orders = orderDao?.listByStatus(user.accountId, 3)
            if (orders.isNullOrEmpty()) {
                LogUtils.d("没有消费成功但是通知服务器失败的订单")
                return@launch // 没有消费成功但是通知服务器失败的订单
            }

            LogUtils.d("accountId = ${user.accountId} 用户存在消费成功通知服务器失败的订单, count = ${orders.size}")
            orders.forEach() { order ->
                LogUtils.d(order.toString())
                verifyRestoredOrder(order, user, "3")
            }

        }
    }

    /**
     * Only PAY_GOOGLE_BILLING and PAY_AMAZON_IAP trigger recovery here; other channels return
     * without any work.
     */
    fun repairUnconsumedOrders(currentUser: User) {
        if (payChannel == ChannelType.PAY_GOOGLE_BILLING || payChannel == ChannelType.PAY_AMAZON_IAP) {
            LogUtils.d("支付渠道=>${payChannel}，尝试修复用户存在的未消费订单")
            finishUnconsumedOrders(currentUser)
        }
    }

    /**
     * Only Google billing channels that have already been created are reconnected; a manager that
     * never started a Google flow does nothing.
     */
    fun onResume() {
        if (payChannel == ChannelType.PAY_GOOGLE_BILLING) {
            googleBillingChannel?.connect()
            googleConsumeChannel?.connect()
        }
    }

    /**
     * Disconnects the Google channels created so far. onResume reconnects them, so the two should
     * be called in pairs from the activity lifecycle.
     */
    fun onPause() {
        if (payChannel == ChannelType.PAY_GOOGLE_BILLING) {
            googleBillingChannel?.disconnect()
            googleConsumeChannel?.disconnect()
        }
    }

    // 销毁通道，释放资源
    fun destroyChannels() {
        when (payChannel) {
            ChannelType.PAY_GOOGLE_BILLING -> {
                googleBillingChannel?.close()
                googleConsumeChannel?.release()
            }
            ChannelType.PAY_SAMSUNG_IAP -> {
            }
            ChannelType.PAY_AMAZON_IAP -> {
                amazonIapChannel?.reset()
            }
            else -> {
            }
        }
    }

    // 获取支付服务
    private fun getPayService(type: ChannelType): PayService? {
        // Creates at most one channel object per type for this manager and caches it. Types other
        // than the three listed yield null, which callers report as an unsupported channel.
        return when (type) {
            ChannelType.PAY_GOOGLE_BILLING -> googleBillingChannel ?: GoogleBillingPayChannel(activity).apply {
                googleBillingChannel = this
            }
            ChannelType.PAY_SAMSUNG_IAP -> samsungIapChannel ?: SamsungIapChannel(activity).apply {
                samsungIapChannel = this
            }
            ChannelType.PAY_AMAZON_IAP -> amazonIapChannel ?: AmazonIapPayChannel(activity).apply {
                amazonIapChannel = this
            }
            else -> null
        }
    }

    // 获取消耗服务
    private fun getOrderService(type: ChannelType): OrderService? {
        // Only PAY_GOOGLE_BILLING has an OrderService; the object is created on first request and
        // reused afterwards.
        return when (type) {
            ChannelType.PAY_GOOGLE_BILLING -> googleConsumeChannel ?: GooglePayChannel(activity).also {
                googleConsumeChannel = it
            }
            else -> null
        }
    }

    // 查询未消费的订单并补单
    private fun finishUnconsumedOrders(user: User) {
        // Returns silently for channels without a PayService. Otherwise it logs a tracking event
        // and runs recoverUnconsumedOrders in the background with this manager, without waiting.
        LogUtils.d("tryToFinishOrderByUnConsumeState")
        val payService = getPayService(payChannel)
        if (payService == null) {
            LogUtils.d("Not support pay channel.")
            return
        }

        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.channelStepEvent("restore_un_consume", payChannel)
        )
        GlobalScope.launch() { // 耗费大量时间的操作
            recoverUnconsumedOrders(payService, this@PaymentManager, user)
        }
    }

    // 订单通知服务器
    private fun reportOrder(order: OrderEntity2, user: User, code: String) {
        // Sends the report with an empty reason.
        reportOrderWithMessage(order, user, code, "")
    }

    // 订单通知服务器
    private fun reportOrderWithMessage(order: OrderEntity2, user: User, code: String, message: String) {
        // The report runs in its own coroutine and the caller does not wait for it, so a payment
        // failure reaches the caller before the server report finishes.
        GlobalScope.launch() { // 耗费大量时间的操作
            notifyAbnormalOrder(order, code, message, user)
        }
    }

    /**
     * 验证补单成功的订单
     */
    internal fun verifyRestoredOrder(order: OrderEntity2, user: User, code: String) {
        // Orders from another account are skipped. Only the five-argument verifyOrder call
        // receives restoreCallback, so restored-order results go there and not to payCallback.
        if (order.accountId != user.accountId) {
            LogUtils.d("非当前用户订单，不校验")
            return
        }

        LogUtils.d("verifyRestoreOrder -> 是当前登录用户支付的订单，校验订单")
        restoreCallback?.let {
            LogUtils.d("设置了修复订单的监听，进行校验订单")
            GlobalScope.launch(Dispatchers.Main) { // ui线程
                verifyOrder(order, user, code, this@PaymentManager, it)
            }
        }
    }

    /**
     * 验单失败时弹出重试对话框
     */
    private fun showTryVerifyDialog(
        order: OrderEntity2,
        user: User,
        consumeFailed: Boolean
    ) {
        // The dialog cannot be cancelled. Until the user picks a button, isPaying stays true and
        // the loading dialog stays up. OK repeats verifyOrder with the same consumeFailed value,
        // so the same sign is resent. Cancel fails the payment with 10006.
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.orderEvent(
                step = "show_try_verify_dialog",
                order,
                msg = ""
            )
        )

        AlertDialog.Builder(activity, R.style.NosdkTipsDialogTheme)
            .setMessage(LanguageUtils.getString(R.string.n_sdk_pay_notify_backend_fail))
            .setPositiveButton(
                LanguageUtils.getString(R.string.n_sdk_try_again)
            ) { dialog, _ ->
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    BiEvents.orderEvent(
                        step = "verify_dialog_ok",
                        order,
                        msg = ""
                    )
                )

                // The dialog is dismissed before the retry is launched so a further failure can
                // open a new one.
                dialog.dismiss()
                GlobalScope.launch(Dispatchers.Main) {
                    // 订单验单
                    verifyOrder(order, user, consumeFailed)
                }
            }
            .setNegativeButton(
                LanguageUtils.getString(R.string.n_sdk_cancel)
            ) { dialog, _ ->
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    BiEvents.orderEvent(
                        step = "verify_dialog_cancel",
                        order,
                        msg = ""
                    )
                )

                dialog.dismiss()
                // Cancelling leaves the row unverified and at its current status, so
                // finishOrdersOnServer and verifyPendingOrders may still pick it up.
                proxyCallback.onPaymentFailure(
                    buildBundle(order),
                    10006,
                    "Network error."
                )
            }
            .setCancelable(false)
            .show()
    }

    // 通知服务器验单
    private suspend fun verifyOrder(order: OrderEntity2, user: User, consumeFailed: Boolean = false) {
        // The sign tells the server how the order got here: -202 after the third failed consume,
        // otherwise 0. All results go through proxyCallback, apart from network failures, which
        // first ask the user whether to retry.
        var startTime = System.currentTimeMillis()
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.restoreOrderEvent(
                "verify_order",
                order,
                consumeFailed.toString(),
                false
            )
        )

        val sign = if (consumeFailed) "-202" else "0"
        val tableEntryResult = SuspendNetApi.requestTableEntry(order, user, sign)
        LogUtils.d("服务器验单结束")

        // Code 310001 counts as success, like a successful response, because the server says the
        // order has already been shipped.
        if (tableEntryResult.success || tableEntryResult.code == 310001) {
            if (tableEntryResult.code == 310001) {
                LogUtils.e("VerifyNormalOrder, the server code is CODE_PAYMENT_ORDER_HAS_SHIPPED.That is success of the order verified.")
            }

            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent(
                    step = "verify_order_success",
                    order,
                    msg = consumeFailed.toString(),
                    spendTime = (System.currentTimeMillis() - startTime)
                )
            )
        } else {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent(
                    step = "verify_order_fail",
                    order,
                    msg = tableEntryResult.message ?: "",
                    spendTime = (System.currentTimeMillis() - startTime)
                )
            )

            LogUtils.d("验单失败")
            // Only code 10006 opens the retry dialog, and proxyCallback is not called then, so the
            // payment stays open until the user decides.
            if (tableEntryResult.code == 10006) {
                LogUtils.d("验单失败为网络问题，弹出对话框提示用户重试~") // 获取用户重试
                showTryVerifyDialog(order, user, consumeFailed)
            } else {
                LogUtils.d("验单失败为其他错误，回调失败")
                // Other verification errors fail the payment, add one to retryCount and set
                // verified=true while keeping the current status. The row is saved afterwards.
                proxyCallback.onPaymentFailure(buildBundle(order), tableEntryResult.code, tableEntryResult.message)
                order.retryCount += 1
                order.verified = true
                orderDao?.updateWithTimestamp(order)
            }
            return
        }

        // Success marks the row verified with status 3 and saves it before telling the caller, so
        // a crash inside the callback cannot undo the saved state.
        order.verified = true
        order.status = 3
        // 最终成功
        orderDao?.updateWithTimestamp(order)
        LogUtils.d("支付流程结束，支付成功")
        proxyCallback.onPaymentSuccess(buildBundle(order))
    }

    /**
     * 订阅商品通知服务器验单
     */
    private suspend fun verifySubOrder(order: OrderEntity2, user: User) {
        // Unlike verifyOrder there is no retry dialog. A network failure (10006) leaves verified
        // unchanged, while other failures add to retryCount and set verified. In both cases the
        // row is saved and failCallback reports the server's code.
        var startTime = System.currentTimeMillis()
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.restoreOrderEvent(
                "verify_sub_order",
                order,
                "",
                false
            )
        )

        val tableForUserResponse = SuspendNetApi.requestTableForUser(order, user)
        LogUtils.d("订阅商品服务器验单结束")
        if (!tableForUserResponse.success) {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent(
                    step = "verify_sub_order_fail",
                    order,
                    msg = tableForUserResponse.message ?: "",
                    spendTime = (System.currentTimeMillis() - startTime)
                )
            )

            LogUtils.d("验单失败")
            if (tableForUserResponse.code == 10006) {
                LogUtils.d("验单失败为网络问题")
            } else {
                LogUtils.d("验单失败为其他错误，回调失败")
                order.retryCount += 1
                order.verified = true
            }
            orderDao?.updateWithTimestamp(order)
            failCallback.onPaymentFailure(
                buildBundle(order),
                tableForUserResponse.code,
                tableForUserResponse.message
            )
            return
        } else {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent(
                    step = "verify_sub_order_success",
                    order,
                    msg = "",
                    spendTime = (System.currentTimeMillis() - startTime)
                )
            )

            order.verified = true
            order.status = 3
        }
        // 验单成功，更新订单并回调
        orderDao?.updateWithTimestamp(order)
        LogUtils.d("支付流程结束，支付成功")
        failCallback.onPaymentSuccess(buildBundle(order))
    }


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
        // One server request returns this account's orders for the goods. A failed request passes
        // the server's code and message straight to the callback.
        val res = SuspendNetApi.requestWithIntPair(user, payChannel.getChannelId(), productId)
        if (!res.success) {
            callback.onFailed(res.code, res.message)
            return
        }
        val data = res.data
        val orders = QueryOrderInfo.parseOrders(data?.optJSONArray("order"))
        // Only the first parsed order is used. When parsing yields none, a placeholder carrying
        // the goods and channel ids with ORDER_STATUS_NULL is reported through onSuccess rather
        // than as a failure.
        var order = orders?.firstOrNull()
        if (order == null) {
            order = QueryOrderInfo()
            order.goodsId = productId
            order.channelId = payChannel.getChannelId()
            order.sdkOrderStatus = LocalOrderStatusCode.ORDER_STATUS_NULL
            callback.onSuccess(order)
            return
        }
        // The requested id and current channel overwrite whatever the server returned, so callers
        // always see the values they asked with.
        order.goodsId = productId
        order.channelId = payChannel.getChannelId()
        // A server status of ORDER_STATUS_SHIP_FINISH is returned without checking the local
        // table.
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
            // Local status 1 reports ORDER_STATUS_PAY, 2 reports ORDER_STATUS_RECEIPT_UN_REPORT
            // and 4 reports ORDER_STATUS_PENDING. Local statuses 0 and 3 keep the server's status.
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
        // Server failures are reported to the callback first and then tracked, as network or
        // server errors depending on whether the code is 10006.
        val res = SuspendNetApi.requestWithIdList(user, payChannel.getChannelId(), productIds)
        if (!res.success) {
            callback.onFailure(res.code, res.message)
            if (res.code == 10006) {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(true, payChannel, productIds, "Network error", res.code, "network error"))
            } else {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(true, payChannel, productIds, "Server error", res.code, res.message))
            }
            return
        }
        val data = res.data
        val serverProducts = data?.optJSONArray("data")
        val productInfoList: List<String>?
        val serverProductMap: MutableMap<Int, ProductInfo> = HashMap()
        if (serverProducts != null) {
            // The set keeps each store product id once, so several goods sold under one store
            // product cause a single store query. serverProductMap is keyed by goodsID, and a
            // later entry with the same goodsID replaces an earlier one.
            val sourceProductIds: MutableSet<String> = HashSet() // used to query from client
            var i = 0
            val size: Int = serverProducts.length()
            while (i < size) {
                // Entries that ProductInfo.format rejects are skipped and never reach the store
                // query.
                val product = ProductInfo.format(serverProducts.optJSONObject(i))
                if (product != null) {
                    serverProductMap[product.goodsID] = product
                    sourceProductIds.add(product.productID)
                }
                i++
            }
            productInfoList = sourceProductIds.toList()
        } else {
            productInfoList = null
        }
        // Both a missing data array and an array with no usable entries end in 20001 before the
        // store is asked.
        if (productInfoList == null || productInfoList.isEmpty()) {
            callback.onFailure(20001, "Game product list is null.")
            BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(true, payChannel, productIds, "Server error", res.code, "server return product list is null"))
            return
        }
        // The extra currency tracking events are sent only for Google billing when SdkConfigStore
        // enables paymentOpen.
        val isEnablePaymentV2: Boolean =
            payChannel == ChannelType.PAY_GOOGLE_BILLING && SdkConfigStore.paymentConfig.paymentOpen
        if (isEnablePaymentV2) {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                EventParams.stepParams("query_currency")
            )
        }
        val storeRes = payService.queryProducts(productInfoList)
        if (!storeRes.success) {
            if (isEnablePaymentV2) {
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    EventParams.stepErrorParams("query_currency_fail", storeRes.code, storeRes.message)
                )
            }
            // Store problem
            BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(true, payChannel, productIds, "Store problem", storeRes.code, storeRes.message))
            // Store failures reach the caller as 20000 with the store's message; the store's own
            // code appears only in tracking.
            callback.onFailure(20000, storeRes.message)
            return
        }
        val storeProducts = storeRes.data
        if (storeProducts == null || storeProducts.isEmpty()) {
            if (isEnablePaymentV2) {
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    EventParams.stepErrorParams("query_currency_fail", 20001, "Game product list is null")
                )
            }
            // Store problem
            BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(true, payChannel, productIds, "Store problem", storeRes.code, "store return product list is null"))
            callback.onFailure(20001, "Game product list is null.")
            return
        }
        if (isEnablePaymentV2) {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.stepMsgEvent("query_currency_success", storeProducts[0].getCurrency())
            )
        }
        // Only the first store product's currency is passed to the web-pay availability check, so
        // all products are assumed to share it.
        WebPayManager.checkWebPayAvailable(payChannel, user, storeProducts[0].getCurrency())
        val result: MutableList<ProductInfo> = ArrayList<ProductInfo>()
        val storeProductMap: MutableMap<String, ProductItem> = HashMap<String, ProductItem>(
            storeProducts.size
        )
        for (storeProduct in storeProducts) {
            storeProductMap[storeProduct.getSku()] = storeProduct
        }
        // Only goods whose store product id came back from the store are included. Example: server
        // goods 1→"a" and 2→"b" with a store reply holding only "a" returns goods 1 alone. Order
        // follows the HashMap, not the request.
        for (entry in serverProductMap.entries) {
            val product = storeProductMap[entry.value.productID]
            if (product != null) {
                entry.value.readInfo(product)
                result.add(entry.value)
            }
        }
        BiLogger.logSdkEventWithParams("query_productinfo_suc", EventParams.queryParams(true, payChannel, productIds))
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
        // Same server-then-store order as queryProductInfoCoroutine, but results come back as
        // GoodsInfo produced by OrderService.querySubProducts.
        val res = SuspendNetApi.requestWithIds(user, payChannel.getChannelId(), goodsIds)
        if (!res.success) {
            callback.onFailed(res.code, res.message)
            if (res.code == 10006) {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(false, payChannel, goodsIds, "Network error", res.code, "network error"))
            } else {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(false, payChannel, goodsIds, "Server error", res.code, res.message))
            }
            return
        }
        // An exception thrown anywhere in this block is only printed, and the callback is then
        // never invoked.
        try {
            val data = res.data
            val products = data?.optJSONArray("data")
            if (products == null) {
                // A response without a data array is reported as 10003, a code not used by the
                // other query path.
                callback.onFailed(10003, "server data is null.")
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(false, payChannel, goodsIds, "Server error", res.code, "server return product list is null"))
                return
            }
            val list = GoodsInfo.fromJsonArray(products)
            val result = orderService.querySubProducts(list)
            if (!result.success) {
                callback.onFailed(20000, result.message)
                // A store result code of -1 is tracked as a server-side empty list using the
                // server response code; every other store failure is tracked as a store problem.
                if (result.code == -1) {
                    BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(false, payChannel, goodsIds, "Server error", res.code, "server return product list is null"))
                } else {
                    BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(false, payChannel, goodsIds, "Store problem", result.code, result.message))
                }
                return
            }
            val storeProducts = result.data
            if (storeProducts == null || storeProducts.isEmpty()) {
                BiLogger.logSdkEventWithParams("query_productinfo_fail", EventParams.queryErrorParams(false, payChannel, goodsIds, "Store problem", result.code, result.message))
            } else {
                BiLogger.logSdkEventWithParams("query_productinfo_suc", EventParams.queryParams(false, payChannel, goodsIds))
            }
            // An empty or missing store list still goes to onSuccess as an empty list; only the
            // tracking event separates it from a real result.
            callback.onSuccess(result.data ?: emptyList())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * isSync becomes verifyOrder's consumeFailed flag, so true sends sign -202 and false sends 0.
     */
    private suspend fun syncOrderCoroutine(orderEntity: OrderEntity2, user: User, isSync: Boolean) {
        verifyOrder(orderEntity, user, isSync)
    }

    /**
     * scene is sent as the sign of the same table-entry request that verifyOrder uses. Every
     * result other than 10006, including server errors, sets verified=true and saves the row. A
     * network failure leaves it for a later retry.
     */
    private suspend fun notifyAbnormalOrder(order: OrderEntity2, scene: String, reason: String, user: User) {
        run {
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.orderStatusEvent("notify_abnormal_order", order, scene, reason))
            val result = SuspendNetApi.requestTableEntry(order, user, scene)
            if (result.code == 10006) {
                LogUtils.d("\u7f51\u7edc\u95ee\u9898\u5bfc\u81f4\u901a\u77e5\u670d\u52a1\u5668\u5931\u8d25")
                BiLogger.logSdkEventWithParams("pay_track",
                    BiEvents.orderStatusEvent("notify_abnormal_order_fail", order, scene, ""))
            } else {
                LogUtils.d("\u901a\u77e5\u670d\u52a1\u5668\u6210\u529f\uff0c\u66f4\u65b0\u670d\u52a1\u5668\u72b6\u6001")
                order.verified = true
                orderDao?.updateWithTimestamp(order)
                BiLogger.logSdkEventWithParams("pay_track",
                    BiEvents.orderStatusEvent("notify_abnormal_order_success", order, scene, ""))
            }
        }
    }

    /**
     * There is no consume step: after the channel succeeds the row goes from status 1 straight to
     * verifySubOrder. Each return in run leaves the whole function.
     */
    private suspend fun paySubscription(params: PaymentParams, user: User, orderService: OrderService) {
        // start time of the current step, used for the elapsed time of each tracking event
        var stepTime = System.currentTimeMillis()
        run {
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.goodsEvent("create_sub_order", params.goodsId, payChannel, "",
                    System.currentTimeMillis() - stepTime))
            stepTime = System.currentTimeMillis()
            // Creation failures are mapped by ErrorCodeMapper before reaching the caller. startPay
            // passes the server code through unchanged.
            val createResult = SuspendNetApi.requestWithIndexAndParams(payChannel.channelId, user, params)
            if (!createResult.success) {
                failCallback.onPaymentFailure(null, ErrorCodeMapper.mapErrorCode(createResult.code), createResult.message)
                BiLogger.logSdkEventWithParams("pay_track",
                    BiEvents.goodsEvent("create_sub_order_fail", params.goodsId, payChannel,
                        createResult.message ?: "", System.currentTimeMillis() - stepTime))
                return
            }
            LogUtils.d("\u670d\u52a1\u5668\u521b\u5efa\u8ba2\u5355\u6210\u529f\uff1a" + createResult.data)
            // Missing fields become empty strings. groupID, which startPay does not read, is saved
            // as channelGroupId and later sent as the channel's productId.
            val sn = createResult.data?.optString("sn") ?: ""
            val groupId = createResult.data?.optString("groupID") ?: ""
            val productId = createResult.data?.optString("productID") ?: ""

            val order = OrderEntity2()
            order.status = 0
            order.accountId = user.accountId
            order.channelText = payChannel.text
            order.channelId = payChannel.channelId
            order.sn = sn
            order.channelGroupId = groupId
            order.channelProductId = productId
            order.gameExtInfo = params.extInfo
            order.goodsId = params.goodsId
            order.goodsCount = params.goodsCount
            order.channelOrderInfo = ""
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.orderEvent("create_sub_order_success", order, "",
                    System.currentTimeMillis() - stepTime))
            stepTime = System.currentTimeMillis()
            orderDao?.insertWithTimestamps(order)

            // The channel reads the group id as productId and the store product id as
            // channelOrderId.
            val payOrder = PayOrder()
            payOrder.accountId = user.accountId
            payOrder.orderId = sn
            payOrder.createdTime = params.goodsId
            payOrder.productId = groupId
            payOrder.channelOrderId = productId
            // optInt yields 0 when payMode is missing, so only 1 (LEVEL_UP) and 2 (LEVEL_DOWN)
            // change the mode. Anything else, including a missing field, means PAY.
            val payMode = createResult.data?.optInt("payMode")
            payOrder.payType = when (payMode) {
                1 -> PayMode.LEVEL_UP
                2 -> PayMode.LEVEL_DOWN
                else -> PayMode.PAY
            }
            // Level changes carry the purchaseToken in remark. A plain purchase instead carries
            // the productIDs list, which stays empty when the array is missing or cannot be read.
            if (payOrder.payType != PayMode.PAY) {
                payOrder.remark = createResult.data?.optString("purchaseToken") ?: ""
            } else {
                val productIds = ArrayList<String>()
                try {
                    val array = createResult.data?.optJSONArray("productIDs")
                    if (array != null && array.length() > 0) {
                        val length = array.length()
                        for (i in 0 until length) {
                            productIds.add(array.optString(i))
                        }
                    }
                } catch (e: Exception) {
                }
                payOrder.productIds = productIds
            }
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.orderEvent("pay_sub_channel", order, payOrder.payType.toString(),
                    System.currentTimeMillis() - stepTime))
            stepTime = System.currentTimeMillis()

            // On failure only the channel order id and order info are copied; unlike startPay, no
            // price or currency is taken from the purchase.
            val payResult = orderService.createOrder(payOrder)
            if (!payResult.success) {
                val purchaseInfo = payResult.data
                if (purchaseInfo != null) {
                    order.channelOrderInfo = purchaseInfo.channelOrderInfo
                    order.channelOrderId = purchaseInfo.channelOrderId
                    LogUtils.d("Pay sub fail, the purchaseInfo is not null, update order info: $order")
                }
                LogUtils.d("\u6e20\u9053\u652f\u4ed8\u5931\u8d25 code=" + payResult.code + ", msg=" + payResult.message)
                BiLogger.logSdkEventWithParams("pay_track",
                    BiEvents.orderCodeEvent("pay_sub_channel_fail", order, payResult.code, payResult.message ?: "",
                        System.currentTimeMillis() - stepTime))
                // channel error codes mapped to SDK error codes
                val errorCode = when (payResult.code) {
                    -4, -3, -2, -1 -> 10032
                    -11 -> 10027
                    -10 -> 10036
                    -9 -> 10030
                    -8 -> 10009
                    else -> 10010
                }
                failCallback.onPaymentFailure(buildBundle(order), errorCode, payResult.message)
                return
            }
            LogUtils.d("\u6e20\u9053\u652f\u4ed8\u6210\u529f " + payResult.data)
            // A successful createOrder must carry purchase data, because the non-null assertion
            // throws otherwise and no callback is reached.
            val purchaseInfo = payResult.data!!
            // Status 1 is saved before verification, so a failed verifySubOrder leaves a row that
            // shows the purchase went through the channel.
            order.status = 1
            order.channelOrderInfo = purchaseInfo.channelOrderInfo
            order.channelOrderId = purchaseInfo.channelOrderId
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.orderEvent("pay_sub_channel_success", order, payOrder.payType.toString(),
                    System.currentTimeMillis() - stepTime))
            stepTime = System.currentTimeMillis()
            orderDao?.updateWithTimestamp(order)
            LogUtils.d("\u8ba2\u5355\u66f4\u65b0\u6570\u636e\u5e93\u6210\u529f\uff0c$order")
            // The server verifies the subscription before the game is told of success.
            verifySubOrder(order, user)
        }
    }

    /**
     * 构建回调信息
     */
    internal fun buildBundle(order: OrderEntity2): Bundle {
        // Builds the bundle each callback receives. Null strings become empty, except
        // sdk_order_id, which is stored as it is, and goods_id is sent as text.
        val bundle = Bundle();
        bundle.putString("aid", order.accountId ?: "") // 账号id
        bundle.putString("sdk_order_id", order.sdkOrderId)
        bundle.putString("channel_product_id", order.channelProductId ?: "") // 渠道商品id
        bundle.putLong("price", order.price)
        bundle.putString("price_currency_code", order.priceCurrencyCode ?: "")
        bundle.putString("game_ext_info", order.gameExtInfo ?: "")
        bundle.putString("channel_group_id", order.channelGroupId ?: "")

        bundle.putString("goods_id", "${order.goodsId}")

        try {
            // price is read as micro-units: 4990000 / 1000000 = 4.99, sent as "4.99". Locale.US
            // keeps the decimal point a dot whatever the device language.
            val measureValue = order.price.toDouble() / 1000000
            bundle.putString("store_price", String.format(Locale.US, "%.2f", measureValue)); //支付商店的价格 格式的显示
        } catch (ignored: Exception) {
        }
        return bundle
    }
}
