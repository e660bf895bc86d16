/*
 * Wraps one Play Billing product, either a legacy SkuDetails or a newer ProductDetails, depending
 * on which constructor builds it.
 */
package com.wellevex.nosdk.channel.pay.contact

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

class BillingProduct {
    private var productId = ""
    private var summary= ""
    /**
     * Each instance sets only one of productDetails and skuDetails and leaves the other null, so
     * callers must check which one is present.
     */
    var productDetails: ProductDetails? = null
        private set
    var skuDetails: SkuDetails? = null
        private set

    constructor(skuDetail: SkuDetails) {
        skuDetails = skuDetail
        productId = skuDetail.sku
        summary = skuDetail.toString()
    }

    constructor(productDetails: ProductDetails) {
        this.productDetails = productDetails
        productId = productDetails.productId
        summary = productDetails.toString()
    }

    /**
     * Returns the sku or productId copied at construction, just as toString returns the wrapped
     * object's text captured at that time.
     */
    val productId2: String
        get() = productId

    override fun toString(): String = summary
}
