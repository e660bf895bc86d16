/*
 * Holds an ad id and type. The empty constructor keeps the Int.MIN_VALUE and -1 sentinels.
 */
package com.wellevex.crosspromotion.bean

class AdData {
    var adId: Int = Int.MIN_VALUE
    var adType = -1

    constructor(adId: Int, adType: Int) {
        this.adId = adId
        this.adType = adType
    }

    constructor()

    override fun toString(): String {
        return "AdData(adId=$adId)"
    }

}
