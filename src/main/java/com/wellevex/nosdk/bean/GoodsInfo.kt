/*
 * Holds one store item: fromJsonArray reads its IDs from a server JSON array, then bindSkuDetails
 * (one-time SkuDetails) or bindProductDetails (a subscription offer) fills in price, currency,
 * title, description and an optional DiscountInfo from Google Play Billing, and toJsonArray writes
 * the combined result back out. The IDs should be set before binding, because both bind paths put
 * them in their log lines. Fields marked serialize = false are left out of fastjson output, and
 * the price fields can only be changed through the two bind methods.
 */
package com.wellevex.nosdk.bean

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.annotation.JSONField
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.wellevex.common.utils.LogUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Currency
import java.util.Locale

/**
 * 商品信息
 */
class GoodsInfo {

    /**
     * 商品号
     */
    var goodsId: Long = 0

    /**
     * 订阅分组 ID
     */
    var groupId: String = ""

    /**
     * Google Play 产品 ID
     */
    var productId: String = ""

    /**
     * Google Play 产品类型
     */
    var payment: String = ""

    /**
     * 单个产品商品信息
     */
    @JSONField(serialize = false)
    var skuDetails: SkuDetails? = null
        private set

    /**
     * 订阅产品商品信息
     */
    @JSONField(serialize = false)
    var productDetails: ProductDetails? = null
        private set

    /**
     * 订阅产品的具体优惠信息
     */
    @JSONField(serialize = false)
    var offerDetails: ProductDetails.SubscriptionOfferDetails? = null
        private set

    /**
     * 价格
     */
    var priceMicros: Long = 0
        private set

    /**
     * 折扣信息
     */
    var discountInfo: DiscountInfo? = null
        private set

    /**
     * 标题
     */
    var title: String = ""
        private set

    /**
     * 描述
     */
    var description: String = ""
        private set

    /**
     * 标称价格
     */
    var price: String = ""
        private set

    /**
     * 币种的三字母缩写
     */
    var currencyCode: String = ""
        private set

    /**
     * 币种符号
     */
    var currencySymbol: String = ""
        private set

    /**
     * 设置单个商品信息
     */
    fun bindSkuDetails(skuDetails: SkuDetails?) {
        // The reference is stored even when null, but a null argument returns early, so price,
        // title and currency keep whatever values they already had.
        this.skuDetails = skuDetails
        skuDetails ?: return
        this.price = skuDetails.price
        this.priceMicros = skuDetails.priceAmountMicros
        this.currencyCode = skuDetails.priceCurrencyCode
        // Built from the free trial or introductory price, or null when the SKU has neither.
        this.discountInfo = buildDiscountInfo(skuDetails)
        this.title = skuDetails.title
        this.description = skuDetails.description
        try {
            // Currency.getInstance throws for an unrecognised code, and the catch leaves
            // currencySymbol at its previous value, which starts empty.
            this.currencySymbol = Currency.getInstance(currencyCode).symbol
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置订阅商品信息
     */
    fun bindProductDetails(
        productDetails: ProductDetails,
        offerDetails: ProductDetails.SubscriptionOfferDetails?
    ) {
        this.productDetails = productDetails
        this.offerDetails = offerDetails
        this.title = productDetails.title
        this.description = productDetails.description
        // A null offer or an offer with no phases returns below, leaving price, currency and
        // discountInfo as they were; only title and description are replaced.
        val pricingPhaseList = offerDetails?.pricingPhases?.pricingPhaseList
        val extra = "goodsID = $goodsId, groupID = $groupId, productID = $productId"
        if (pricingPhaseList.isNullOrEmpty()) {
            LogUtils.d("$extra, pricingPhaseList is empty")
            return
        }
        LogUtils.d("$extra, pricingPhaseList: ${JSON.toJSONString(pricingPhaseList)}")
        // With several phases, the discount is the last finite-recurring phase (recurrenceMode 2)
        // and the base price is the last infinite phase (cycle count 0, recurrenceMode 1). For
        // example, phases [0 micros, P1W, mode 2] and [9990000 micros, P1M, mode 1] give a
        // zero-price discount and a priceMicros of 9990000.
        if (pricingPhaseList.size > 1) {
            LogUtils.d("$extra, 有优惠")
            // Becomes null when no phase has recurrenceMode 2.
            discountInfo = selectPricingPhase(pricingPhaseList, true)?.toDiscountInfo()
            val phase = selectPricingPhase(pricingPhaseList, false)
            if (phase != null) {
                price = phase.formattedPrice
                priceMicros = phase.priceAmountMicros
                currencyCode = phase.priceCurrencyCode
            }
        } else {
            // A single phase sets only the price fields; any discountInfo from an earlier bind is
            // kept.
            LogUtils.d("$extra, 没有优惠")
            val phase = pricingPhaseList[0]
            price = phase.formattedPrice
            priceMicros = phase.priceAmountMicros
            currencyCode = phase.priceCurrencyCode
        }
        try {
            currencySymbol = Currency.getInstance(currencyCode).symbol
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A free trial takes precedence over an introductory price. When neither is present the result
     * is null.
     */
    private fun buildDiscountInfo(skuDetails: SkuDetails?): DiscountInfo? {
        skuDetails ?: return null
        val extra = "goodsID = $goodsId, groupID = $groupId, productID = $productId"
        var discountInfo: DiscountInfo? = null
        val freeTrialPeriod = skuDetails.freeTrialPeriod
        if (freeTrialPeriod.isNotBlank()) {
            LogUtils.d("$extra, 免费试用")
            discountInfo = DiscountInfo()
            // discountPriceMicros stays 0 here, so toJson reports paymentMode 2 and discountPrice
            // "0" for a trial.
            discountInfo.numberOfPeriods = 1
            discountInfo.billingPeriod = skuDetails.freeTrialPeriod
            discountInfo.currencyCode = skuDetails.priceCurrencyCode
        } else if (skuDetails.introductoryPriceAmountMicros > 0) {
            // 有折扣
            var dis = ""
            try {
                // Used only in the log line. An introductory price of 990000 against 9990000 gives
                // about 9.9 %.
                dis = "${skuDetails.introductoryPriceAmountMicros.toDouble() * 100.0 / skuDetails.priceAmountMicros.toDouble()} %"
            } catch (e: Exception) {
            }
            LogUtils.d("$extra, 有折扣：$dis")
            discountInfo = DiscountInfo()
            discountInfo.numberOfPeriods = skuDetails.introductoryPriceCycles
            discountInfo.billingPeriod = skuDetails.introductoryPricePeriod
            discountInfo.symbolDiscountPrice = skuDetails.introductoryPrice
            discountInfo.discountPriceMicros = skuDetails.introductoryPriceAmountMicros
            discountInfo.currencyCode = skuDetails.priceCurrencyCode
        }
        return discountInfo
    }

    /**
     * Describes one promotional phase. toJson turns its billingPeriod string into a unit code and
     * a unit count.
     */
    class DiscountInfo {
        /**
         * 优惠周期数。
         */
        var numberOfPeriods: Int = 0

        /**
         * 从购买开始应用该优惠持续的时间。
         */
        var billingPeriod: String = ""

        /**
         * 优惠周期内当地货币和市场格式的折扣价格
         */
        var symbolDiscountPrice: String = ""

        /**
         * 折扣价格，以微为单位。例如，1 美元即为 100 万微。
         */
        var discountPriceMicros: Long = 0

        /**
         * 币种的三字母缩写
         */
        var currencyCode: String = ""

        /**
         * 周期单位
         * 1、周（W）
         * 2、月（M）
         * 3、年（Y）
         */
        private fun unitCode(): Int {
            // Reads the last character of the period, so "P1M" gives 2 and "P3D" gives 0. An empty
            // period throws here.
            return when (billingPeriod.last()) {
                'W' -> 1
                'M' -> 2
                'Y' -> 3
                else -> 0
            }
        }

        /**
         * 周期单位数目
         */
        private fun computeNumberOfUnits(): Int {
            // Drops the first and last characters: "P3M" becomes "3" and gives 3, while "P1W3D"
            // becomes "1W3" and gives 1*7+3 = 10. A non-numeric remainder makes toInt throw.
            val period = billingPeriod.substring(1, billingPeriod.length - 1)
            return if (period.contains("W")) {
                LogUtils.d("getNumberOfUnits => $billingPeriod")
                val W = period.substring(0, period.indexOf('W'))
                val D = period.substring(period.indexOf('W') + 1, period.length)
                LogUtils.d("W: $W")
                LogUtils.d("D: $D")
                W.toInt() * 7 + D.toInt()
            } else {
                period.toInt()
            }
        }

        /**
         * 优惠类型
         * 折扣价为 0 时为 2，否则为 0
         */
        private fun computePaymentMode(): Int {
            return if (discountPriceMicros == 0L) {
                2
            } else {
                0
            }
        }

        /**
         * 转换 json
         */
        fun toJson(): JSONObject? {
            // Any exception from the period parsing, such as an empty or malformed billingPeriod,
            // makes this method return null rather than a partial object.
            return try {
                val obj = JSONObject()
                obj.apply {
                    put("numberOfPeriods", numberOfPeriods) // 周期数
                    put("numberOfUnits", computeNumberOfUnits()) // 周期单位数目
                    put("symbolDiscountPrice", symbolDiscountPrice) // 折扣价格
                    put("paymentMode", computePaymentMode()) // 优惠类型
                    // 优惠价
                    if (discountPriceMicros == 0L) {
                        put("discountPrice", "0")
                    } else {
                        // Micros are divided by one million and printed with two decimals in
                        // Locale.US so the separator is always a dot: 1990000 becomes "1.99".
                        put("discountPrice", String.format(Locale.US, "%.2f", discountPriceMicros / 1000000.0))
                    }
                    put("unit", unitCode()) // 周期单位
                }
                obj
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    companion object GoodsInfoJson {
        @JvmStatic
        fun fromJsonArray(jsonArray: JSONArray): List<GoodsInfo> {
            // Keeps server order, with one GoodsInfo per array element and only the four ID fields
            // filled in.
            val list = ArrayList<GoodsInfo>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i)
                val goodsInfo = GoodsInfo()
                goodsInfo.goodsId = obj.optLong("goodsID")
                goodsInfo.groupId = obj.optString("groupID")
                goodsInfo.productId = obj.optString("productID")
                goodsInfo.payment = obj.optString("payment")
                list.add(goodsInfo)
            }
            return list
        }

        @JvmStatic
        fun toJsonArray(list: List<GoodsInfo>?): JSONArray {
            val arr = JSONArray()
            if (list != null) {
                try {
                    // The try wraps the whole loop, so an exception stops at that item while
                    // keeping the objects already added to arr.
                    list.forEach {
                        val obj = JSONObject()
                        obj.apply {
                            put("goodsID", it.goodsId)
                            put("payment", it.payment)
                            put("productID", it.productId)
                            // An item that was never bound has priceMicros 0, so this prints
                            // "0.00".
                            put("storePrice", String.format(Locale.US, "%.2f", it.priceMicros / 1000000.0))
                            put("currencyCode", it.currencyCode)
                            put("currencySymbol", it.currencySymbol)
                            put("title", it.title)
                            put("description", it.description)
                            put("extInfo", "")
                            put("symbolPrice", it.price)
                            // An empty object stands in when there is no discount or when toJson
                            // returns null.
                            put("discountInfo", it.discountInfo?.toJson() ?: JSONObject())
                        }
                        arr.put(obj)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return arr
        }
    }

    /**
     * When select is true, returns the last finite-recurring phase or null. When false, returns
     * the last infinite phase with no cycle count, falling back to the final list entry.
     */
    private fun selectPricingPhase(
        pricingPhaseList: MutableList<ProductDetails.PricingPhase>,
        select: Boolean
    ): ProductDetails.PricingPhase? {
        return if (select) {
            var pricingPhase: ProductDetails.PricingPhase? = null
            pricingPhaseList.forEach {
                // forEach does not stop at the first match, so a later matching phase overwrites
                // an earlier one.
                if (it.recurrenceMode == 2) {
                    pricingPhase = it
                }
            }
            pricingPhase
        } else {
            var pricingPhase: ProductDetails.PricingPhase? = null
            pricingPhaseList.forEach {
                if (it.billingCycleCount == 0 && it.recurrenceMode == 1) {
                    pricingPhase = it
                }
            }
            if (pricingPhase != null) {
                pricingPhase
            } else {
                // 返回最后一个
                if (pricingPhaseList.isNotEmpty()) {
                    pricingPhaseList[pricingPhaseList.size - 1]
                } else {
                    null
                }
            }
        }
    }

    /**
     * Copies the phase field by field; its billingCycleCount becomes numberOfPeriods.
     */
    private fun ProductDetails.PricingPhase.toDiscountInfo(): DiscountInfo {
        val discountInfo = DiscountInfo()
        discountInfo.numberOfPeriods = this.billingCycleCount
        discountInfo.billingPeriod = this.billingPeriod
        discountInfo.symbolDiscountPrice = this.formattedPrice
        discountInfo.discountPriceMicros = this.priceAmountMicros
        discountInfo.currencyCode = this.priceCurrencyCode
        return discountInfo
    }
}
