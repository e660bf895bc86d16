/*
 * Holds the ad configuration as a process-wide singleton. init loads the JSON cached in SpUtils
 * into userAdConfig and multiLoadConfig. getAdConfig sends device metrics and recent ANR counts to
 * the server, caches the response, refreshes multiLoadConfig and then notifies
 * AdsMultiLoadConfigManager. The per-mediation getters switch on Mediation, read the matching
 * admob, max or ulp section, and fall back to empty or false when the config or section is absent.
 * Multi-load flags come from multiLoadConfig, while channel lists, groups and start-up config come
 * from userAdConfig, so a fetched response changes those only after a later init.
 */
package com.wellevex.ad.platform.protocol

import android.content.Context
import android.os.Build
import com.alibaba.fastjson.JSON
import com.wellevex.ad.bean.AdConfigBean
import com.wellevex.ad.bean.Channel
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.net.ApiRequestManager
import com.wellevex.ad.utils.DeviceInfoUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.SpUtils
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONObject

object UserAdConfigManager {

    /**
     * SpUtils key under which getAdConfig stores the raw server JSON and from which init reads it
     * back.
     */
    private const val KEY_USER_AD_CONFIG = "ads_user_ad_config"

    /**
     * Config read by the channel, group and start-up getters; only init assigns it, so it stays
     * null until init runs or if the cached JSON fails to parse.
     */
    var userAdConfig: AdConfigBean? = null
    /**
     * Config read by isMediationEnableMultiLoad; init points it at the same instance as
     * userAdConfig, and a successful getAdConfig replaces it with the freshly fetched config.
     */
    var multiLoadConfig: AdConfigBean? = null

    @JvmStatic
    fun init(context: Context) {
        // Any parse failure resets the config to null instead of propagating, so every getter
        // falls back to its default.
        try {
            val config = SpUtils.getString(context, KEY_USER_AD_CONFIG)
            userAdConfig = JSON.parseObject(config, AdConfigBean::class.java)
        } catch (e: Exception) {
            userAdConfig = null
        }
        // Assigned after the try so that multiLoadConfig also ends up null when parsing failed.
        multiLoadConfig = userAdConfig
    }

    @JvmStatic
    fun getStartUpConfig(mediation: Mediation): String {
        // Serializes the selected mediation section; when it is missing, the empty-string fallback
        // is serialized instead of an object.
        return when (mediation) {
            Mediation.ADMOB -> {
                JSON.toJSONString(userAdConfig?.mediationConfig?.admob ?: "")
            }
            Mediation.MAX -> {
                JSON.toJSONString(userAdConfig?.mediationConfig?.max ?: "")
            }
            Mediation.LEVEL_PLAY -> {
                JSON.toJSONString(userAdConfig?.mediationConfig?.ulp ?: "")
            }
        }
    }

    @JvmStatic
    fun isEnableOpenMediation(mediation: Mediation): Boolean {
        // Elvis binds tighter than ==, so each branch is (contains ?: false) == false: the
        // mediation counts as enabled unless its own channel value appears in its adsChannels
        // list, and a missing config also yields true.
        return when (mediation) {
            Mediation.ADMOB -> {
                val channels = userAdConfig?.mediationConfig?.admob?.adsChannels
                channels?.contains(Channel.Google.value) ?: false == false
            }
            Mediation.MAX -> {
                val channels = userAdConfig?.mediationConfig?.max?.adsChannels
                channels?.contains(Channel.Applovin.value) ?: false == false
            }
            Mediation.LEVEL_PLAY -> {
                val channels = userAdConfig?.mediationConfig?.ulp?.adsChannels
                channels?.contains(Channel.IronSource.value) ?: false == false
            }
        }
    }

    @JvmStatic
    fun isMediationEnableMultiLoad(mediation: Mediation): Boolean {
        // Reads multiLoadConfig rather than userAdConfig, so a fetched config takes effect here
        // without a new init; a null flag counts as false.
        return when (mediation) {
            Mediation.ADMOB -> {
                multiLoadConfig?.mediationConfig?.admob?.canAdsMultiLoad == true
            }
            Mediation.MAX -> {
                multiLoadConfig?.mediationConfig?.max?.canAdsMultiLoad == true
            }
            Mediation.LEVEL_PLAY -> {
                multiLoadConfig?.mediationConfig?.ulp?.canAdsMultiLoad == true
            }
        }
    }

    @JvmStatic
    fun getDisabledChannelList(mediation: Mediation): String {
        // Returns the selected mediation's adsChannels as a JSON array, or an empty array when the
        // config or section is missing.
        return when (mediation) {
            Mediation.ADMOB -> {
                val list = userAdConfig?.mediationConfig?.admob?.adsChannels ?: emptyList()
                JSON.toJSONString(list)
            }
            Mediation.MAX -> {
                val list = userAdConfig?.mediationConfig?.max?.adsChannels ?: emptyList()
                JSON.toJSONString(list)
            }
            Mediation.LEVEL_PLAY -> {
                val list = userAdConfig?.mediationConfig?.ulp?.adsChannels ?: emptyList()
                JSON.toJSONString(list)
            }
        }
    }

    @JvmStatic
    fun getConditionGroup(mediation: Mediation): String {
        // A missing section or group becomes an empty string through orEmpty.
        return when (mediation) {
            Mediation.ADMOB -> {
                userAdConfig?.mediationConfig?.admob?.conditionGroup
            }
            Mediation.MAX -> {
                userAdConfig?.mediationConfig?.max?.conditionGroup
            }
            Mediation.LEVEL_PLAY -> {
                userAdConfig?.mediationConfig?.ulp?.conditionGroup
            }
        }.orEmpty()
    }

    @JvmStatic
    fun getResultGroup(mediation: Mediation): String {
        // Same lookup as getConditionGroup, for resultGroup.
        return when (mediation) {
            Mediation.ADMOB -> {
                userAdConfig?.mediationConfig?.admob?.resultGroup
            }
            Mediation.MAX -> {
                userAdConfig?.mediationConfig?.max?.resultGroup
            }
            Mediation.LEVEL_PLAY -> {
                userAdConfig?.mediationConfig?.ulp?.resultGroup
            }
        }.orEmpty()
    }

    /**
     * 来自admob三方库的调用
     * 当前来源是否被禁用
     */
    @JvmStatic
    fun isDisableChannelInAdmob(channel: String): Boolean {
        // A channel counts as disabled only when it is listed in the admob adsChannels; with no
        // config or admob section the result is false.
        val disable = userAdConfig?.mediationConfig?.admob?.let { admob ->
            admob.adsChannels.contains(channel)
        } ?: false

        LogUtils.d("来自admob三方库的调用，channel : $channel, disable : $disable")
        return disable
    }

    /**
     * 来自max三方库的调用
     * 当前来源是否被禁用
     */
    @JvmStatic
    fun isDisableChannelInMax(channel: String): Boolean {
        // Same rule as the admob check, applied to the max section.
        val disable = userAdConfig?.mediationConfig?.max?.let { max ->
            max.adsChannels.contains(channel)
        } ?: false

        LogUtils.d("来自max三方库的调用，channel : $channel, disable : $disable")
        return disable
    }

    /**
     * 来自levelplay三方库的调用
     * 当前来源是否被禁用
     */
    @JvmStatic
    fun isDisableChannelInLevelPlay(channel: String): Boolean {
        // Same rule as the admob check, applied to the ulp section.
        val disable = userAdConfig?.mediationConfig?.ulp?.let { ulp ->
            ulp.adsChannels.contains(channel)
        } ?: false

        LogUtils.d("来自levelplay三方库的调用，channel : $channel, disable : $disable")
        return disable
    }

    /**
     * 获取广告配置信息
     * 失败时最多重试3次
     */
    @JvmStatic
    fun getAdConfig(context: Context, times: Int = 0) {
        // Retry counter: the first call passes 0, and failures retry while nextTime is at most 3,
        // giving at most four requests in total.
        val nextTime = times + 1
        val params = hashMapOf<String, Any>().apply {
            this["cpuModel"] = DeviceInfoUtils.getCpuName() ?: Build.HARDWARE
            this["cpuCoreNum"] = Runtime.getRuntime().availableProcessors()
            this["memRemain"] = DeviceInfoUtils.getAvailableMemory(context)
            this["memTotal"] = DeviceInfoUtils.getTotalMemorySize()
            this["dwidth"] = DeviceUtils.getScreenWidth(context)
            this["dheight"] = DeviceUtils.getScreenHeight(context)
            this["dppi"] = calculatePPI(context)
            val anr = getAnrOccurrences(context)
            // Buckets are cumulative, so anr3 also includes the ANRs counted in anr1.
            this["anr1"] = anr[1] ?: 0
            this["anr3"] = anr[3] ?: 0
            this["anr5"] = anr[5] ?: 0
            this["anr7"] = anr[7] ?: 0
            this["anr15"] = anr[15] ?: 0
            this["anr30"] = anr[30] ?: 0
        }

        ApiRequestManager.getAdConfigRequest(context, params, object : OnCallback<JSONObject> {
            override fun onSuccess(data: JSONObject?) {
                data?.let {
                    val strData = it.toString()
                    SpUtils.putString(context, KEY_USER_AD_CONFIG, strData)
                    // Only multiLoadConfig is refreshed here; userAdConfig picks up the cached
                    // response on the next init.
                    multiLoadConfig = JSON.parseObject(strData, AdConfigBean::class.java)
                }
                // Runs even when data is null, so AdsMultiLoadConfigManager is always notified
                // after a successful request.
                AdsMultiLoadConfigManager.updateMediationMultiLoadEnableStatus()
            }

            override fun onFailed(code: Int, msg: String) {
                if (nextTime <= 3) {
                    getAdConfig(context, nextTime)
                } else {
                    // After the last retry fails, the status update still runs against whatever
                    // multiLoadConfig already holds.
                    AdsMultiLoadConfigManager.updateMediationMultiLoadEnableStatus()
                }
            }
        })
    }

    /**
     * 计算屏幕的ppi
     */
    private fun calculatePPI(context: Context): Int {
        // Example: a 1080x2400 screen with xdpi and ydpi of 400 gives 2.7 by 6.0 inches, a
        // diagonal of about 6.58 inches and about 2631.8 pixels, which is roughly 400 ppi,
        // truncated by toInt.
        val metrics = context.resources.displayMetrics
        val widthPixels = metrics.widthPixels
        val heightPixels = metrics.heightPixels
        val xDpi = metrics.xdpi
        val yDpi = metrics.ydpi

        // 计算水平和垂直方向的英寸数
        val widthInches = widthPixels * 1.0 / xDpi.toDouble()
        val heightInches = heightPixels * 1.0 / yDpi.toDouble()

        // 计算对角线英寸数
        val diagonalInches = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0)).toFloat()

        // 计算对角线像素数
        val diagonalPixels = sqrt((widthPixels * widthPixels + heightPixels * heightPixels).toDouble())

        // 计算 PPI
        return (diagonalPixels / diagonalInches).toInt()
    }

    /**
     * 获取N天内的ANR事件数量
     */
    private fun getAnrOccurrences(context: Context): MutableMap<Int, Int> {
        // Each key is a day window, and every window starts at zero so callers can read all six
        // keys.
        val anrStatics = mutableMapOf(1 to 0, 3 to 0, 5 to 0, 7 to 0, 15 to 0, 30 to 0)
        try {
            // The stored list holds epoch-millisecond timestamps and defaults to an empty JSON
            // array.
            val anrTimeStr = SpUtils.getString(context, "anr_record_time_list", "[]")
            val anrTimes: List<Long>? = JSON.parseArray(anrTimeStr, Long::class.java)
            val anrList = mutableListOf<Long>()
            anrTimes?.forEach {
                anrList.add(it)
            }
            val now = Date().time
            anrList.forEach { time ->
                val diff = now - time
                // convert truncates to whole days, so an ANR 1.9 days ago counts as 1 day and
                // still falls inside the 1-day window.
                val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
                // Each ANR increments every window at least as large as its age, so a 4-day-old
                // ANR is counted for 5, 7, 15 and 30. A future timestamp gives a negative age and
                // is counted in all six windows.
                listOf(1, 3, 5, 7, 15, 30).forEach { day ->
                    if (days <= day) {
                        anrStatics[day] = anrStatics[day]!! + 1
                    }
                }
            }
        } catch (e: Exception) {
            // If parsing fails, the counts collected so far are returned, which are all zeros when
            // the stored string is unreadable.
            return anrStatics
        }
        return anrStatics
    }

}
