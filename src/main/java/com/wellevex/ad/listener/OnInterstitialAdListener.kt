/*
 * Full-screen ad callbacks plus the load outcome, where the load error may be null.
 */
package com.wellevex.ad.listener

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError

interface OnInterstitialAdListener : OnFullScreenContentCallback {
    fun onAdLoaded(adData: AdData)
    fun onAdFailedToLoad(adData: AdData, loadAdError: WellevexAdError?)
}
