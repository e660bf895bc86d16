package com.wellevex.ad.bean

/**
 * The mediation platforms; label is the name sent to the server and BI (as AdValueData.MEDIATION_*).
 */
enum class Mediation(val label: String) {
    ADMOB(AdValueData.MEDIATION_ADMOB),
    MAX(AdValueData.MEDIATION_MAX),
    LEVEL_PLAY(AdValueData.MEDIATION_LEVEL_PLAY),
}
