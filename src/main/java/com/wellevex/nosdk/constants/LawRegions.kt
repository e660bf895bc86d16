/*
 * Holds integer codes for legal regions and turns a code back into the name of its constant as a
 * string.
 */
package com.wellevex.nosdk.constants

/**
 * 法律region
 */
class LawRegions {
    companion object {
        /** 未知 */
        const val LAW_REGION_UNKNOWN = 0
        /** 欧盟GDPR */
        const val LAW_REGION_GDPR = 1
        /** 儿童隐私 */
        const val LAW_REGION_ESRP = 2
        /** 普通，全球适用 */
        const val LAW_REGION_NORMAL = 3
        /** 加州CCPA */
        const val LAW_REGION_CCPA = 4



        /**
         * Get region name
         */
        fun getRegionName(region: Int): String {
            when (region) {
                LAW_REGION_GDPR -> return "LAW_REGION_GDPR"
                LAW_REGION_ESRP -> return "LAW_REGION_ESRP"
                LAW_REGION_NORMAL -> return "LAW_REGION_NORMAL"
                LAW_REGION_CCPA -> return "LAW_REGION_CCPA"
            }
            // Reached for 0 and for any code the branches above do not match, so both 0 and 7
            // return LAW_REGION_UNKNOWN.
            return "LAW_REGION_UNKNOWN"
        }
    }
}
