/*
 * Relays a product info query outcome to the wrapped callback, posting the list on success or the
 * error code and message on failure through ThreadHelper.postGameMainThread.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.ProductInfo
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback

internal class MainThreadProductInfoCallback(
    private val delegate: OnQueryProductInfoCallback?,
) : OnQueryProductInfoCallback {

    /**
     * The same list reference, possibly null, reaches the delegate.
     */
    override fun onSuccess(productInfoList: MutableList<ProductInfo>?) {
        ThreadHelper.postGameMainThread { delegate?.onSuccess(productInfoList) }
    }

    override fun onFailure(errorCode: Int, errorMsg: String?) {
        ThreadHelper.postGameMainThread { delegate?.onFailure(errorCode, errorMsg) }
    }
}
