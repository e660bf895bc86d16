/*
 * Wraps a rewarded-ad load listener. Each load success or failure is logged under sdk_adload with
 * a payload built from the rewarded ad type, then forwarded through
 * ThreadHelper.postGameMainThread.
 */
package com.wellevex.ad.listener.impl

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.common.utils.ThreadHelper

class OnRewardedAdLoadListenerImpl(private val listener: OnRewardedAdLoadListener?) :
    OnRewardedAdLoadListener {

    // 2 is the rewarded ad type
    private val adTypeInBI: String = BIDataUtils.getAdType(2)

    override fun onRewardedAdLoaded(adData: AdData?) {
        // adData is nullable here and is passed unchanged to both the payload builder and the
        // forward; load events attach no session ID.
        BILogTrack.log("sdk_adload", BIDataUtils.getAdLoadSuccessData(adTypeInBI, adData))
        ThreadHelper.postGameMainThread { listener?.onRewardedAdLoaded(adData) }
    }

    override fun onRewardedAdFailedToLoaded(adData: AdData?, loadAdError: WellevexAdError?) {
        BILogTrack.log(
            "sdk_adload",
            BIDataUtils.getAdLoadFailedData(adTypeInBI, adData, loadAdError)
        )
        ThreadHelper.postGameMainThread { listener?.onRewardedAdFailedToLoaded(adData, loadAdError) }
    }
}
