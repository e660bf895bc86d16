/*
 * Runs one suspending verification pass for a single stored order. It logs a tracking event, asks
 * the server about the order, then changes the passed OrderEntity2 in place. The change is saved
 * through the manager's nullable orderDao. On success the caller's callback is notified.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.data.database.table.OrderEntity2
import com.wellevex.nosdk.net.SuspendNetApi

/**
 * 向服务器校验订单。
 * 成功或 code=310001 时更新订单状态并回调支付成功；
 * 失败且 code 不为 10006 时增加重试次数并更新订单。
 */
internal suspend fun verifyOrder(
    aOrder: OrderEntity2,
    user: User,
    token: String,
    manager: PaymentManager,
    callback: SdkPaymentCallback
) {
    BiLogger.logSdkEventWithParams(
        "pay_track",
        BiEvents.restoreOrderEvent("verify_order", aOrder, "", true)
    )
    val aResult = SuspendNetApi.requestTableEntry(aOrder, user, token)
    if (aResult.success || aResult.code == 310001) {
        if (aResult.code == 310001) {
            LogUtils.d("Order = $aOrder had finished.Update the db.")
        }
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.restoreOrderEvent("verify_order_success", aOrder, "", true)
        )
        LogUtils.d("订单校验成功，且修复订单成功")
        // If orderDao is null, the save is skipped, but the success callback below still fires.
        aOrder.pendingSync = true
        aOrder.status = 3
        manager.orderDao?.updateWithTimestamp(aOrder)
        // The bundle is built after the status change, so it reflects status 3 and pendingSync
        // true.
        callback.onPaymentSuccess(manager.buildBundle(aOrder))
    } else {
        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.restoreOrderEvent("verify_order_fail", aOrder, aResult.message ?: "", true)
        )
        // A failure with code 10006 leaves the order untouched, with no retry increment and no
        // database write. Any other failure bumps the count, for example from 2 to 3, and saves
        // it.
        if (aResult.code != 10006) {
            aOrder.retryCount++
            aOrder.pendingSync = true
            manager.orderDao?.updateWithTimestamp(aOrder)
        }
    }
}
