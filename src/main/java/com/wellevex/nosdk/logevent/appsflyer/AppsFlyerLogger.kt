/*
 * Wraps the AppsFlyer SDK so that events logged before the SDK starts are queued, then replayed
 * once it starts. init either starts the SDK at once or schedules the start 30 seconds later when
 * the privacy law region is unknown or GDPR. updateConsentMode and initAppsFlyerIfNeeded can
 * cancel that pending task and start early. startAppsFlyer and logEvent2 share the pendingEvents
 * lock, so each event is either queued before the flush or logged directly. Events from
 * do-not-sell or opted-out users are dropped, and for them the SDK is stopped from its start
 * callback.
 */
package com.wellevex.nosdk.logevent.appsflyer

import android.content.Context
import com.alibaba.fastjson.JSON
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.AdbDebugTools
import com.wellevex.common.utils.ClassCheckUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.common.utils.TimerManager
import com.wellevex.iabtcf.TCFStringManager
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.constants.LawRegions
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.manager.PrivacyManager
import com.wellevex.nosdk.share.deeplink.DeepLinkManager
import org.json.JSONObject
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object AppsFlyerLogger {
    /**
     * Holds one event logged before startAppsFlyer ran; queued events are replayed in arrival
     * order.
     */
    private class PendingEvent(
        val eventType: String,
        val eventValues: Map<String, Any?>?
    )

    /**
     * Passed to start only when optedOut is true: on success it stops the SDK with stop(true,
     * context), and on error it takes no action.
     */
    private class RequestListener(private val context: Context) : AppsFlyerRequestListener {
        override fun onSuccess() {
            LogUtils.d("af start success, user doNotSell or optOut, call AppsFlyerLib.getInstance().stop(true, context)")
            AppsFlyerLib.getInstance().stop(true, context)
        }

        override fun onError(errorCode: Int, errorDesc: String) {
            // not to do
        }
    }

    private class ConversionListener : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(afAttributionData: Map<String, Any?>?) {
            LogUtils.d("AppsFlyer, onConversionDataSuccess = $afAttributionData")
        }

        override fun onConversionDataFail(errorMessage: String?) {
            LogUtils.d("AppsFlyer, onConversionDataFail = $errorMessage")
        }

        override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
            LogUtils.d("AppsFlyer, onAppOpenAttribution = $attributionData")
            // Only app-open attributions carrying a non-blank omniLinkId are acted on; the id is
            // stored in UserDataStore and its link data fetched with source "onelink". Other
            // attributions are only logged.
            val linkId = attributionData?.get("omniLinkId")
            if (linkId.isNullOrBlank()) {
                // not handle
            } else {
                LogUtils.d("AppsFlyer oneLink contains omniLinkId, handle deeplink data. linkId = $linkId")
                UserDataStore.getInstance().setOmniLinkId(linkId)
                DeepLinkManager.fetchLinkData(linkId, "onelink", "")
            }
        }

        override fun onAttributionFailure(errorMessage: String?) {
            LogUtils.d("AppsFlyer, onAttributionFailure = $errorMessage")
        }
    }

    /**
     * Written only inside synchronized(pendingEvents); logEvent2 reads it under the same lock,
     * while init reads it without the lock.
     */
    private var initialized = false
    /**
     * Keeps the key accepted by init so that updateConsentMode and initAppsFlyerIfNeeded can start
     * the SDK later without being passed it.
     */
    private var devKey: String = ""
    /**
     * Starts from AdbDebugTools and is overwritten by setDebugLog2; applyDebugLog reads it to
     * decide whether debug logging may be switched off.
     */
    private var adbDebug = AdbDebugTools.isAdbDebug()

    /**
     * Only getAppsFlyerUid and applyDebugLog check this and return early when the class is absent.
     */
    private val sdkPresent = ClassCheckUtils.classIsExist("com.appsflyer.AppsFlyerLib")
    /**
     * Computed once when the object is first used, so later changes to do-not-sell or opt-out are
     * not seen in this process.
     */
    private val optedOut: Boolean =
        PrivacyManager.isDoNotSell(OmniCommonToolInitProvider.appContext) || PrivacyManager.isOptOut(OmniCommonToolInitProvider.appContext)

    private val pendingEvents = mutableListOf<PendingEvent>()
    private var conversionListener: AppsFlyerConversionListener? = null

    /**
     * Null until first filled; once set, even to an empty string, getAppsFlyerUid returns it
     * without further lookups.
     */
    private var appsFlyerUid: String? = null

    // 同意模式更新后，可以直接初始化
    private var canInitImmediately = false
    /**
     * Set only when init schedules the delayed start, and never cleared, so later init calls
     * return early even after the task ran or was cancelled.
     */
    private var initScheduleFuture: ScheduledFuture<*>? = null
    private fun ensureConversionListener() {
        if (conversionListener == null) {
            conversionListener = ConversionListener()
        }
    }

    private fun scheduledInit(context: Context, devKey: String) {
        LogUtils.d("AppsFlyer, init appsFlyer with schedule.")
        startAppsFlyer(context, devKey)
    }

    fun initFromManifest(context: Context) {
        init(context, GameConfig.manifestConfig.appsFlyerDevKey)
    }

    // 延迟初始化接口
    fun init(context: Context, devKey: String?) {
        // Checks run in this order: already started, already scheduled, blank key; devKey is
        // stored only after all three pass.
        if (initialized) {
            LogUtils.d("AppsFlyer, had init.pass.")
            return
        }

        if (initScheduleFuture != null) {
            LogUtils.d("AppsFlyer, had schedule init task.pass.")
            return
        }

        if (devKey.isNullOrBlank()) {
            LogUtils.e("AppsFlyerDevKey is blank.Init failed.")
            return
        }

        this.devKey = devKey

        if (canInitImmediately) {
            LogUtils.d("AppsFlyer, had canInitImmediately, init appsFlyer.")
            startAppsFlyer(context, devKey)
            return
        }

        // 如果本地已缓存过tcfString，直接进行appsflyer的初始化
        if (!TCFStringManager.getLocalTcfString(context).isNullOrBlank()) {
            LogUtils.d("AppsFlyer, had tcfString data, init appsFlyer.")
            startAppsFlyer(context, devKey)
            return
        }

        // 获取GDPR数据结果
        // 手动获取本地缓存的数据.
        var lawRegion = SdkConfigStore.lawRegion
        // When the live region is unknown, reads lawRegion from the cached init result JSON; if
        // parsing throws, the stack trace is printed and lawRegion keeps its earlier value.
        if (lawRegion == LawRegions.LAW_REGION_UNKNOWN) {
            try {
                if (!UserDataStore.getInstance().getInitResult().isNullOrBlank()) {
                    lawRegion = JSON.parseObject(UserDataStore.getInstance().getInitResult())
                        .getInteger("lawRegion")
                    LogUtils.d("AppsFlyer, read cache omnisdk init result.lawRegion = ${LawRegions.getRegionName(lawRegion)}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Example: region still unknown and no cached result, so startAppsFlyer runs 30 seconds
        // later on TimerManager unless a consent or region update cancels the task first; any
        // known non-GDPR region starts now.
        if (lawRegion == LawRegions.LAW_REGION_UNKNOWN || lawRegion == LawRegions.LAW_REGION_GDPR) {
            LogUtils.d("AppsFlyer, schedule to run init appsFlyer.")
            initScheduleFuture = TimerManager.schedule({
                scheduledInit(context, devKey)
            }, 30, TimeUnit.SECONDS)
        } else {
            // 如果不是gdpr，立即进行appsflyer的初始化
            LogUtils.d("AppsFlyer, lawRegion is ${LawRegions.getRegionName(lawRegion)}, isn't GDPR, init appsFlyer.")
            startAppsFlyer(context, devKey)
        }
    }

    /**
     * Runs on a worker thread from getAppsFlyerUid; refreshes the in-memory UID and persists it
     * only when it is non-empty and differs from the stored localAF.
     */
    private fun cacheAppsFlyerUid(context: Context, localAF: String?) {
        val appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
        appsFlyerUid = appsFlyerUID ?: ""
        if (appsFlyerUID != null &&
            appsFlyerUID != "" &&
            appsFlyerUID != localAF
        ) {
            LogUtils.d("update cache AF UID")
            UserDataStore.getInstance().setAppsFlyerUid(appsFlyerUID)
        }
    }

    /**
     * Does not check initialized itself; init and the two early-start paths decide when it may
     * run.
     */
    private fun startAppsFlyer(context: Context, devKey: String) {
        ensureConversionListener()
        AppsFlyerLib.getInstance().init(
            devKey,
            conversionListener,
            context
        )
        AppsFlyerLib.getInstance().enableTCFDataCollection(true)

        if (optedOut) {
            // 启动成功后在回调中停止appsflyer
            AppsFlyerLib.getInstance().start(context, devKey, RequestListener(context))
        } else {
            AppsFlyerLib.getInstance().start(context)
        }

        // Setting initialized and draining the queue under the lock logEvent2 uses means no event
        // can be added after the drain and then left unsent.
        synchronized(pendingEvents) {
            // 标记已经初始化
            initialized = true

            if (pendingEvents.isNotEmpty()) {
                LogUtils.d("Delay log af event.")
                for (event in pendingEvents) {
                    AppsFlyerLib.getInstance()
                        .logEvent(context.applicationContext, event.eventType, event.eventValues)
                    LogUtils.d("AfLogEvent => eventType = ${event.eventType}, eventValue = ${event.eventValues}")
                }
                pendingEvents.clear()
            }
        }
    }

    @JvmStatic
    fun updateConsentMode(context: Context) {
        LogUtils.d("AppsFlyer, updateConsentModeStatus")
        // With no delayed task yet, only records canInitImmediately so a later init starts at
        // once; with a pending task, cancels it and starts now; once the task is done, does
        // nothing.
        if (initScheduleFuture == null) {
            // 还没有延迟初始化任务时，先标记可以直接初始化
            canInitImmediately = true
            return
        }

        if (!initScheduleFuture!!.isDone) {
            // 如果延迟初始化任务还没有完成，取消任务，立即进行初始化
            LogUtils.d("AppsFlyer initScheduleFuture is not done,cancel the schedule and run init appsFlyer.")
            initScheduleFuture!!.cancel(true)
            startAppsFlyer(context, devKey)
        }
    }

    /**
     * Stores the flag in adbDebug before applying it, so passing false also clears adbDebug and
     * applyDebugLog then turns SDK debug logging off.
     */
    fun setDebugLog2(isDebug: Boolean) {
        adbDebug = isDebug
        applyDebugLog(isDebug)
    }

    @JvmStatic
    fun initAppsFlyerIfNeeded(context: Context) {
        LogUtils.d("AppsFlyer, initAppsFlyerIfNeeded")
        // Acts only while a delayed task is pending and SdkConfigStore now reports a known
        // non-GDPR region; otherwise the task runs on its timer.
        if (initScheduleFuture == null) {
            return
        }
        if (!initScheduleFuture!!.isDone) {
            LogUtils.d("AppsFlyer initScheduleFuture is not done.")
            // 判断是否是gdpr，如果不是gdpr，直接初始化
            if (SdkConfigStore.lawRegion != LawRegions.LAW_REGION_UNKNOWN && SdkConfigStore.lawRegion != LawRegions.LAW_REGION_GDPR) {
                LogUtils.d("AppsFlyer, is not gdpr, run init appsFlyer.")
                initScheduleFuture!!.cancel(true)
                startAppsFlyer(context, devKey)
            }
        }
    }

    fun logEvent2(context: Context, eventType: String?, eventValues: Map<String, Any?>?) {
        // Opted-out users' events are dropped before any other check; blank event types are
        // rejected next.
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, ignore af logEvent")
            return
        }

        if (eventType.isNullOrBlank()) {
            LogUtils.d("AfLogEvent the eventType is null.")
            return
        }

        synchronized(pendingEvents) {
            // 判断是否已经初始化
            if (!initialized) {
                pendingEvents.add(PendingEvent(eventType, eventValues))
            } else {
                AppsFlyerLib.getInstance()
                    .logEvent(context.applicationContext, eventType, eventValues)
            }
        }
    }

    fun logEventFromJson(context: Context, eventType: String?, eventValuesJson: String?) {
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, ignore af logEvent")
            return
        }
        // Copies only the top-level keys into a map, so nested values stay org.json objects; blank
        // or malformed JSON leaves eventValues null, and the event is still logged.
        var eventValues: Map<String, Any?>? = null
        try {
            if (!eventValuesJson.isNullOrBlank()) {
                val json = JSONObject(eventValuesJson)
                val map = HashMap<String, Any?>()
                val keys = json.keys()

                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = json[key]
                    map[key] = value
                }
                eventValues = map
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        logEvent2(context, eventType, eventValues)
    }

    /**
     * Lookup order is memory, then UserDataStore, then the SDK. Example: with "X" stored, the
     * first call returns "X" and refreshes in the background, and that refresh fills the in-memory
     * value for later calls. With nothing stored, the SDK is queried on the caller's thread and
     * its result is stored, even when empty.
     */
    fun getAppsFlyerUid(context: Context): String {
        if (!sdkPresent) return ""

        // 尝试从缓存中获取，如果上面没有，则走getInstance().getAppsFlyerUID(context)
        appsFlyerUid?.let { return it }

        val localAF = UserDataStore.getInstance().getAppsFlyerUid()
        if (localAF.isNullOrBlank()) {
            LogUtils.d("cache not AF UID, call AppsFlyerLib.getInstance().getAppsFlyerUID")
            val appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
            appsFlyerUid = appsFlyerUID ?: ""
            UserDataStore.getInstance().setAppsFlyerUid(appsFlyerUid)
            return appsFlyerUid ?: ""
        } else {
            ThreadHelper.postWorkThread {
                cacheAppsFlyerUid(context, localAF)
            }

            LogUtils.d("use cache AF UID")
            return localAF
        }
    }

    fun setCustomerUserId2(uid: String?) {
        AppsFlyerLib.getInstance().setCustomerUserId(uid)
    }

    /**
     * True always enables SDK debug logging; false disables it only when adbDebug is false, so an
     * ADB debug session keeps the logs on.
     */
    fun applyDebugLog(isDebug: Boolean) {
        if (!sdkPresent) return

        if (isDebug) {
            LogUtils.d("AppsFlyerLib.getInstance().setDebugLog(true)")
            AppsFlyerLib.getInstance().setDebugLog(true)
        } else if (!adbDebug) {
            LogUtils.d("AppsFlyerLib.getInstance().setDebugLog(false)")
            AppsFlyerLib.getInstance().setDebugLog(false)
        }
    }
}
