/*
 * Drains the channel's unconsumed purchases one at a time, in list order. Each purchase is
 * consumed and its outcome becomes the description "3" or "-202". Then exactly one stored order is
 * updated or created for it: first by sdkOrderId match, then by channelOrderId match, else by
 * inserting a new row. That order gets status 2 and is handed to the manager's
 * verifyRestoredOrder. After the loop, one summary event lists every purchase's ids.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.analytics.BiEvents
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.channel.pay.PayService
import com.wellevex.nosdk.data.database.table.OrderEntity2

/**
 * 查询渠道中未消费的订单，逐个消费后在数据库中查找或新建对应的订单并完成。
 *
 * @param payService  当前支付渠道实例
 * @param manager     拥有 orderDao 的 [PaymentManager]，用于 finishOrder 及更新状态
 * @param user        当前用户，传给 [PaymentManager.verifyRestoredOrder]
 */
internal suspend fun recoverUnconsumedOrders(
    payService: PayService,
    manager: PaymentManager,
    user: User
) {
    val orderInfoResult = payService.fetchPurchases()
    if (!orderInfoResult.success) {
        LogUtils.d("查询未消费订单失败：" + orderInfoResult.message)
        // Returning here also skips the summary event at the end.
        return
    }
    val purchaseInfoList = orderInfoResult.data
    // A null or empty list returns before the summary event, so that event is only logged when at
    // least one purchase exists.
    if (purchaseInfoList.isNullOrEmpty()) return

    LogUtils.d("存在未消费的订单")
    val sBuilder = StringBuilder()
    for (purchaseInfo in purchaseInfoList) {
        LogUtils.d(purchaseInfo.toString())
        // Entries are joined with no separator. For example, purchases (a, x) and (b, y) yield
        // "{sOrderId=a,cOrderId=x}{sOrderId=b,cOrderId=y}".
        sBuilder.append("{sOrderId=${purchaseInfo.sdkOrderId},cOrderId=${purchaseInfo.channelOrderId}}")

        BiLogger.logSdkEventWithParams(
            "pay_track",
            BiEvents.purchaseInfoEvent("consume", purchaseInfo, "")
        )
        val consumeResult = payService.submitPurchase(purchaseInfo)
        // A failed consume does not stop recovery. It only changes the description to "-202"
        // instead of "3", and the order is still matched and verified.
        val orderDescription = if (consumeResult.success) {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.purchaseInfoEvent("consume_success", purchaseInfo, "")
            )
            LogUtils.d("消费成功")
            "3"
        } else {
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.purchaseInfoEvent(
                    "consume_fail",
                    purchaseInfo,
                    consumeResult.message ?: ""
                )
            )
            LogUtils.d("消费失败，使用服务器验单的情况来尝试修复订单")
            "-202"
        }

        LogUtils.d("查找数据中订单对应的订单进行修复")

        // 优先用 sdkOrderId 匹配
        if (purchaseInfo.sdkOrderId.isNotBlank()) {
            LogUtils.d("Sdk order id is ${purchaseInfo.sdkOrderId}, 使用SDKOrderId找对应的订单")
            // A blank sdkOrderId, no match, or a null orderDao all fall through to the
            // channelOrderId lookup below.
            val queryResult = manager.orderDao?.findByName(purchaseInfo.sdkOrderId)
            if (queryResult != null) {
                LogUtils.d("使用SDKOrderId从数据库中找到对应的订单：$queryResult")
                BiLogger.logSdkEventWithParams(
                    "pay_track",
                    BiEvents.orderEvent("find_with_sdk_order_id", queryResult, "")
                )
                // Only this sdkOrderId branch copies price, currency and channel details from the
                // purchase onto the stored order. The channelOrderId branch below only sets the
                // status.
                queryResult.price = purchaseInfo.price
                queryResult.channelOrderId = purchaseInfo.channelOrderId
                queryResult.priceCurrencyCode = purchaseInfo.priceCurrencyCode
                queryResult.channelOrderInfo = purchaseInfo.channelOrderInfo
                queryResult.status = 2
                manager.orderDao?.updateWithTimestamp(queryResult)
                manager.verifyRestoredOrder(queryResult, user, orderDescription)
                // This continue keeps the channelOrderId lookup and the insert from also running
                // for an order already matched.
                continue
            }
        }

        // 再用 channelOrderId 匹配
        val queryAgainByChannelOrder = manager.orderDao?.findByKey(purchaseInfo.channelOrderId)
        // With a null orderDao both lookups yield null, so every purchase reaches the insert
        // branch.
        if (queryAgainByChannelOrder != null) {
            LogUtils.d("使用渠道订单id在数据库中找到对应的订单：$queryAgainByChannelOrder")
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent("find_with_channel_order_id", queryAgainByChannelOrder, "")
            )
            queryAgainByChannelOrder.status = 2
            manager.orderDao?.updateWithTimestamp(queryAgainByChannelOrder)
            manager.verifyRestoredOrder(queryAgainByChannelOrder, user, orderDescription)
        } else {
            // 都找不到：基于 purchaseInfo 全新建一个订单入库
            LogUtils.e("数据库中找不到订单，创建一个订单插入到数据库中")
            val newOrder = OrderEntity2()
            newOrder.sdkOrderId = purchaseInfo.sdkOrderId
            newOrder.sdkAccountId = purchaseInfo.sdkAccountId
            newOrder.channelProductId = purchaseInfo.channelProductId
            newOrder.channelOrderInfo = purchaseInfo.channelOrderInfo
            newOrder.price = purchaseInfo.price
            newOrder.priceCurrencyCode = purchaseInfo.priceCurrencyCode
            newOrder.channelOrderId = purchaseInfo.channelOrderId
            newOrder.status = 2
            // Channel id and text come from the purchase's payChannel, not from the manager's
            // channel.
            newOrder.channelId = purchaseInfo.payChannel.channelId
            newOrder.channelText = purchaseInfo.payChannel.text
            LogUtils.d("订单信息：$newOrder")
            // The insert comes before verifyRestoredOrder, so the row already exists when
            // verification runs. With a null orderDao the insert is skipped, but the unsaved order
            // is still verified.
            manager.orderDao?.insertWithTimestamps(newOrder)
            BiLogger.logSdkEventWithParams(
                "pay_track",
                BiEvents.orderEvent("restore_remote_order", newOrder, "")
            )
            manager.verifyRestoredOrder(newOrder, user, orderDescription)
        }
    }

    // 统计：什么渠道存在未消费订单
    BiLogger.logSdkEventWithParams(
        "pay_track",
        BiEvents.channelMsgEvent(
            "exist_un_consume_order",
            manager.payChannel,
            sBuilder.toString()
        )
    )
}
