/*
 * Adapts the Google Mobile Ads FullScreenContentCallback to the library's
 * OnFullScreenContentCallback and attaches an AdData record to every event. Fill that record
 * through updateAdData before the ad is shown, because each callback forwards whatever it holds at
 * that moment. With a null listener, every callback does nothing.
 */
package com.wellevex.ad.sdk

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.ResponseInfo
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.listener.OnFullScreenContentCallback

open class FullScreenContentListener(private val listener: OnFullScreenContentCallback?): FullScreenContentCallback() {

    /**
     * Created once per listener and changed in place. getAdData returns this same instance, so
     * later updates reach anyone holding it.
     */
    private val adData: AdData = AdData()

    fun updateAdData(adUnitId: String, mediationAdapterClassName: String, responseInfo: ResponseInfo?) {
        adData.adUnitId = adUnitId
        adData.mediationAdapterClassName = mediationAdapterClassName
        adData.responseInfo = responseInfo
    }

    fun getAdData(): AdData {
        return adData
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Converts the Google AdError into a WellevexAdError, keeping its code and message.
        listener?.onAdFailedToShowFullScreenContent(adData, WellevexAdError(adError.code, adError.message))
    }

    override fun onAdShowedFullScreenContent() {
        listener?.onAdShowedFullScreenContent(adData)
    }

    override fun onAdDismissedFullScreenContent() {
        listener?.onAdDismissedFullScreenContent(adData)

    }

    override fun onAdImpression() {
        listener?.onAdImpression(adData)
    }
}
