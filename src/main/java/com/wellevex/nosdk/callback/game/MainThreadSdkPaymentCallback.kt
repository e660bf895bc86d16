/*
 * Wraps an SdkPaymentCallback so that payment success and failure, with their Bundle, code and
 * message passed through unchanged, are delivered to the wrapped listener through
 * ThreadHelper.postGameMainThread. When the listener is null, the posted block does nothing.
 */
package com.wellevex.nosdk.callback.game

import android.os.Bundle
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.SdkPaymentCallback

/**
 * @Description
 *  支付回调监听器
 */
class MainThreadSdkPaymentCallback(
    private val listener: SdkPaymentCallback?
) : SdkPaymentCallback {
    override fun onPaymentFailure(bundle: Bundle?, errorCode: Int, errorMessage: String?) {
        ThreadHelper.postGameMainThread { listener?.onPaymentFailure(bundle, errorCode, errorMessage) }
    }

    override fun onPaymentSuccess(bundle: Bundle?) {
        ThreadHelper.postGameMainThread { listener?.onPaymentSuccess(bundle) }
    }
}
