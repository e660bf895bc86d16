/*
 * Collects ad items from three sources into one shared list and shows them in turn as image ads.
 * The sources are the remote config fetched by init, the JSON cached after the last remote update,
 * and a bundled string resource. init checks the switch and the version, loads the cached items,
 * then downloads each remote item's images through Glide on a worker thread, adding and caching
 * the items that got images. showDefaultAd loads the cached and resource items once, sorts by
 * level, picks one with a persisted round-robin counter, and shows a DefaultImageAd on the UI
 * thread. isShowing blocks any further show until that ad is dismissed.
 */
package com.wellevex.ad.custom

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import com.bumptech.glide.Glide
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnFullScreenContentCallback
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.net.ApiRequestManager
import com.wellevex.ad.net.RequestCallback
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.ThreadHelper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * 联运管理类。
 */
object DefaultAdManager {

    private const val TAG = "DefaultAd"

    /**
     * Holds toJson output for the items of the latest remote update; loadLastUpdateAdsConfig reads
     * it back on a later run.
     */
    private const val OMNI_DEFAULT_ADS_REMOTE_CONFIG_DATA_CACHE_KEY = "omni_default_ads_remote_config_data"

    /**
     * Written only when every image of an update downloaded, so a partial update is retried on the
     * next init.
     */
    private const val OMNI_DEFAULT_ADS_REMOTE_CONFIG_LAST_VERSION_CACHE_KEY = "omni_default_ads_remote_config_last_version"

    /**
     * Persists the round-robin position across launches.
     */
    private const val OMNI_DEFAULT_ADS_SHOW_TIMES_CACHE_KEY = "omni_default_ads_show_times"

    /**
     * The three listeners are read when an ad is built in showDefaultAd, so changing them later
     * does not affect an ad already shown.
     */
    private var interstitialAdListener: OnFullScreenContentCallback? = null

    private var rewardedAdShowListener: OnRewardedAdShowListener? = null

    private var onAdPaidEventListener: OnAdPaidEventListener? = null

    /**
     * Written from the worker-thread task in handleDefaultAdRemoteConfig and read in
     * showDefaultAd; copy-on-write lets sorting iterate a stable snapshot while adds happen.
     */
    private val adList = CopyOnWriteArrayList<DefaultAdItem>()

    private var isShowing = false

    /**
     * -1 means the stored count has not been read yet; the first show replaces it with the saved
     * value.
     */
    private var showTimes = -1

    /**
     * Stays null until initLocalDefaultAds finishes, which makes that method run its body once.
     * Maps unitId to the bundled resource item used as the fallback source.
     */
    private var localDefaultAdMap : HashMap<String, DefaultAdItem>? = null

    @JvmStatic
    fun setInterstitialAdShowListener(interstitialAdListener: OnFullScreenContentCallback?) {
        DefaultAdManager.interstitialAdListener = interstitialAdListener
    }

    @JvmStatic
    fun setRewardAdShowListener(rewardedAdShowListener: OnRewardedAdShowListener?) {
        DefaultAdManager.rewardedAdShowListener = rewardedAdShowListener
    }

    @JvmStatic
    fun setOnAdPaidEventListener(onAdPaidEventListener: OnAdPaidEventListener?) {
        DefaultAdManager.onAdPaidEventListener = onAdPaidEventListener
    }

    @JvmStatic
    fun init(context: Context) {
        LogUtils.d("$TAG call DefaultAdManager init")

        ApiRequestManager.getDefaultAdConfig(context, object : RequestCallback {

            override fun onSuccess(data: JSONObject?) {
                LogUtils.d("$TAG getDefaultAdConfig success: $data")
                if (data == null) return

                // check switch
                val defaultAdsSwitch = data.optInt("defaultAdsSwitch", 0)
                if (defaultAdsSwitch == 0) {
                    LogUtils.d("$TAG defaultAdsSwitch is close")
                    return
                }

                val version = SpUtils.getString(context, OMNI_DEFAULT_ADS_REMOTE_CONFIG_LAST_VERSION_CACHE_KEY)
                val remoteVersion = data.optString("version")
                val needDownload = version.isBlank() || remoteVersion != version
                if (!needDownload) {
                    LogUtils.d("$TAG last full update version is = $version, ignore.")
                    return
                }
                loadLastUpdateAdsConfig(context)
                handleDefaultAdRemoteConfig(context, data.optJSONObject("data"), data.getString("version"))
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                LogUtils.d("$TAG getDefaultAdConfig failed: $errorMessage")
            }

        })
    }

    /**
     * Items whose jumpUrl equals this app's package name are skipped. Any failed image download
     * clears fullUpdateSuccess, so the version is not saved, but the cache is still overwritten
     * with only this run's successful items. If the parsed list is null or empty, nothing is
     * written at all.
     */
    private fun handleDefaultAdRemoteConfig(context: Context, data: JSONObject?, version : String) {
        if (data == null) return
        ThreadHelper.postWorkThread {
            val defaultAdItems = DefaultAdItem.parseObjects(data, false)
            if (defaultAdItems.isNullOrEmpty()) {
                LogUtils.d("$TAG handleDefaultAdRemoteConfig list is null")
                return@postWorkThread
            }
            LogUtils.d("$TAG handleDefaultAdRemoteConfig")
            val startTime = System.currentTimeMillis()
            var fullUpdateSuccess = true

            val successConfig = ArrayList<DefaultAdItem>()
            val packageName = context.packageName
            for (defaultAdItem in defaultAdItems) {
                if (defaultAdItem.jumpUrl == packageName) {
                    LogUtils.d("$TAG the item is current game, ignore $defaultAdItem")
                    continue
                }

                if (defaultAdItem.materials.isEmpty()) {
                    continue
                }

                // 只有一张图，直接下载
                if (defaultAdItem.materials.size == 1) {
                    if (downloadImage(context, defaultAdItem.materials[0].materialPath)) {
                        addDefaultAdItem2AdDeque(defaultAdItem)
                        successConfig.add(defaultAdItem)
                    } else {
                        fullUpdateSuccess = false
                    }
                    continue
                }

                // 多张图，先下载图，下载成功了，再加入到广告队列
                val downloadItems = ArrayList<MaterialItem>(defaultAdItem.materials.size)
                for (materialItem in defaultAdItem.materials) {
                    if (downloadImage(context, materialItem.materialPath)) {
                        downloadItems.add(materialItem)
                    } else {
                        fullUpdateSuccess = false
                    }
                }

                // 下载到的图 为空，忽略
                if (downloadItems.isEmpty()) continue

                // 如果长度和 配置中的一样，直接使用配置中的item
                if (downloadItems.size == defaultAdItem.materials.size) {
                    addDefaultAdItem2AdDeque(defaultAdItem)
                    successConfig.add(defaultAdItem)
                    continue
                }

                // Partial success, for example 2 of 3 images downloaded, yields a copy that holds
                // only the downloaded materials.
                val newItem = DefaultAdItem(downloadItems)
                newItem.apply {
                    level = defaultAdItem.level
                    unitId = defaultAdItem.unitId
                    jumpUrl = defaultAdItem.jumpUrl
                }
                addDefaultAdItem2AdDeque(newItem)
                successConfig.add(newItem)
            }

            if (fullUpdateSuccess) {
                LogUtils.d("$TAG is fullUpdateSuccess, save the last version: $version")
                SpUtils.putString(context, OMNI_DEFAULT_ADS_REMOTE_CONFIG_LAST_VERSION_CACHE_KEY, version)
            }

            val configJson = DefaultAdItem.toJson(successConfig)
            LogUtils.d("$TAG downloadSuccessConfig: $configJson")
            SpUtils.putString(context, OMNI_DEFAULT_ADS_REMOTE_CONFIG_DATA_CACHE_KEY, configJson)

            LogUtils.d("$TAG Download image use ${System.currentTimeMillis() - startTime}, fullUpdateSuccess = $fullUpdateSuccess")
        }
    }

    /**
     * submit().get() blocks until Glide finishes, so this runs only inside the worker-thread task.
     * Any exception, including a bad URL, counts as failure.
     */
    private fun downloadImage(context: Context, url: String): Boolean {
        return try {
            Glide.with(context).downloadOnly().load(url).submit().get()
            LogUtils.d("$TAG download success： $url")
            true
        } catch (e: Exception) {
            LogUtils.d("$TAG download fail: $url")
            false
        }
    }

    /**
     * Because equality is by unitId, contains and remove find an older item for the same unit, so
     * the new item replaces it and goes to the end of the list.
     */
    private fun addDefaultAdItem2AdDeque(defaultAdItem: DefaultAdItem) {
        if (!defaultAdItem.isValid()) {
            LogUtils.d("$TAG addDefaultAdItem2AdDeque fail, the defaultAd is not valid: $defaultAdItem")
            return
        }

        if (adList.contains(defaultAdItem)) {
            LogUtils.d("${TAG} adsQueue remove local ads => ${adList.remove(defaultAdItem)}")
        }

        LogUtils.d("${TAG} adsQueue add ads => $defaultAdItem")
        adList.add(defaultAdItem)
    }

    /**
     * Ensures the cache is read at most once per process, whether init or initLocalDefaultAds
     * reaches it first.
     */
    private var needLoadLastUpdateAdConfig = true
    /**
     * Unlike addDefaultAdItem2AdDeque, an item already present for the same unit is kept, and the
     * cached one is skipped.
     */
    private fun loadLastUpdateAdsConfig(context: Context) {
        LogUtils.d("$TAG loadLastUpdateAdsConfig, needLoadLastUpdateAdConfig: $needLoadLastUpdateAdConfig")
        if (!needLoadLastUpdateAdConfig) {
            return
        }
        needLoadLastUpdateAdConfig = false
        LogUtils.d("$TAG check last update ads config")
        val remoteConfig =  SpUtils.getString(context, OMNI_DEFAULT_ADS_REMOTE_CONFIG_DATA_CACHE_KEY)
        if (remoteConfig.isNotBlank()) {
            LogUtils.d("$TAG load last update ads config: $remoteConfig")
            val packageName = context.packageName
            DefaultAdItem.parseObjects(remoteConfig, false)?.apply {
                for (defaultAdItem in this) {
                    LogUtils.d("$TAG handle last update ads item => $defaultAdItem")
                    if (!defaultAdItem.isValid()) {
                        LogUtils.d("$TAG the item is not valid: $defaultAdItem")
                        continue
                    }
                    if (defaultAdItem.jumpUrl == packageName) {
                        LogUtils.d("$TAG the item is current game, ignore $defaultAdItem")
                        continue
                    }
                    if (adList.contains(defaultAdItem)) {
                        LogUtils.d("$TAG add last ads fail with had contain, item: $defaultAdItem")
                    } else {
                        LogUtils.d("$TAG add ads item: $defaultAdItem")
                        adList.add(defaultAdItem)
                    }
                }
            }
        }
    }

    /**
     * Cached items load first, so where a resource item shares a unitId the cached one stays in
     * adList. The resource item still enters the map, where it serves as the fallback source.
     */
    private fun initLocalDefaultAds(context: Context) {
        if (localDefaultAdMap != null) return
        val packageName = context.packageName
        val tempMap = HashMap<String, DefaultAdItem>()
        LogUtils.d("$TAG initLocalDefaultAds")

        // 1. 先加载最后更新的广告配置
        loadLastUpdateAdsConfig(context)

        // 2. 加载本地资源文件配置
        LogUtils.d("$TAG loadLocalDefaultAds")
        val resConfig = readResConfig(context)
        LogUtils.d("$TAG local res config => \n $resConfig")
        DefaultAdItem.parseObjects(resConfig, true)?.apply {
            for (defaultAdItem in this) {
                LogUtils.d("$TAG handle res item => $defaultAdItem")
                if (!defaultAdItem.isValid()) {
                    LogUtils.d("$TAG the item is not valid: $defaultAdItem")
                    continue
                }
                if (defaultAdItem.jumpUrl == packageName) {
                    LogUtils.d("$TAG the item is current game, ignore $defaultAdItem")
                    continue
                }
                tempMap[defaultAdItem.unitId] = defaultAdItem
                if (adList.contains(defaultAdItem)) {
                    LogUtils.d("$TAG add local default ads fail with had contain, item: $defaultAdItem")
                } else {
                    LogUtils.d("$TAG add ads item: $defaultAdItem")
                    adList.add(defaultAdItem)
                }
            }
        }
        LogUtils.d("$TAG initLocalDefaultAds finish")

        localDefaultAdMap = tempMap
    }

    /**
     * Looks the string resource up by name at runtime. A missing resource gives an empty string,
     * which parseObjects turns into null, so no resource items are added.
     */
    private fun readResConfig(context: Context): String {
        return try {
            val configId = context.resources.getIdentifier("omni_default_ads_config", "string", context.packageName)
            if (configId != 0) {
                context.getString(configId)
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    @JvmStatic
    fun showDefaultAd(activity: Activity, adType: Int) {

        if (isShowing) {
            LogUtils.d("$TAG showDefaultAd fail when defaultAd is showing.")
            return
        }

        showTimes = if (showTimes != -1) {
            showTimes
        } else {
            SpUtils.getInt(activity, OMNI_DEFAULT_ADS_SHOW_TIMES_CACHE_KEY)
        }

        LogUtils.d("$TAG showDefaultAd show time = $showTimes")

        initLocalDefaultAds(activity)

        val ads = adList.sortedWith { o1: DefaultAdItem, o2: DefaultAdItem ->
            o1.level.compareTo(o2.level)
        }

        if (ads.isEmpty()) {
            LogUtils.e("$TAG showDefaultAd error with no ads.")
            return
        }

        // Example: showTimes 5 with 3 sorted ads picks index 2 and stores 6.
        val adIndex = showTimes % ads.size
        // The counter is saved before the ad is built, so the next show moves on even if this one
        // fails to display.
        SpUtils.putInt(activity, OMNI_DEFAULT_ADS_SHOW_TIMES_CACHE_KEY, ++showTimes)

        val targetAd = ads[adIndex]
        val materialItem = targetAd.getRandomMaterialItem()
        val localItem = localDefaultAdMap?.get(targetAd.unitId)
        val adParam = DefaultAdParam()
        adParam.apply {
            adUnitId = targetAd.unitId
            this.adType = adType
            // 0: local resource, 1: remote url
            adSourceType = if (materialItem.isLocalRes) 0 else 1
            // Falls back to an empty string when no bundled item exists for this unit.
            adDefaultSource = localItem?.getRandomMaterialItem()?.materialPath ?: ""
            adSource = materialItem.materialPath
            closeDelay = materialItem.closeDelay
            materialId = materialItem.materialId
            jumpUrl = targetAd.jumpUrl
        }

        LogUtils.d("$TAG showDefaultAd: $targetAd, \ndefaultItem => $localItem, \nmaterialItem => $materialItem")

        isShowing = true

        ThreadHelper.postUIThread {
            val ad = DefaultImageAd(activity, adParam)

            // 1: interstitial, 2: rewarded
            ad.setAdShowListener(if (adType == 1) {
                interstitialAdListener
            } else {
                rewardedAdShowListener
            })

            ad.setOnAdPaidEventListener(onAdPaidEventListener)

            if (adType == 2) {
                ad.setOnUserEarnedRewardListener(rewardedAdShowListener)
            }

            // The only place isShowing is reset, so an ad that is never dismissed blocks every
            // later show.
            ad.setOnDismissListener {
                LogUtils.d("$TAG DefaultAd is close")
                isShowing = false
            }
            ad.show()
        }
    }


    const val AD_CHANNEL = "wellevex163"
    /**
     * MEDIATION and REWARD_TYPE hold the same value as AD_CHANNEL.
     */
    const val MEDIATION = AD_CHANNEL
    const val REWARD_TYPE = AD_CHANNEL

}
