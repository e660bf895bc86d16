/*
 * Passes an age gate check result to the wrapped listener inside a block handed to
 * ThreadHelper.postGameMainThread instead of calling it directly; with a null delegate the posted
 * block does nothing.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.CheckAgeGateResult
import com.wellevex.nosdk.callback.OnCheckAgeGateListener

internal class MainThreadAgeGateListener(
    private val delegate: OnCheckAgeGateListener?,
) : OnCheckAgeGateListener {

    override fun onCheckResult(checkAgeGateResult: CheckAgeGateResult) {
        ThreadHelper.postGameMainThread { delegate?.onCheckResult(checkAgeGateResult) }
    }
}
