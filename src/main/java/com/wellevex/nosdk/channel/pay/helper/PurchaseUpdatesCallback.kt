/*
 * Resumes the suspended getPurchaseUpdates call with the answer wrapped as a successful Result2.
 * This happens whatever the request status, and even when the answer is null.
 */
package com.wellevex.nosdk.channel.pay.helper

import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.utils.SafeContinuation2

class PurchaseUpdatesCallback(private val continuation: SafeContinuation2<Result2<PurchaseUpdatesResponse>>)
    : OnSdkSingleCallback<PurchaseUpdatesResponse?> {

    override fun onCallback(data: PurchaseUpdatesResponse?) {
        continuation.resume(Result2<PurchaseUpdatesResponse>().apply {
            success = true
            this.data = data
        })
    }
}
