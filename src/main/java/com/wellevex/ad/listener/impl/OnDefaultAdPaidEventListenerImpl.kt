/*
 * Follows the same paid-event path as OnAdPaidEventListenerImpl, except that the BI record gets a
 * fixed "mediation" entry before it is logged.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.common.utils.ThreadHelper

class OnDefaultAdPaidEventListenerImpl(private val listener: OnAdPaidEventListener?) : OnAdPaidEventListener {
    override fun onPaidEvent(adType: Int, adData: AdData, adValue: AdValueData) {
        val sdkAdValueData = BIDataUtils.getSdkAdValueData(
            adType,
            adData,
            adValue,
            AdSessionIDManager.getAdSessionID(adData.realPlacementId),
        )
        // Added before the log call so the logged record includes it.
        sdkAdValueData.put("mediation", "wellevex163")
        BILogTrack.log("sdk_advalue", sdkAdValueData)
        // The wrapped listener gets the original adValue, not the BI record.
        ThreadHelper.postGameMainThread { listener?.onPaidEvent(adType, adData, adValue) }
    }
}
