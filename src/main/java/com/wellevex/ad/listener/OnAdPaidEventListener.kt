/*
 * Declares the callback for an ad's paid value event, with integer codes telling which ad format
 * paid.
 */
package com.wellevex.ad.listener

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData

interface OnAdPaidEventListener {
    fun onPaidEvent(adType: Int, adData: AdData, adValue: AdValueData)

    companion object {
        const val AD_TYPE_INTERSTITIAL_AD = 1
        const val AD_TYPE_REWARDED_AD = 2
        const val AD_TYPE_BANNER_AD = 3
    }
}
