package com.wellevex.nosdk.manager

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.common.utils.ToastUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.pay.OrderService
import com.wellevex.nosdk.channel.pay.contact.PayMode
import com.wellevex.nosdk.channel.pay.contact.PayOrder
import com.wellevex.nosdk.data.database.dao.NsdkOrderDao
import com.wellevex.nosdk.data.database.table.OrderEntity2
import com.wellevex.nosdk.net.SuspendNetApi
import com.wellevex.nosdk.utils.ErrorCodeMapper
import com.wellevex.nosdk.utils.LanguageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentManager(
    private val activity: Activity,
    private val orderDao: NsdkOrderDao?,
    val channelType: ChannelType
) {
    private var isPaying: Boolean = false
    private var purchaseCallback: SdkPaymentCallback? = null
    var loadingDialog: Dialog? = null
    private val paymentResultCallback: SdkPaymentCallback = PaymentResultCallback()
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun hideLoadingFor() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun buildResultBundle(order: OrderEntity2): Bundle {
        return Bundle().apply {
            putString("sn", order.sn)
            putLong("goodsId", order.goodsId)
        }
    }

    private suspend fun deliverOrder(order: OrderEntity2, user: User) {
        withContext(Dispatchers.Main) {
            paymentResultCallback.onPaymentSuccess(buildResultBundle(order))
        }
    }

    fun notifyAbnormalOrder(order: OrderEntity2, scene: String, reason: String, user: User) {
        scope.launch {
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.notifyEvent("notify_abnormal_order", order, scene, reason))
            val result = SuspendNetApi.notifyAbnormalOrder(order, user, scene)
            if (result.code == 10006) {
                LogUtils.d("\u7f51\u7edc\u95ee\u9898\u5bfc\u81f4\u901a\u77e5\u670d\u52a1\u5668\u5931\u8d25")
                BiLogger.logSdkEventWithParams("pay_track",
                    BiEvents.notifyEvent("notify_abnormal_order_fail", order, scene, ""))
            } else {
                LogUtils.d("\u901a\u77e5\u670d\u52a1\u5668\u6210\u529f\uff0c\u66f4\u65b0\u670d\u52a1\u5668\u72b6\u6001")
                order.serverNotified = true
                orderDao?.update(order)
                BiLogger.logSdkEventWithParams("pay_track",
                    BiEvents.notifyEvent("notify_abnormal_order_success", order, scene, ""))
            }
        }
    }

    fun paySubscription(params: PaymentParams, user: User, orderService: OrderService) {
        // start time of the current step, used for the elapsed time of each tracking event
        var stepTime = System.currentTimeMillis()
        scope.launch {
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.goodsEvent("create_sub_order", params.goodsId, channelType, "",
                    System.currentTimeMillis() - stepTime))
            stepTime = System.currentTimeMillis()
            val createResult = SuspendNetApi.createSubOrder(channelType.channelId, user, params)
            if (!createResult.isSuccess) {
                paymentResultCallback.onPaymentFailure(null, ErrorCodeMapper.map(createResult.code), createResult.msg)
                BiLogger.logSdkEventWithParams("pay_track",
                    BiEvents.goodsEvent("create_sub_order_fail", params.goodsId, channelType,
                        createResult.msg ?: "", System.currentTimeMillis() - stepTime))
                return@launch
            }
            LogUtils.d("\u670d\u52a1\u5668\u521b\u5efa\u8ba2\u5355\u6210\u529f\uff1a" + createResult.data)
            val sn = createResult.data?.optString("sn") ?: ""
            val groupId = createResult.data?.optString("groupID") ?: ""
            val productId = createResult.data?.optString("productID") ?: ""

            val order = OrderEntity2()
            order.status = 0
            order.accountId = user.accountId
            order.channelName = channelType.text
            order.channelId = channelType.channelId
            order.sn = sn
            order.groupId = groupId
            order.productId = productId
            order.extInfo = params.extInfo
            order.goodsId = params.goodsId
            order.goodsCount = params.goodsCount
            order.purchaseToken = ""
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.orderEvent("create_sub_order_success", order, "",
                    System.currentTimeMillis() - stepTime))
            stepTime = System.currentTimeMillis()
            orderDao?.insert(order)

            val payOrder = PayOrder()
            payOrder.accountId = user.accountId
            payOrder.sn = sn
            payOrder.goodsId = params.goodsId
            payOrder.groupId = groupId
            payOrder.productId = productId
            val payMode = createResult.data?.optInt("payMode")
            payOrder.payMode = when (payMode) {
                1 -> PayMode.LEVEL_UP
                2 -> PayMode.LEVEL_DOWN
                else -> PayMode.PAY
            }
            if (payOrder.payMode != PayMode.PAY) {
                payOrder.purchaseToken = createResult.data?.optString("purchaseToken") ?: ""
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
                BiEvents.orderEvent("pay_sub_channel", order, payOrder.payMode.toString(),
                    System.currentTimeMillis() - stepTime))
            stepTime = System.currentTimeMillis()

            val payResult = orderService.pay(payOrder)
            if (!payResult.isSuccess) {
                val purchaseInfo = payResult.data
                if (purchaseInfo != null) {
                    order.receiptData = purchaseInfo.receiptData
                    order.receiptSignature = purchaseInfo.receiptSignature
                    order.channelOrderId = purchaseInfo.channelOrderId
                    order.purchaseToken = purchaseInfo.purchaseToken
                    LogUtils.d("Pay sub fail, the purchaseInfo is not null, update order info: $order")
                }
                LogUtils.d("\u6e20\u9053\u652f\u4ed8\u5931\u8d25 code=" + payResult.code + ", msg=" + payResult.msg)
                BiLogger.logSdkEventWithParams("pay_track",
                    BiEvents.orderFailEvent("pay_sub_channel_fail", order, payResult.code, payResult.msg ?: "",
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
                paymentResultCallback.onPaymentFailure(buildResultBundle(order), errorCode, payResult.msg)
                return@launch
            }
            LogUtils.d("\u6e20\u9053\u652f\u4ed8\u6210\u529f " + payResult.data)
            val purchaseInfo = payResult.data!!
            order.status = 1
            order.receiptData = purchaseInfo.receiptData
            order.receiptSignature = purchaseInfo.receiptSignature
            order.channelOrderId = purchaseInfo.channelOrderId
            order.purchaseToken = purchaseInfo.purchaseToken
            BiLogger.logSdkEventWithParams("pay_track",
                BiEvents.orderEvent("pay_sub_channel_success", order, payOrder.payMode.toString(),
                    System.currentTimeMillis() - stepTime))
            stepTime = System.currentTimeMillis()
            orderDao?.update(order)
            LogUtils.d("\u8ba2\u5355\u66f4\u65b0\u6570\u636e\u5e93\u6210\u529f\uff0c$order")
            deliverOrder(order, user)
        }
    }

    private inner class PaymentResultCallback : SdkPaymentCallback {

        private fun showPendingToast() {
            ToastUtils.showToast(activity, LanguageUtils.getString(R.string.n_sdk_transaction_is_pending))
        }

        override fun onPaymentSuccess(params: Bundle?) {
            isPaying = false
            hideLoadingFor()
            purchaseCallback?.onPaymentSuccess(params)
            purchaseCallback = null
        }

        override fun onPaymentFailure(
            params: Bundle?,
            code: Int,
            msg: String?
        ) {
            if (code == 10008) {
                ThreadHelper.postUIThread { showPendingToast() }
            }
            isPaying = false
            hideLoadingFor()
            purchaseCallback?.onPaymentFailure(params, code, msg)
            purchaseCallback = null
        }
    }
}
