/*
 * Callbacks for an ad's lifecycle: success events carry the ad's data, while failures carry only
 * the ad type, an error code and a message.
 */
package com.wellevex.crosspromotion.listener

import com.wellevex.crosspromotion.bean.BaseAdSourceData

interface AdListener {
    fun onAdLoaded(adSourceData: BaseAdSourceData)

    fun onAdFailedToLoad(adType: Int, errorCode: Int, msg: String)

    fun onAdClosed(adSourceData: BaseAdSourceData)

    fun onAdShowed(adSourceData: BaseAdSourceData)

    fun onAdFailedToShow(adType: Int, errorCode: Int, msg: String)

    fun onAdClicked(adSourceData: BaseAdSourceData)
}
