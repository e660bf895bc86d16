/*
 * Lifecycle callbacks for a full-screen ad, each receiving the ad's data; a failed show also
 * carries the error.
 */
package com.wellevex.ad.listener

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError

interface OnFullScreenContentCallback {
    fun onAdShowedFullScreenContent(adData: AdData)
    fun onAdFailedToShowFullScreenContent(adData: AdData, adError: WellevexAdError)
    fun onAdDismissedFullScreenContent(adData: AdData)
    fun onAdImpression(adData: AdData)
    fun onAdClick(adData: AdData)
}
