/*
 * Resumes the suspended product-data request with the service answer, passed on unchanged.
 */
package com.wellevex.nosdk.channel.pay.helper

import com.amazon.device.iap.model.ProductDataResponse
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.utils.SafeContinuation2

class ProductDataCallback(private val continuation: SafeContinuation2<ProductDataResponse?>)
    : OnSdkSingleCallback<ProductDataResponse> {

    override fun onCallback(data: ProductDataResponse) {
        continuation.resume(data)
    }
}
