package com.wellevex.crosspromotion.bean

/**
 * Reward ad data (ad type 2): the fields every ad source has.
 */
class RewardAdSourceData : BaseAdSourceData() {

    override fun toString(): String {
        return "RewardAdSourceData: ${super.toString()}"
    }
}
