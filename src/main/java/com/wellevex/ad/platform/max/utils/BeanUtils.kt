/*
 * Converts AppLovin MAX callback objects (ads, errors, rewards, waterfalls) into the SDK's own ad,
 * revenue, reward and error beans. Both public getAdData overloads go through one private builder.
 * That builder records the network name and, when a creative ID or waterfall exists, a JSON string
 * describing the loaded network response. Error conversion likewise flattens a waterfall into a
 * JSON array string. The object holds no state, so its functions can be called in any order.
 */
package com.wellevex.ad.platform.max.utils

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.MaxReward
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.WellevexRewardItem
import com.wellevex.ad.utils.LogUtils
import org.json.JSONArray
import org.json.JSONObject

object BeanUtils {
    /**
     * Maps four raw mediated-network labels to other display names and passes any other label
     * through unchanged; a debug log is written only when the name actually changed.
     */
    private fun transMediatedNetworkName(mediatedNetworkName: String): String {
        val ret = when(mediatedNetworkName) {
            "APPLOVIN_EXCHANGE" -> {
                "AppLovin"
            }
            "Fyber" -> {
                "DT Exchange"
            }
            "Vungle" -> {
                "Liftoff Monetize"
            }
            "AdMob" -> {
                "Google AdMob"
            }
            else -> {
                mediatedNetworkName
            }
        }
        if (ret != mediatedNetworkName) {
            LogUtils.d("transMediatedNetworkName, $mediatedNetworkName => $ret")
        }
        return ret
    }

    /**
     * Only one label is rewritten here, so for the other three labels handled above this result
     * differs from transMediatedNetworkName, which matters for the name comparison in the private
     * getAdData.
     */
    private fun transMediationAdapterClassName(className: String): String {
        val ret = when(className) {
            "APPLOVIN_EXCHANGE" -> {
                "AppLovin"
            }
            else -> {
                className
            }
        }
        if (ret != className) {
            LogUtils.d("transMediationAdapterClassName, $className => $ret")
        }
        return ret
    }

    @JvmStatic
    fun getWellevexAdError(code: Int, msg: String, waterfall: MaxAdWaterfallInfo?): WellevexAdError {
        return WellevexAdError().apply {
            this.code = code
            this.message = msg

            // Stays false when the waterfall is null or lists no responses, so the plain message
            // is used as the response info instead of a JSON array.
            var hasResponseInfo = false
            if (waterfall != null) {
                waterfall.networkResponses?.let { networkResponseInfoList ->
                    if (networkResponseInfoList.isNotEmpty()) {
                        val infoJsonArray = JSONArray()
                        try {
                            for (networkResponseInfo in waterfall.networkResponses) {
                                // Each network becomes an object with errorCode, desc and
                                // adSource; a network without an error gets errorCode -1 and an
                                // empty desc, so networks that did not fail are listed too.
                                val desc = networkResponseInfo.error?.message?:""
                                val adSource = networkResponseInfo.mediatedNetwork?.name?:""
                                JSONObject().apply {
                                    put("errorCode", networkResponseInfo.error?.code?:-1)
                                    put("desc", desc)
                                    put("adSource", adSource)
                                }.let {
                                    infoJsonArray.put(it)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        currentResponseInfo = infoJsonArray.toString()
                        hasResponseInfo = true
                    }
                }
            }

            if (!hasResponseInfo) {
                currentResponseInfo = message
            }
        }
    }

    @JvmStatic
    private fun getAdData(adUnitId: String, networkName: String, waterfall: MaxAdWaterfallInfo?, creativeId: String?): AdData {
        return AdData(adUnitId).apply {
            mediationAdapterClassName = transMediationAdapterClassName(networkName)
            responseId = creativeId ?: ""

            // Adapter details are built only when there is a non-blank creative ID or a waterfall;
            // with neither, as in the placement-only overload, currentAdapterResponseInfo is left
            // unset.
            if (!creativeId.isNullOrBlank() || waterfall != null) {
                currentAdapterResponseInfo = JSONObject().apply {
                    try {
                        put("CreativeId", creativeId ?: "")
                        put("Name", waterfall?.name ?: "")
                        put("TestName", waterfall?.testName ?: "")

                        var responseInfo: MaxNetworkResponseInfo? = null
                        val networkResponses = waterfall?.networkResponses
                        waterfall?.let {
                            networkResponses?.let {
                                // Keeps the last response whose translated network name equals the
                                // adapter class name and whose state is AD_LOADED; with no match,
                                // every adapter field below becomes an empty string and Latency
                                // becomes 0.
                                for (ad in networkResponses) {
                                    if (transMediatedNetworkName(ad.mediatedNetwork.name) == mediationAdapterClassName
                                        && ad.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {
                                        responseInfo = ad
                                    }
                                }
                            }
                        }

                        put("AdapterClassName", responseInfo?.mediatedNetwork?.adapterClassName ?: "")
                        put("AdapterVersion", responseInfo?.mediatedNetwork?.adapterVersion ?: "")
                        put("SdkVersion", responseInfo?.mediatedNetwork?.sdkVersion ?: "")
                        put("Latency", responseInfo?.latencyMillis ?: 0L)
                        val credentials = responseInfo?.credentials
                        // The credentials bundle is copied key by key into a JSON object stored as
                        // a string, or an empty string when it is absent or has no keys.
                        if (credentials == null || credentials.keySet().isEmpty()) {
                            put("Credentials", "")
                        } else {
                            put("Credentials", JSONObject().apply {
                                credentials.keySet().forEach {
                                    put(it, credentials[it])
                                }
                            }.toString())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }.toString()
            }
        }
    }

    @JvmStatic
    fun getAdValueData(ad: MaxAd, adType: String): AdValueData {
        return AdValueData("max").apply {
            currencyCode = "USD"
            // Revenue is in dollars; for example, 0.0025 times one million gives 2500 micros, and
            // toLong drops any fraction.
            valueMicros = (ad.revenue * 1000000).toLong()
            revenuePrecision = ad.revenuePrecision
            type = adType
            adUnitName = ad.adUnitId
            formatLabel = ad.format.label
            adSource = ad.networkName
        }
    }

    @JvmStatic
    fun getAdData(adUnitId: String, ad: MaxAd): AdData {
        return getAdData(adUnitId, ad.networkName, ad.waterfall, ad.creativeId).apply {
            realPlacementId = ad.adUnitId
            valueMicros = (ad.revenue * 1000000).toLong()
        }
    }

    @JvmStatic
    fun getAdData(adUnitId: String, placementId: String): AdData {
        // Passing an empty network name and a null waterfall and creative ID means only an empty
        // adapter class name and an empty responseId are set before the placement ID.
        return getAdData(adUnitId, "", null, null).apply {
            realPlacementId = placementId
        }
    }

    @JvmStatic
    fun getRewardItem(reward: MaxReward): WellevexRewardItem {
        return WellevexRewardItem(reward.label?:"", reward.amount)
    }

    @JvmStatic
    fun getWellevexAdError(error: MaxError): WellevexAdError {
        // A null message becomes an empty string, which also becomes the response info when the
        // waterfall has no responses.
        return getWellevexAdError(error.code, error.message?:"", error.waterfall)
    }
}
