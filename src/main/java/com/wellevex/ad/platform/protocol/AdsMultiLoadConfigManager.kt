/*
 * Decides which placement IDs to load for a requested placement. init fills a map from placement
 * ID to alternative IDs, first from a local cache keyed by the mediation label, then from a server
 * request that refreshes both the map and the cache. Whether the mediation has multi-load switched
 * on comes from UserAdConfigManager and is cached once updateMediationMultiLoadEnableStatus has
 * run. getAdMultiPlacementIDArray combines the switch and the map, falling back to an array
 * holding only the requested ID.
 */
package com.wellevex.ad.platform.protocol

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.net.ApiRequestManager
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import org.json.JSONObject

object AdsMultiLoadConfigManager {
    private var mediation: Mediation? = null
    private var multiLoadIsOpen: Boolean? = null
    /**
     * Maps a requested placement ID to the IDs to load instead; stays null until a config is
     * parsed.
     */
    private var multiPlacementIDMap: HashMap<String, Array<String>>? = null
    /**
     * Becomes true once updateMediationMultiLoadEnableStatus runs; before that, each lookup asks
     * for the switch again without caching the answer.
     */
    private var canCheckMultiLoadOpenStatus = false
    private const val CacheConfigKey = "_multi_load_placement_ids"

    @JvmStatic
    fun init(context: Context, mediation: Mediation) {
        // With multi-load disabled in the global config, mediation stays null and no map is
        // loaded, so every lookup returns the requested ID alone.
        if (!AdConfig.getInstance().isEnableMultiAdLoad()) {
            LogUtils.d("game disable multi ad load")
            return
        }

        this.mediation = mediation
        SpUtils.getString(context, "${mediation.label}${CacheConfigKey}")?.let {
            if (it.isNotBlank()) {
                LogUtils.d("parse cache multiPlacementID config: $it")
                // An unparsable cached value leaves an empty map rather than null.
                multiPlacementIDMap = try {
                    JSON.parseObject(it, object : TypeReference<HashMap<String, Array<String>>>() {})
                }catch (e: Exception) { HashMap() }
            }
        }

        fetchMultiPlacementIDConfig(context, mediation.label, object : OnCallback<JSONObject> {
            override fun onSuccess(data: JSONObject?) {
                LogUtils.d("fetchMultiPlacementIDConfig success: $data")
                val placementIDsConfig = data?.optString("placementIDs")
                // The cache is overwritten on every success, with an empty string when the
                // response has no placementIDs.
                SpUtils.putString(context, "${mediation.label}${CacheConfigKey}", placementIDsConfig?:"")
                LogUtils.d("placementIDsConfig = $placementIDsConfig")
                if (!placementIDsConfig.isNullOrBlank()) {
                    multiPlacementIDMap = try {
                        JSON.parseObject(placementIDsConfig,
                            object : TypeReference<HashMap<String, Array<String>>>() {})
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    // A blank server config empties any map loaded from the cache, while a parse
                    // failure above sets the map to null instead.
                    multiPlacementIDMap?.clear()
                }
            }

            override fun onFailed(code: Int, msg: String) {
                LogUtils.d("fetchMultiPlacementIDConfig fail: $msg")
            }
        })
    }

    /**
     * Retries after each failure until three attempts have been made: time 0 gives t=1, a failure
     * retries with 1 (t=2), then with 2 (t=3), and t=3 stops. The caller's onFailed runs on every
     * failed attempt.
     */
    fun fetchMultiPlacementIDConfig(context: Context, mediation: String, onCallback: OnCallback<JSONObject>, time: Int = 0) {
        val t = time + 1
        LogUtils.d("fetchMultiPlacementIDConfig, time = $t")
        ApiRequestManager.getMultiPlacementIDConfig(context, mediation, object : OnCallback<JSONObject> {
            override fun onSuccess(data: JSONObject?) {
                onCallback.onSuccess(data)
            }

            override fun onFailed(code: Int, msg: String) {
                onCallback.onFailed(code, msg)
                if (t < 3) {
                    LogUtils.d("StatusRequestManager fetchMultiPlacementIDConfig failed, ${t}，do it again")
                    fetchMultiPlacementIDConfig(context, mediation, onCallback, t)
                }
            }
        })
    }

    @JvmStatic
    fun updateMediationMultiLoadEnableStatus() {
        canCheckMultiLoadOpenStatus = true
        if (mediation != null) {
            multiLoadIsOpen = UserAdConfigManager.isMediationEnableMultiLoad(mediation!!)
            LogUtils.d("updateMediationMultiLoadEnableStatus => $multiLoadIsOpen")
        }
    }

    @JvmStatic
    fun getAdMultiPlacementIDArray(placementID: String): Array<String> {
        if (AdConfig.getInstance().isEnableMultiAdLoad()) {
            var isOpen = multiLoadIsOpen
            if (isOpen == null && mediation != null) {
                if (canCheckMultiLoadOpenStatus) {
                    multiLoadIsOpen = UserAdConfigManager.isMediationEnableMultiLoad(mediation!!)
                    isOpen = multiLoadIsOpen
                    LogUtils.d("check multi load enable, $mediation, multiLoadIsOpen = $multiLoadIsOpen")
                } else {
                    isOpen =UserAdConfigManager.isMediationEnableMultiLoad(mediation!!)
                    LogUtils.d("use last config, $mediation, multiLoadIsOpen = $isOpen")
                }
            }

            // A null switch (no mediation yet) or a false one falls through, as does an ID with no
            // entry or an empty array; for example, an unknown ID returns an array holding just
            // that ID.
            isOpen?.let {
                if (it) {
                    val placementIDArray = multiPlacementIDMap?.get(placementID)
                    if (!placementIDArray.isNullOrEmpty()) {
                        return placementIDArray
                    }
                }
            }
        }

        return arrayOf(placementID)
    }
}
