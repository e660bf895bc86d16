/*
 * Describes one ad revenue event: the mediation platform, ad type, unit and source labels, and a
 * value in micros with its currency and precision.
 */
package com.wellevex.ad.bean

class AdValueData(
    mediation: String, // 聚合平台，对应常量 MEDIATION_*
) {
    var mediation: String = ""   // 聚合平台，对应常量 MEDIATION_*
    var type: String = ""        // 广告类型，对应常量 AD_TYPE_*
    var adUnitName: String = ""  // 广告位的 name
    var formatLabel: String = "" // 广告类型的 label
    var adSource: String = ""    // 广告来源
    var valueMicros: Long = 0L        // 收益，单位为百万分之一（micros）
    var currencyCode = ""  // 币种 ISO 4217 code
    var precisionType = -1 // 精度（admob）：0：Unknown, 1：Estimated, 2：Publisher provided, 3：Precise
    var revenuePrecision: String? = ""      // 精度（max、levelPlay）

    /**
     * Property initializers run before this block, so mediation is first set to the empty default
     * and then to the constructor argument.
     */
    init {
        this.mediation = mediation
    }

    /**
     * Sets only currency, value, precision and type, while adUnitName, formatLabel, adSource and
     * revenuePrecision keep their defaults. For example, micros 1500000 means 1.5 units of the
     * currency in code.
     */
    constructor(
        mediation: String,
        code: String,
        micros: Long,
        precision: Int,
        adType: String
    ) : this(mediation) {
        this.currencyCode = code
        this.valueMicros = micros
        this.precisionType = precision
        this.type = adType
    }

    companion object {
        const val AD_TYPE_BANNER: String = "banner"
        const val AD_TYPE_INTERSTITIAL: String = "interstitial"
        const val AD_TYPE_REWARDED_VIDEO: String = "rewarded_video"

        const val MEDIATION_ADMOB: String = "admob"
        const val MEDIATION_MAX: String = "max"
        const val MEDIATION_LEVEL_PLAY: String = "levelplay"
    }
}
