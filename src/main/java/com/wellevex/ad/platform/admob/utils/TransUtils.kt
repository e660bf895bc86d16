/*
 * Converts between the wrapper's ad types and the Google Mobile Ads types. A size descriptor
 * becomes an AdSize, response info becomes a JSON string, and a LoadAdError becomes a
 * WellevexAdError carrying per-adapter failure details. The listeners call the last two on each
 * load result and on each data update, and no state is kept.
 */
package com.wellevex.ad.platform.admob.utils

import android.content.Context
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.WellevexAdSize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class TransUtils {
    companion object {
        @JvmStatic
        fun transAdSize(context: Context, size: WellevexAdSize): AdSize {
            // Type 0 gives a fixed size and type 1 an anchored adaptive banner, and any other type
            // or orientation falls back to BANNER. For example, type 1 with orientation 2 and
            // width 320 asks for a portrait adaptive banner 320 wide.
            return when (size.type) {
                0 -> AdSize(size.width, size.height)
                1 -> {
                    when (size.orientation) {
                        0 -> {
                            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                                context,
                                size.width
                            )
                        }
                        1 -> {
                            AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(
                                context,
                                size.width
                            )
                        }
                        2 -> {
                            AdSize.getPortraitAnchoredAdaptiveBannerAdSize(
                                context,
                                size.width
                            )
                        }
                        else -> AdSize.BANNER
                    }
                }
                else -> AdSize.BANNER
            }
        }

        @JvmStatic
        fun transResponseInfo(responseInfo: ResponseInfo?): String {
            // A null response yields an empty string, not an empty JSON object.
            if (responseInfo == null) {
                return ""
            }
            val jsonObject = JSONObject()
            try {
                jsonObject.put("ResponseID", responseInfo.responseId)
                jsonObject.put("Adapter", responseInfo.mediationAdapterClassName)

                val responsesList = responseInfo.adapterResponses
                // Latency and credentials come from the adapter response whose class matches the
                // adapter that served the ad.
                var info = responsesList.firstOrNull { it.adapterClassName == responseInfo.mediationAdapterClassName }
                // Custom-event adapters are reported under the generic CustomEventAdapter entry
                if (info == null && (responseInfo.mediationAdapterClassName == "com.mbrg.adapter.custom.interstitialvideoanativedapter.MBridgeCustomEventInterstitialVideoNative"
                            || responseInfo.mediationAdapterClassName == "com.mbrg.adapter.custom.banneradapter.MBridgeCustomEventBanner"
                            || responseInfo.mediationAdapterClassName == "com.wellevex.ad.custom.AdmobAdCustomEvent")
                ) {
                    // Only the three listed class names get this fallback; any other unmatched
                    // adapter reports latency 0 and empty credentials.
                    info = responsesList.firstOrNull { it.adapterClassName == "com.google.ads.mediation.customevent.CustomEventAdapter" }
                }

                if (info != null) {
                    jsonObject.put("Latency", info.latencyMillis)
                    val bObject = JSONObject()
                    val key: Set<String> = info.credentials.keySet()
                    for (s in key) {
                        // Credentials are flattened into a JSON object of string values, then
                        // stored as a string inside the outer object, so readers must parse twice.
                        bObject.put(s, info.credentials.getString(s))
                    }
                    jsonObject.put("Credentials", bObject.toString())
                } else {
                    jsonObject.put("Latency", 0)
                    jsonObject.put("Credentials", "")
                }
            } catch (e: JSONException) {
                // A JSON failure is only printed; the fields written so far are still returned.
                e.printStackTrace()
            }

            return jsonObject.toString()
        }

        @JvmStatic
        fun transLoadAdError(loadError: LoadAdError?): WellevexAdError? {
            if (loadError == null) {
                return null
            }
            val adError = WellevexAdError(loadError.code, loadError.message)
            loadError.responseInfo?.let { responseInfo ->
                if (responseInfo.adapterResponses.isNotEmpty()) {
                    val responseInfoArray = JSONArray()
                    for (adapterResponse in responseInfo.adapterResponses) {
                        try {
                            val errorInfo = JSONObject()
                            errorInfo.put("errorCode", adapterResponse.adError?.cause?.code ?: -1)
                            errorInfo.put("desc", adapterResponse.adError?.cause?.message ?: "")
                            errorInfo.put("adSource", adapterResponse.adapterClassName)
                            responseInfoArray.put(errorInfo)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    adError.currentResponseInfo = responseInfoArray.toString()
                    return adError
                }
            }
            // Without response info or adapter responses, the top-level error message is stored
            // instead.
            adError.currentResponseInfo = loadError.message
            return adError
        }
    }
}
