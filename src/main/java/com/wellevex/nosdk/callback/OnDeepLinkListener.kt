package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.DeepLinkData

/**
 * Listener for deep link data.
 */
interface OnDeepLinkListener {

    /**
     * This callback is running when we catch the deep link data.
     * @param data the [DeepLinkData] object
     */
    fun onCatchDeepLinkData(data: DeepLinkData)

}
