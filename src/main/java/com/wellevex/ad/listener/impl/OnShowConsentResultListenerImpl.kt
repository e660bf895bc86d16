/*
 * Forwards consent results unchanged through ThreadHelper.postGameMainThread, with no BI logging;
 * a null wrapped listener drops the result.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.listener.OnShowConsentResultListener
import com.wellevex.common.utils.ThreadHelper

class OnShowConsentResultListenerImpl(private val listener: OnShowConsentResultListener?) : OnShowConsentResultListener {


    override fun onCompleted(isSuccess: Boolean?, code: Int, msg: String?) {
        ThreadHelper.postGameMainThread { listener?.onCompleted(isSuccess, code, msg) }
    }
}
