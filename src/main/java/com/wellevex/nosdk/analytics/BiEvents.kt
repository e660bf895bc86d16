/*
 * Builds the parameter maps for payment, order and product analytics events. Each function starts
 * a fresh HashMap keyed by snake_case BI field names, always sets "step", and copies channel,
 * goods, order or purchase fields from its arguments. Several builders reuse others and then add
 * keys: restoreOrderEvent and orderStatusEvent build on orderEvent, channelMsgEvent builds on
 * channelStepEvent, and productResultEvent builds on channelMsgEvent. Optional numeric fields use
 * -1 to mean "leave the key out". Values under add_omni_sdk_info are nested maps, which BiLogger
 * lifts out of the event and merges into its sdk_info field.
 */
package com.wellevex.nosdk.analytics

import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.pay.contact.PurchaseInfo
import com.wellevex.nosdk.data.database.table.OrderEntity2

/**
 * 整个 Bi 输出的统计事件。
 */
class BiEvents {

    /**
     * 这里单纯拼接统计需要的内容。
     */
    companion object {


        /**
         * 某一种支付方式的流程统计
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param payChannel 渠道
         * @param msg    附加信息
         */
        fun channelEvent(
            step: String,
            payChannel: ChannelType,
            msg: String
        ): MutableMap<String, Any> {
            // Returns exactly three keys, and stores the channel as payChannel.channelId rather
            // than the ChannelType value itself.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["pay_channel_id"] = payChannel.channelId
            map["msg"] = msg
            return map
        }

        /**
         * 某一个类商品的统计
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param goodsId 商品id
         * @param payChannel    指定渠道
         * @param msg     附加信息
         * @param spendTime     耗时，整个阶段的耗时
         */
        fun goodsEvent(
            step: String,
            goodsId: Long,
            payChannel: ChannelType,
            msg: String,
            spendTime: Long = -1
        ): MutableMap<String, Any> {
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["goods_id"] = goodsId
            map["pay_channel_id"] = payChannel.channelId
            map["msg"] = msg
            // -1 is the default and means "not measured", so no spend_time key is written; any
            // other value, including 0, is recorded. For example, goodsEvent("s", 10, ch, "m")
            // yields only step, goods_id, pay_channel_id and msg, while passing spendTime = 0 also
            // adds spend_time = 0.
            if (spendTime != -1L) {
                map["spend_time"] = spendTime
            }
            return map
        }

        /**
         * 一些异步结果回调的统计
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param code    内部的流程 code
         */
        fun codeEvent(step: String, code: Int): MutableMap<String, Any> {
            // Produces the same two keys as stepCodeEvent. There is no -1 check here, so any code
            // value, including -1, is stored.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["code"] = code
            return map
        }


        /**
         * 与发起购买流程相绑定的订单数据埋点。
         * 每一个事件看到的订单都是对应此事件发生时刻的订单数据。
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param order    订单数据实体
         * @param msg     附加信息
         * @param spendTime     耗时，整个阶段的耗时
         * @param code     一些重要节点的订单相关码
         */
        fun orderEvent(
            step: String,
            order: OrderEntity2,
            msg: String,
            spendTime: Long = -1,
            code: Int = -1
        ): MutableMap<String, Any> {
            // Captures the order's fields as they are at call time. Null account, channel order
            // and channel product ids become empty strings, so those keys are always present.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["goods_id"] = order.goodsId
            map["pay_channel_id"] = order.payChannelId
            map["sdk_order_id"] = order.orderId
            map["sdk_account_id"] = order.accountId ?: ""
            map["channel_order_id"] = order.channelOrderId ?: ""
            map["channel_product_id"] = order.channelProductId ?: ""
            // Translates the numeric order state into a label: 0 create, 1 pay, 2 consume, 3
            // finish, 4 pending. Any other value, for example 7, produces an empty string, so
            // order_state is still written.
            val orderStateString = when (order.state) {
                0 -> "create"
                1 -> "pay"
                2 -> "consume"
                3 -> "finish"
                4 -> "pending"
                else -> ""
            }
            map["order_state"] = orderStateString

            map["msg"] = msg
            // spend_time and code both treat -1 as "not supplied". With the defaults, only the
            // order fields and msg are sent; a call with code = 0 does add code = 0.
            if (spendTime != -1L) {
                map["spend_time"] = spendTime
            }
            if (code != -1) {
                map["code"] = code
            }
            return map
        }

        /**
         * 用在一些与订单无关场景的相关商品信息场景。
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param msg     附加信息
         */
        fun purchaseInfoEvent(
            step: String,
            purchaseInfo: PurchaseInfo,
            msg: String
        ): MutableMap<String, Any> {
            // Reads the ids from PurchaseInfo as they are, with no empty-string fallback applied
            // here.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["pay_channel_id"] = purchaseInfo.payChannel.channelId
            map["sdk_order_id"] = purchaseInfo.sdkOrderId
            map["sdk_account_id"] = purchaseInfo.sdkAccountId
            map["channel_order_id"] = purchaseInfo.channelOrderId
            map["channel_product_id"] = purchaseInfo.channelProductId

            map["msg"] = msg

            // is_restore is fixed at 1 in this builder. restoreOrderEvent is the variant that lets
            // the caller choose between 1 and 0.
            map["is_restore"] = 1
            return map
        }

        /**
         * 用于恢复订单相关的订单统计。
         *
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param msg     附加信息
         * @param order   统计的订单
         * @param isRestore   是否是恢复订单，还是针对某个订单的流程统计
         */
        fun restoreOrderEvent(
            step: String,
            order: OrderEntity2,
            msg: String,
            isRestore: Boolean
        ): MutableMap<String, Any> {
            // Starts from orderEvent with the default spendTime and code, so neither spend_time
            // nor code is present. The restore flag is then added as the integer 1 or 0.
            val map = orderEvent(step, order, msg)

            map["is_restore"] = if (isRestore) 1 else 0
            return map
        }

        /**
         * 渠道的某个统计，不需要订单上下文
         *
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param payChannel 指定哪一个渠道的
         */
        fun channelStepEvent(step: String, payChannel: ChannelType): MutableMap<String, Any> {
            // The smallest channel map, holding only step and pay_channel_id. channelMsgEvent and,
            // through it, productResultEvent extend it.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["pay_channel_id"] = payChannel.channelId
            return map
        }


        /**
         * 渠道的统计，不需要订单上下文
         *
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param payChannel 指定哪一个渠道的
         * @param msg    附加自定义信息
         */
        fun channelMsgEvent(
            step: String,
            payChannel: ChannelType,
            msg: String
        ): MutableMap<String, Any> {
            // Adding msg to the map from channelStepEvent gives the same keys as channelEvent.
            val map = channelStepEvent(step, payChannel)
            map["msg"] = msg

            return map
        }

        /**
         * 某些时刻的订单状态
         *
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param order    订单数据实体
         * @param orderStatusCode  当前提交订单的 code。
         * @param msg    附加自定义信息
         */
        fun orderStatusEvent(
            step: String,
            order: OrderEntity2,
            orderStatusCode: String,
            msg: String
        ): MutableMap<String, Any> {
            // Adds status_code on top of all orderEvent keys. It is kept as the given String and
            // is separate from the integer code key, which stays absent on this path.
            val map = orderEvent(step, order, msg)

            map["status_code"] = orderStatusCode

            return map
        }


        /**
         * 商品查询重要步骤的统计，例如是否查询成功。
         *
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param payChannel 指定哪一个渠道的
         * @param channelProductId    当前查询的目标商品 id
         * @param isSuccess   返回的结果
         * @param spendTime    耗时
         */
        fun productResultEvent(
            step: String,
            payChannel: ChannelType,
            channelProductId: String,
            isSuccess: Boolean,
            spendTime:Long
        ): MutableMap<String, Any> {
            // The outcome is carried in msg as "success" or "fail". spend_time is always written
            // here, even when it is -1, because this builder has no sentinel check.
            val map = channelMsgEvent(
                step,
                payChannel,
                if (isSuccess) "success" else "fail"
            )
            map["channel_product_id"] = channelProductId
            map["spend_time"] = spendTime

            return map
        }


        /**
         * 一些简单异步回调的统计
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param code    内部的流程 code
         */
        fun stepCodeEvent(step: String, code: Int): MutableMap<String, Any> {
            // Yields the same map as codeEvent: step plus the code, unconditionally.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["code"] = code
            return map
        }

        /**
         * 简单 step-string 构造
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param msg     附加信息
         */
        fun stepMsgEvent(step: String, msg: String): MutableMap<String, Any> {
            // Yields exactly two keys, step and msg.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["msg"] = msg
            return map
        }

        /**
         * 单纯的 Map add 和 step 组合
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param addSdkInfo     信息
         */
        fun addInfoEvent(step: String, addSdkInfo: Map<String, Any>): MutableMap<String, Any> {
            // Puts the given map, unchanged, under add_omni_sdk_info next to step. When logged
            // through BiLogger, that entry is removed from the event and merged into sdk_info, so
            // only step stays at top level.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["add_omni_sdk_info"] = addSdkInfo
            return map
        }

        /**
         * 订单 和 add 的组合
         *
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param order   统计的订单
         * @param addSdkInfo     信息
         * @param msg     附加信息
         */
        fun orderWithInfoEvent(
            step: String,
            order: OrderEntity2?,
            addSdkInfo: Map<String, Any>?,
            msg: String? = null
        ): MutableMap<String, Any> {
            // Everything except step is optional. A null addSdkInfo, order or msg simply omits its
            // keys, so with all three null the map holds only step.
            val map = hashMapOf<String, Any>()
            map["step"] = step

            if (addSdkInfo != null) {
                map["add_omni_sdk_info"] = addSdkInfo
            }

            if (order != null) {
                // Copies only the identifiers. goods_id, pay_channel_id and order_state are not
                // added on this path.
                map["sdk_order_id"] = order.orderId
                map["sdk_account_id"] = order.accountId
                map["channel_product_id"] = order.channelProductId
                map["channel_order_id"] = order.channelOrderId ?: ""
            }

            if (msg != null) {
                map["msg"] = msg
            }
            return map
        }

        /**
         * Amazon Purchase query 事件和 purchase info 组合
         * @param step    这个阶段是哪一个渠道的，有哪些步骤。
         * @param amazonUserId         Amazon UserId
         * @param amazonUserMarket     Amazon UserMarket
         * @param symbolPrice     商品最终展示的价格
         * @param purchasesInfo    订单相关数据
         */
        fun amazonPurchaseEvent(
            step: String,
            amazonUserId: String,
            amazonUserMarket: String,
            purchasesInfo: PurchaseInfo,
            symbolPrice: String
        ): MutableMap<String, Any> {
            // Top-level keys are limited to step and the three ids. The Amazon user, the market
            // and both prices go into a nested map under add_omni_sdk_info, which BiLogger merges
            // into sdk_info.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["sdk_order_id"] = purchasesInfo.sdkOrderId
            map["channel_product_id"] = purchasesInfo.channelProductId
            map["channel_order_id"] = purchasesInfo.channelOrderId

            val addSdkInfo = HashMap<String, Any>()
            addSdkInfo["amazon_user_id"] = amazonUserId
            addSdkInfo["amazon_market"] = amazonUserMarket
            addSdkInfo["symbol_price"] = symbolPrice
            // symbol_price is the display string passed in by the caller, whereas price comes from
            // the PurchaseInfo.
            addSdkInfo["price"] = purchasesInfo.price
            map["add_omni_sdk_info"] = addSdkInfo

            return map
        }

        /**
         * 有订单时候随带自定义码参数
         * @param step    这个阶段是哪一个渠道的，有哪些步骤
         * @param order   统计的订单
         * @param code   附加整型参数
         * @param msg   参数
         * @param spendTime   耗时
         */
        fun orderCodeEvent(step:String,order: OrderEntity2, code:Int,msg:String,spendTime:Long):MutableMap<String, Any>{
            // Uses the same order fields as orderEvent except order_state. code is always written,
            // even -1, while spend_time is dropped when it is -1.
            val map = hashMapOf<String, Any>()
            map["step"] = step
            map["goods_id"] = order.goodsId
            map["pay_channel_id"] = order.payChannelId
            map["sdk_order_id"] = order.orderId
            map["sdk_account_id"] = order.accountId ?: ""
            map["channel_order_id"] = order.channelOrderId ?: ""
            map["channel_product_id"] = order.channelProductId ?: ""
            map["code"] = code
            map["msg"] = msg
            if (spendTime != -1L){
                map["spend_time"] = spendTime
            }

            return map

        }


        /**
         * 指定的渠道指定的商品未在该渠道下正常处理统计
         */
        fun subProductIllegalEvent(payChannel: ChannelType, goodsId: Long, channelProductId: String, msg:String): MutableMap<String, Any>{
            val map = hashMapOf<String, Any>()
            // The step name is fixed here, so callers supply only the channel, goods id, channel
            // product id and message.
            map["step"] = "sub_product_illegal"
            map["goods_id"] = goodsId
            map["pay_channel_id"] = payChannel.channelId
            map["channel_product_id"] = channelProductId
            map["msg"] = msg
            return map
        }





    }


}
