/*
 * Pairs a law region code, default 0, with an optional age gate item.
 */
package com.wellevex.nosdk.bean

class CheckAgeGateResult {
    var lawRegion =0
    var ageGateItem: AgeGateItem?=null

}
