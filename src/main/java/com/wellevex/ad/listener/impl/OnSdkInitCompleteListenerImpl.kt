/*
 * Wraps an SDK init listener. Completion is logged under sdk_adinit with the time elapsed since
 * the value passed as time, then forwarded through ThreadHelper.postGameMainThread.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.InitResult
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.listener.OnSdkInitCompleteListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.common.utils.ThreadHelper

class OnSdkInitCompleteListenerImpl(private val time: Long, private val mediation: Mediation, private val listener: OnSdkInitCompleteListener?) : OnSdkInitCompleteListener {
    override fun onCompleted(result: InitResult) {
        // Duration is now minus time. For example, time 1000 and completion at 1450 give 450. The
        // success flag is hard-coded true.
        BILogTrack.log(
            "sdk_adinit",
            BIDataUtils.getInitResultData(mediation, System.currentTimeMillis() - time, true)
        )
        ThreadHelper.postGameMainThread { listener?.onCompleted(result) }
    }

    /**
     * Exit is only forwarded and gets no sdk_adinit record.
     */
    override fun onExit(result: InitResult) {
        ThreadHelper.postGameMainThread { listener?.onExit(result) }
    }
}
