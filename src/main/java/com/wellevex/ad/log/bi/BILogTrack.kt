/*
 * Sends SDK analytics events through OmniCommonBIManager under one tag, after init has registered
 * that tag's upload target.
 */
package com.wellevex.ad.log.bi

import com.wellevex.common.bi.OmniCommonBIManager
import java.util.HashMap

/**
 * BI统计
 */
object BILogTrack {
    private const val TAG_ADS = "wellevex_ads_sdk"

    /**
     * 初始化 标签 和 统计服务 ID 的对应关系
     */
    @JvmStatic
    fun init() {
        OmniCommonBIManager.addTagUploadAction(TAG_ADS, "sdk.adsdk")
    }

    @JvmStatic
    fun log(logType: String, data: Map<String, Any>?) {
        val logMap = HashMap<String, Any>()
        logMap["sdk_version"] = "2.4.3"
        // Caller data is merged after sdk_version, so a caller key of the same name replaces it.
        if (data != null) {
            logMap.putAll(data)
        }
        //Send a custom event.
        OmniCommonBIManager.logEvent(TAG_ADS, logType, logMap)
    }
}
