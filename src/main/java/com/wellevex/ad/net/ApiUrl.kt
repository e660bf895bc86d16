package com.wellevex.ad.net

import com.wellevex.common.env.EnvApiManager

/**
 * The ad server's endpoints, on the SDK server base of the current environment.
 */
object ApiUrl {
    val initUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/ads/advalue/init"
    val adConfigUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/ads/config"
    val multiPlacementIDUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/ads/placement/ids"
    val segmentsUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/ads/segments"
    val defaultAdConfigUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/ads/default/config"
}
