package com.wellevex.crosspromotion.ad

import com.wellevex.crosspromotion.listener.AdListener

/**
 * A view that shows one loaded ad and reports its events to the listener (H5AdDialog through
 * H5AdContainer).
 */
interface AdContainer {
    fun isAdShowing(): Boolean

    fun setListener(listener: AdListener)

    fun showAd()
}
