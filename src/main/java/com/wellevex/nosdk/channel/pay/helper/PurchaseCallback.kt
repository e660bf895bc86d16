/*
 * Turns a purchase answer into a Result2 and resumes the suspended payAmazon call with it. A
 * SUCCESSFUL status carries the response and sets success. Any other status sets the status name
 * as the message and picks a numeric code for that status. Unlisted or null statuses get 10010,
 * the same code payAmazon uses when sending fails.
 */
package com.wellevex.nosdk.channel.pay.helper

import com.amazon.device.iap.model.PurchaseResponse
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.utils.SafeContinuation2

class PurchaseCallback(private val continuation: SafeContinuation2<Result2<PurchaseResponse>>)
    : OnSdkSingleCallback<PurchaseResponse> {

    override fun onCallback(data: PurchaseResponse) {
        continuation.resume(Result2<PurchaseResponse>().apply {
            if (data.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                this.data = data
                success = true
            } else {
                message = data.requestStatus?.toString() ?: "unknown error"
                code = when(data.requestStatus) {
                    PurchaseResponse.RequestStatus.INVALID_SKU -> 10007
                    PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> 10023
                    PurchaseResponse.RequestStatus.FAILED -> 10009
                    PurchaseResponse.RequestStatus.NOT_SUPPORTED -> 10027
                    PurchaseResponse.RequestStatus.PENDING -> 10012
                    else -> 10010
                }
            }
        })
    }
}
