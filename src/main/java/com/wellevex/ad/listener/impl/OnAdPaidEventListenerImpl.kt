/*
 * Wraps a paid-event listener. Each paid event is logged to BI as "sdk_advalue", together with the
 * session ID looked up by the ad's realPlacementId. It is then forwarded through
 * ThreadHelper.postGameMainThread. A null listener means only the log is written.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.common.utils.ThreadHelper

class OnAdPaidEventListenerImpl(private val listener: OnAdPaidEventListener?) : OnAdPaidEventListener {
    override fun onPaidEvent(adType: Int, adData: AdData, adValue: AdValueData) {
        BILogTrack.log(
            "sdk_advalue",
            BIDataUtils.getSdkAdValueData(
                adType,
                adData,
                adValue,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId),
            ),
        )
        ThreadHelper.postGameMainThread { listener?.onPaidEvent(adType, adData, adValue) }
    }
}
