package com.wellevex.ad.bean

/**
 * The server's per-mediation config (AdConfigBean.mediationConfig).
 */
class AdMediationConfigBean {
    var admob: MediationConfig? = null
    var max: MediationConfig? = null
    var ulp: MediationConfig? = null

    /**
     * adsChannels lists the disabled channels; the groups name the experiment the user is in.
     */
    class MediationConfig {
        var adsChannels: List<String> = emptyList()
        var canAdsMultiLoad: Boolean? = null
        var conditionGroup: String? = null
        var resultGroup: String? = null
    }
}
