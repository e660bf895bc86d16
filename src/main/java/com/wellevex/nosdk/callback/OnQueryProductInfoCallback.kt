package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.ProductInfo

/**
 * The game's products with their store prices.
 */
interface OnQueryProductInfoCallback {
    fun onSuccess(products: MutableList<ProductInfo>?)
    fun onFailure(code: Int, message: String?)
}
