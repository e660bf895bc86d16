package com.wellevex.ad.custom

/**
 * What one house ad shows: adType 1 interstitial, 2 rewarded; adSourceType 0 a drawable named
 * adSource, 1 an image at the url adSource (adDefaultSource: the drawable shown if it fails);
 * closeDelay in seconds; jumpUrl the package opened in the store.
 */
class DefaultAdParam {
    var adUnitId: String = ""
    var adType: Int = 1
    var adSourceType: Int = 0
    var adDefaultSource: String = ""
    var adSource: String = ""
    var closeDelay: Int = 0
    var materialId: String = ""
    var jumpUrl: String = ""
}
