/*
 * Wraps either a legacy SkuDetails or a newer ProductDetails from the Play Billing library behind
 * one set of string and price getters. Each constructor copies the fields it needs when the object
 * is created, so the getters return those copies rather than reading the source object. Only the
 * property matching the constructor used is non-null, and productType records which one that was.
 */
package com.wellevex.nosdk.bean

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

class BillingProduct {
    var skuDetails: SkuDetails? = null
        private set
    var productDetails: ProductDetails? = null
        private set

    private var sku = ""
    private var priceCurrencyCode = ""
    var priceAmountMicros: Long = 0
        private set
    private var originalJson = ""
    private var title = ""
    private var description = ""
    private var price = ""

    /**
     * Set once by each constructor: 0 when built from SkuDetails, 1 when built from
     * ProductDetails.
     */
    private val productType: Int // 0 for skuDetails, 1 for productDetails

    constructor(skuDetails: SkuDetails) {
        this.skuDetails = skuDetails
        productType = 0
        sku = skuDetails.sku
        priceCurrencyCode = skuDetails.priceCurrencyCode
        priceAmountMicros = skuDetails.originalPriceAmountMicros
        originalJson = skuDetails.originalJson
        title = skuDetails.title
        description = skuDetails.description
        price = skuDetails.price
    }

    /**
     * Prices come only from the one-time purchase offer. When that offer is null, the currency and
     * price stay empty and priceAmountMicros is 0. originalJson is never assigned here, so it
     * stays empty.
     */
    constructor(productDetails: ProductDetails) {
        this.productDetails = productDetails
        productType = 1
        sku = productDetails.productId
        priceCurrencyCode = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.orEmpty()
        priceAmountMicros = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
        title = productDetails.title
        description = productDetails.description
        price = productDetails.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
    }

    fun getSku(): String {
        return sku
    }

    fun getPriceCurrencyCode(): String {
        return priceCurrencyCode
    }

    fun getOriginalJson(): String {
        return originalJson
    }

    fun getDescription(): String {
        return description
    }

    fun getPrice(): String {
        return price
    }

    companion object {
    }

    fun getTitle(): String {
        return title
    }
}
