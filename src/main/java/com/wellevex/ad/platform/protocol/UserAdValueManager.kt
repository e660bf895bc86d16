/*
 * Fetches a per-user list of ad units and values from the server once, then starts loading ads for
 * them. fetchUserAdValue checks a saved flag, then fetchServerAdConfig requests and parses the
 * config with up to three attempts. Its result goes to an inner callback that either saves the
 * flag or starts fetchAd at index 0. fetchAd passes one request at a time to AdsManagerProtocol
 * with a FetchAdCallback that carries the list, the index and an AdValueOnSuccessCallback.
 */
package com.wellevex.ad.platform.protocol

import android.content.Context
import com.wellevex.ad.bean.RemoteAdValueConfig
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.net.ApiRequestManager
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import org.json.JSONArray
import org.json.JSONObject

class UserAdValueManager {

    companion object {
        /**
         * Preference key that is only set to true here, when the server answers with code 220000;
         * once it is true, fetchUserAdValue returns at once on every later call.
         */
        internal const val USER_AD_VALUE_FLAG = "omni_ads_user_advalue_flag"
        @JvmStatic
        fun fetchUserAdValue(
            context: Context,
            adsManagerProtocol: AdsManagerProtocol,
            mediation: String,
            onCallback: OnCallback<Any>?
        ) {
            // When the flag is set the method returns without calling onCallback at all, so the
            // caller gets neither success nor failure.
            if (SpUtils.getBoolean(context, USER_AD_VALUE_FLAG)) {
                LogUtils.d("The user had fetch adValue.")
                return
            }

            val adValueOnFetchCallback = object : OnCallback<List<RemoteAdValueConfig>> {

                override fun onSuccess(data: List<RemoteAdValueConfig>?) {
                    // An empty list also lands here, for example when every array item failed to
                    // parse.
                    if (data.isNullOrEmpty()) {
                        onCallback?.onFailed(-1, "fetchServerAdConfig success but data is null.")
                        return
                    }
                    fetchAd(
                        context,
                        adsManagerProtocol,
                        mediation,
                        data,
                        0,
                        AdValueOnSuccessCallback(context, data, mediation, onCallback)
                    )
                }

                override fun onFailed(code: Int, msg: String) {
                    // Code 220000 is treated as final, so the flag is saved and no later call asks
                    // the server again; any other code leaves the flag unset, so the next call
                    // tries again.
                    if (code == 220000) {
                        LogUtils.d("fetchServerAdConfig success, but record not exist. msg = $msg, save tag [$USER_AD_VALUE_FLAG] = true")
                        SpUtils.putBoolean(context, USER_AD_VALUE_FLAG, true)
                    } else {
                        LogUtils.e("fetchServerAdConfig failed, code = $code, msg = $msg")
                    }
                    onCallback?.onFailed(code, msg)
                }
            }

            fetchServerAdConfig(context, mediation, adValueOnFetchCallback)
        }

        private fun fetchServerAdConfig(
            context: Context,
            mediation: String,
            onCallback: OnCallback<List<RemoteAdValueConfig>>,
            time: Int = 0
        ) {
            // time counts earlier attempts: the first call has time 0, so curTime is 1, and each
            // retry passes curTime on, giving at most three requests.
            val curTime = time + 1
            LogUtils.d("fetchServerAdConfig, time = $curTime")
            ApiRequestManager.initRequest(context, mediation, object : OnCallback<JSONObject> {
                override fun onSuccess(data: JSONObject?) {
                    // A null body, or a missing or empty adValue array, goes straight to the
                    // caller's onFailed and bypasses the retry path in onFailed below.
                    if (data == null) {
                        onCallback.onFailed(-1, "response data is null")
                        return
                    }
                    val adValue: JSONArray? = data.optJSONArray("adValue")
                    if (adValue == null || adValue.length() == 0) {
                        onCallback.onFailed(-1, "response data adValue is null")
                        return
                    }
                    val list = ArrayList<RemoteAdValueConfig>(adValue.length())
                    val length: Int = adValue.length()
                    for (i in 0 until length) {
                        try {
                            val config = RemoteAdValueConfig()
                            // A non-object entry gives null here, and the next line then throws;
                            // the catch swallows that, so the entry is skipped, while missing "k"
                            // or "v" keys fall back to the defaults of optString and optInt.
                            val item = adValue.optJSONObject(i)
                            config.adUnitId = item.optString("k")
                            config.adValue = item.optInt("v")
                            list.add(config)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    onCallback.onSuccess(list)
                }

                override fun onFailed(code: Int, msg: String) {
                    // Trace: attempts 1 and 2 fail with another code and recurse, and attempt 3
                    // reports its failure whatever the code is.
                    if (curTime == 3) {
                        onCallback.onFailed(code, msg)
                        return
                    }
                    // 220000 is not retried, so it reaches the caller after one request.
                    if (code == 220000) {
                        LogUtils.d("fetchServerAdConfig success, but record not exist, don't try.")
                        onCallback.onFailed(code, msg)
                        return
                    }
                    fetchServerAdConfig(context, mediation, onCallback, curTime)
                }
            })
        }

        private fun fetchAd(
            context: Context,
            protocol: AdsManagerProtocol,
            mediation: String,
            list: List<RemoteAdValueConfig>,
            index: Int,
            onCallback: OnCallback<Int>
        ) {
            // Past the end this only logs and returns; onCallback is not called from here.
            if (index >= list.size) {
                LogUtils.d("index = $index >= list.size[${list.size}]")
                return
            }
            val config = list[index]
            LogUtils.d("$mediation, fetchAd $config")
            // Each call issues one request and does not itself advance index; the index and list
            // go to FetchAdCallback along with onCallback.
            protocol.fetchAd(
                context,
                config.adUnitId,
                FetchAdCallback(
                    mediation,
                    config,
                    onCallback,
                    index,
                    list,
                    context,
                    protocol
                )
            )
        }
    }
}
