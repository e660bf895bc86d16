package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.PopBoxBean

/**
 * You need to implement this interface to receive a callback when user clicks the Agree button of PP dialog.
 */
interface OnAgreePrivacyListener {

    /**
     * This will trigger when SDK useage agree in PP dialog.
     * @param popBox
     */
    fun onAgree(popBox: PopBoxBean?)

}
