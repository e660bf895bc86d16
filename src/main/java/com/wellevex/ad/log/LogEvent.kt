/*
 * Defines the event-name constants that LogEventManger sends to AppsFlyer, Facebook, Firebase and
 * BI, including separate PAM impression events for interstitial and rewarded ads.
 */
package com.wellevex.ad.log

internal class LogEvent {
    companion object {
        const val AD_IMPRESSION = "ad_impression"

        const val AF_AD_VALUE = "af_advalue"
        const val AD_VALUE = "advalue"


        // 插屏广告展示成功
        const val PAM_INTERSTITIAL_AD_IMPRESSION = "PAM_Int_Ad_An_Impression"

        // 激励广告展示成功
        const val PAM_REWARDED_AD_IMPRESSION = "PAM_RV_Ad_An_Impression"

    }
}
