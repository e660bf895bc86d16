/*
 * Turns AppLovin MAX callback data into the SDK's own beans: an error carrying each network's
 * waterfall result, an ad description with the adapter details of the network that filled, and a
 * revenue value in micros. The builders keep no state, so callers can use them from any listener
 * in any order. Where JSON is built, an exception mid-way is printed and the partly built JSON is
 * still stored, so a bean is always returned.
 */
package com.wellevex.ad.utils

import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxNetworkResponseInfo
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.WellevexAdError
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

internal object BeanUtils {

    /**
     * 广告网络名称转换
     */
    private fun transAdapterClassName(mediatedNetworkName: String): String {
        // Maps a MAX mediated network name to the name compared against mAdapterClassName in
        // getAdData. For example, "Fyber" becomes "DT Exchange", and unknown names pass through
        // unchanged.
        return when (mediatedNetworkName) {
            "AdMob" -> "Google AdMob"
            "Fyber" -> "DT Exchange"
            "Vungle" -> "Liftoff Monetize"
            else -> mediatedNetworkName
        }
    }

    /**
     * 构建MattelAdError实体
     */
    @JvmStatic
    fun getWellevexAdError(
        code: Int,
        msg: String,
        waterfallInfo: MaxAdWaterfallInfo?
    ): WellevexAdError {
        val wellevexAdError = WellevexAdError()
        wellevexAdError.code = code
        wellevexAdError.message = msg
        val networkResponses = waterfallInfo?.networkResponses
        // With no waterfall or an empty response list, the plain message is reused as the response
        // info. Otherwise each network becomes one object in a JSON array string; a network with
        // no error gives errorCode -1 and empty desc.
        wellevexAdError.currentResponseInfo = if (!networkResponses.isNullOrEmpty()) {
            val responseArray = JSONArray()
            try {
                for (networkResponseInfo in networkResponses) {
                    val responseJson = JSONObject()
                    responseJson.put("errorCode", networkResponseInfo.error?.code ?: -1)
                    responseJson.put("desc", networkResponseInfo.error?.message ?: "")
                    responseJson.put("adSource", networkResponseInfo.mediatedNetwork?.name ?: "")
                    responseArray.put(responseJson)
                }
            } catch (e: Exception) {
                // An exception here keeps the networks already added, so the stored string may
                // list only part of the waterfall.
                e.printStackTrace()
            }
            responseArray.toString()
        } else {
            wellevexAdError.message
        }
        return wellevexAdError
    }

    /**
     * 构建AdData对象
     */
    @JvmStatic
    fun getAdData(
        mAdUnitId: String?,
        mAdapterClassName: String?,
        waterfallInfo: MaxAdWaterfallInfo?,
        creativeId: String?,
        sdkReissueEvent: Boolean = false
    ): AdData {
        val adData = AdData().apply {
            adUnitId = mAdUnitId
            mediationAdapterClassName = "AppLovin"
            this.sdkReissueEvent = sdkReissueEvent
        }
        // With neither a creative id nor a waterfall there is nothing to describe, so
        // currentAdapterResponseInfo is left as AdData sets it.
        if (creativeId.isNullOrBlank() && waterfallInfo == null) {
            return adData
        }
        val adapterResponseInfo = JSONObject()
        try {
            adapterResponseInfo.apply {
                put("CreativeId", creativeId ?: "")
                put("Name", waterfallInfo?.name ?: "")
            }
            var currentNetworkResponseInfo: MaxNetworkResponseInfo? = null
            val networkResponses = waterfallInfo?.networkResponses
            if (waterfallInfo != null && networkResponses != null) {
                // Picks the network whose translated name equals mAdapterClassName and whose ad
                // loaded. The loop does not stop on a match, so if several qualify the last one
                // wins. With none, every adapter field below falls back to "" and Latency to 0.
                for (networkResponse in networkResponses) {
                    val transAdapterClassName = transAdapterClassName(networkResponse.mediatedNetwork.name)
                    if (transAdapterClassName == mAdapterClassName) {
                        if (networkResponse.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {
                            currentNetworkResponseInfo = networkResponse
                        }
                    }
                }
            }
            adapterResponseInfo.put("AdapterClassName", currentNetworkResponseInfo?.mediatedNetwork?.adapterClassName ?: "")
            adapterResponseInfo.put("AdapterVersion", currentNetworkResponseInfo?.mediatedNetwork?.adapterVersion ?: "")
            adapterResponseInfo.put("SdkVersion", currentNetworkResponseInfo?.mediatedNetwork?.sdkVersion ?: "")
            adapterResponseInfo.put("Latency", currentNetworkResponseInfo?.latencyMillis ?: 0L)
            val credentials = currentNetworkResponseInfo?.credentials
            // The credentials bundle is copied key by key into a JSON object and stored as a
            // nested string, not as an object. An empty or absent bundle gives an empty string.
            if (credentials != null && credentials.keySet().isNotEmpty()) {
                val credentialsJson = JSONObject()
                for (key in credentials.keySet()) {
                    credentialsJson.put(key, credentials.get(key))
                }
                adapterResponseInfo.put("Credentials", credentialsJson.toString())
            } else {
                adapterResponseInfo.put("Credentials", "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even after a caught exception, so the response info holds whatever keys were put
        // before the failure.
        adData.currentAdapterResponseInfo = adapterResponseInfo.toString()
        return adData
    }

    /**
     * 构建AdValueData对象
     */
    @JvmStatic
    fun getAdValueData(
        revenue: Double,
        revenuePrecision: String?
    ): AdValueData {
        val adValueData = AdValueData()
        adValueData.currencyCode = "USD"
        // Dollar revenue is scaled to micros and truncated toward zero, e.g. 0.0025 gives 2500.
        adValueData.valueMicros = (revenue * 1e6f).toLong()
        adValueData.revenuePrecision = revenuePrecision
        return adValueData
    }
}
