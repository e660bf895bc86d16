/*
 * Single-method callback that receives one CheckAgeGateResult per call.
 */
package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.CheckAgeGateResult

interface OnCheckAgeGateListener {
    fun onCheckResult(result: CheckAgeGateResult)
}
