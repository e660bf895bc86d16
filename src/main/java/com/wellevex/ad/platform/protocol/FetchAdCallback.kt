package com.wellevex.ad.platform.protocol

import android.content.Context
import com.wellevex.ad.bean.RemoteAdValueConfig
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.log.LogEventManger
import com.wellevex.ad.utils.LogUtils

/**
 * One step of the user ad value warm-up, for entry index of list (the server's ad units, highest
 * value first): the first unit that fills gives the user's value level, which is logged and handed to
 * onCallback; a unit that does not fill passes on to the next one.
 */
class FetchAdCallback(
    private val mediation: String,
    private val config: RemoteAdValueConfig,
    private val onCallback: OnCallback<Int>,
    private val index: Int,
    private val list: List<RemoteAdValueConfig>,
    private val context: Context,
    private val protocol: AdsManagerProtocol,
) : OnCallback<Any> {

    override fun onSuccess(data: Any?) {
        LogUtils.d("$mediation, fetchAd success $config")
        LogEventManger.logPreAdValue(config, index, mediation)
        onCallback.onSuccess(config.adValue)
    }

    override fun onFailed(code: Int, msg: String) {
        LogUtils.d("$mediation, fetchAd failed $config, code = $code, msg = $msg")
        val next = index + 1
        if (next < list.size) {
            val nextConfig = list[next]
            protocol.fetchAd(context, nextConfig.adUnitId,
                FetchAdCallback(mediation, nextConfig, onCallback, next, list, context, protocol))
        } else {
            onCallback.onFailed(code, msg)
        }
    }
}
