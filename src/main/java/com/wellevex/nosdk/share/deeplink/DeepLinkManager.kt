/*
 * Collects deep-link data from launch intents, the Play install referrer and server-side
 * user-agent matching, hands it to one registered listener, and asks the server to create new
 * share links. handleIntent pulls a linkID out of the intent and either calls fetchLinkData at
 * once or parks the values in UserDataStore until handlePendingDeepLink runs after the game key is
 * ready. getFirstInstallDeepLinkData resolves install-time data once on an IO coroutine and
 * persists the result, or a "no-deep-link-data" marker, so later calls read the stored value. Data
 * fetched while no listener is set is cached and replayed by setListener.
 */
package com.wellevex.nosdk.share.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import android.webkit.WebSettings
import android.webkit.WebView
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.bean.CreateDeeplinkData
import com.wellevex.nosdk.bean.DeepLinkData
import com.wellevex.nosdk.bean.DeepLinkPageParam
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.callback.OnDeepLinkListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import com.wellevex.nosdk.net.SuspendNetApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object DeepLinkManager {
    /** 深链的scheme，取自AndroidManifest的占位符 */
    private var scheme = "omnisdk"

    /** 正在获取首次安装的DeepLink数据，避免重复请求 */
    private var firstInstallLoading: Boolean = false

    /**
     * Receives resolved DeepLinkData; when it is null, only fetchLinkData keeps the result for
     * later by writing it to the cached slot, while the install-data path just persists its
     * result.
     */
    private var listener: OnDeepLinkListener? = null

    /**
     * 初始化Scheme
     */
    fun initScheme(context: Context) {
        // A blank manifest value keeps the default scheme, so handleIntent still recognises links
        // using that default.
        val newScheme = GameConfig.manifestConfig.omniSdkDeepLinkScheme
        if (newScheme.isNotBlank()) {
            scheme = newScheme
            LogUtils.d("ManifestDeepLinkScheme is $scheme")
        }
        LogUtils.d("Using the deep link scheme is $scheme")
    }

    /**
     * 设置DeepLink数据监听
     *
     * 第一次设置监听时，如果之前拉取到了DeepLinkData，返回给监听.
     */
    fun setListener(deepLinkListener: OnDeepLinkListener?) {
        listener = deepLinkListener
        val data = UserDataStore.getInstance().getCachedDeepLinkData()
        // The cached data is replayed only to a non-null listener and is cleared right after, so
        // it is delivered once; passing null leaves it in place for a later listener.
        if (!data.isNullOrBlank()) {
            if (deepLinkListener != null) {
                deepLinkListener.onCatchDeepLinkData(DeepLinkData.parseJson(data))
                UserDataStore.getInstance().setCachedDeepLinkData("")
            }
        }
    }

    /**
     * 处理SDK初始化完成前缓存的DeepLink信息
     */
    fun handlePendingDeepLink() {
        // Returning here leaves the pending fields untouched, so they are still there for a call
        // made after the game key is initialised.
        if (!OmniSdkApiManager.isInitSdkGameKeyCompleted()) {
            LogUtils.e("GetDeepLinkInfo fail, gameKey is not init completed.")
            return
        }

        val linkID = UserDataStore.getInstance().getPendingLinkID()
        if (linkID.isNullOrBlank()) return
        val linkOpenType = UserDataStore.getInstance().getPendingLinkOpenType()
        val linkType = UserDataStore.getInstance().getPendingLinkType()

        // 清楚对应字段
        UserDataStore.getInstance().setPendingLinkID("")
        // The fields are cleared before the request starts, so a second call finds a blank ID and
        // returns even if this fetch fails.
        UserDataStore.getInstance().setPendingLinkOpenType("")
        UserDataStore.getInstance().setPendingLinkType("")

        // linkType is the "0"/"1" value that handleIntent computed and stored alongside the ID.
        fetchLinkData(linkID, linkOpenType!!, linkType!!)
    }

    /**
     * 处理携带DeepLink或AppLink信息的Intent
     */
    fun handleIntent(intent: Intent?) {
        LogUtils.d("HandleDeepLinkIntent")
        // If neither branch below matches, linkID stays null and the intent is ignored.
        var typeIsGame = "0"
        var linkOpenType = ""
        var linkID: String? = null
        val data: Uri? = intent?.data
        LogUtils.d("data = $data")
        if (data != null) {
            if (data.scheme == scheme) {// 游戏自主scheme拉起
                LogUtils.d("It's omni sdk deeplink scheme.")
                linkOpenType = data.getQueryParameter("linkOpenType") ?: "Scheme"
                linkID = data.getQueryParameter("linkID")
                typeIsGame = if (data.getQueryParameter("linkType") == "1") "1" else "0"
            } else if (data.scheme == "https") {
                val appLinkAuthority = data.host
                if (!appLinkAuthority.isNullOrBlank()
                    && (data.host == "links.sharehost.example" || data.host == "links.shorthost.example"
                            || data.host == "app.sharehost.example"
                            || data.host == "app-pre.sharehost.example"
                            || data.host == "app-qa1.sharehost.example")
                ) {
                    LogUtils.d("It's omni sdk applink.")
                    linkOpenType = data.getQueryParameter("linkOpenType") ?: "Applink1"
                    linkID = data.pathSegments.lastOrNull()
                    val linkType = data.getQueryParameter("linkType") ?: ""
                    typeIsGame = if (linkType == "0") "0" else "1"
                }
            }
            if (linkID != null) {
                // The current link ID is stored whether or not the server request can be made yet.
                UserDataStore.getInstance().setCurrentLinkID(linkID)
                LogUtils.d("linkID = $linkID")

                if (OmniSdkApiManager.isInitSdkGameKeyCompleted()) {// SDKKey 如果早于调用该方法调用此方法调用服务器
                    fetchLinkData(linkID, linkOpenType, typeIsGame)
                } else {// 否则缓存信息等SDKKey回调时进行服务器请求
                    // A second intent arriving before initialisation overwrites these pending
                    // values, so only the latest link is fetched later.
                    UserDataStore.getInstance().setPendingLinkID(linkID)
                    UserDataStore.getInstance().setPendingLinkOpenType(linkOpenType)
                    UserDataStore.getInstance().setPendingLinkType(typeIsGame)
                }
            }
        }
    }

    /**
     * 生成DeepLink链接
     *
     * @param extInfo 透传信息
     * @param pageParam 页面属性
     * @param callback 结果回调
     */
    fun createDeeplink(
        extInfo: String?, pageParam: DeepLinkPageParam, callback: OnSdkCallback<CreateDeeplinkData>?
    ) {
        // A switch value of 0 means link creation is off; the caller gets the create-URL failure
        // code and no request is sent.
        if (SdkConfigStore.deepLinkSwitch == 0) {
            callback?.onFailed(SDK_CALLBACK_CODES.DEEP_LINK_CREATE_URL_FAIL, "DeepLinkSwitch is close.")
            LogUtils.e("DeepLinkSwitch is close.")
            return
        }

        // A missing user ends the call with the require-login code before any request or BI event.
        val user = UserDataStore.getInstance().getUser() ?: run {
            callback?.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
            return
        }

        BiLogger.logSdkStep("deeplink_applynewlink")

        // A null extInfo is sent as an empty string.
        SdkApiRequests.createDeeplink(user, extInfo ?: "", pageParam,
            object : SdkApiRequests.ResultCallback {
                override fun onSuccess2(data: JSONObject?) {
                    // optString returns "" for absent keys and the elvis covers a null data
                    // object, so success is reported even when both values are empty.
                    val deepLink = data?.optString("deepLinkUrl") ?: ""
                    val linkId = data?.optString("linkID") ?: ""
                    callback?.onSuccess(CreateDeeplinkData(deepLink, linkId))

                    BiLogger.logSdkEventWithParams(
                        "deeplink_newlinksuccess",
                        EventParams.deeplinkParams(linkId)
                    )
                }

                override fun onFailure(code: Int, msg: String?) {
                    callback?.onFailed(code, msg ?: "")

                    // Network errors are logged to BI as code -1, while the callback still
                    // receives the original code.
                    BiLogger.logSdkEventWithParams(
                        "deeplink_newlinkfail",
                        EventParams.codeMessageParams(
                            if (code == SDK_CALLBACK_CODES.NETWORK_ERROR) -1 else code, msg
                        )
                    )
                }
            })
    }

    /**
     * 创建生成DeepLink的URL
     */
    fun createDeeplinkUrl(
        extInfo: String?, pageParam: DeepLinkPageParam, callback: OnSdkCallback<String>?
    ) {
        // Forwards only the URL and drops the linkID; failures pass through unchanged.
        createDeeplink(extInfo, pageParam, object : OnSdkCallback<CreateDeeplinkData> {
            override fun onSuccess(data: CreateDeeplinkData) {
                callback?.onSuccess(data.deeplinkUrl)
            }

            override fun onFailed(code: Int, error: String?) {
                callback?.onFailed(code, error)
            }
        })
    }

    /**
     * 获取安装提交的渠道的LinkData
     */
    fun getFirstInstallDeepLinkData(context: Context, callbackWhenFindCache: Boolean) {
        LogUtils.d("getFirstInstallDeepLinkData callbackWhenFindCache is $callbackWhenFindCache")
        // With the switch off this returns without notifying the listener.
        if (SdkConfigStore.deepLinkSwitch == 0) {
            LogUtils.e("DeepLinkSwitch is close.")
            return
        }
        // The flag is reset only at the end of the coroutine, so calls made while resolving are
        // dropped, not queued.
        if (firstInstallLoading) {
            LogUtils.e("Doing get first install deep link data now.Wait for result.")
            return
        }
        // 曾经进行过一次DeepLink匹配（再匹配失败），默认设置字符串“no-deep-link-data”
        if (UserDataStore.getInstance().getFirstInstallLinkData() == "no-deep-link-data") {
            // The marker is written only when server matching answered without a network error,
            // after which every call stops here.
            LogUtils.e("No exist first install deep link data.")
            return
        }

        // A non-blank parse result means data was saved earlier, either by a previous resolution
        // or by fetchLinkData.
        val cacheLinkData = DeepLinkData.parseJson(UserDataStore.getInstance().getFirstInstallLinkData())
        // 缓存中存在DeepLinkData，回调当前DeepLinkData，并返回。
        if (!cacheLinkData.isBlank()) {

            val currentLinkID = UserDataStore.getInstance().getCurrentLinkID()
            // The current link ID is back-filled from install data only when none is set, so an ID
            // from a newer launch intent is kept.
            if (currentLinkID.isNullOrBlank()) {
                LogUtils.d("缓存中的CurrentLinkID为空，将缓存中的firstInstall保存中currentLinkID中")
                UserDataStore.getInstance().setCurrentLinkID(cacheLinkData.linkID)
            }

            LogUtils.d("Exist first install deep link data. $cacheLinkData")
            // Lets callers refresh the current link ID without replaying the cached data to the
            // listener.
            if (!callbackWhenFindCache) {
                LogUtils.d("The callbackWhenFindCache is false, don't need to callback.")
            } else {
                listener?.onCatchDeepLinkData(cacheLinkData)
            }
            return
        }

        // 缓存中不存在DeepLinkData，获取延迟DeepLink数据
        LogUtils.d("Cache first install data is null.Get the delayDeepLinkData.")
        // The flag is set before launching, so an overlapping call sees it at once.
        firstInstallLoading = true
        GlobalScope.launch(Dispatchers.IO) {
            val delayDeepLinkData = resolveFirstInstallData(context)
            if (delayDeepLinkData != null) {
                LogUtils.d("Get firstInstallDeepLinkData success, $delayDeepLinkData")
                // The stored value is re-read because fetchLinkData may have saved install data
                // while this coroutine ran; in that case the newly resolved data is discarded and
                // the listener is not called.
                val cacheFirstData = UserDataStore.getInstance().getFirstInstallLinkData()
                // 防止重复保存和多次回调
                if (cacheFirstData.isNullOrBlank()) {
                    UserDataStore.getInstance().setCurrentLinkID(delayDeepLinkData.linkID)

                    LogUtils.d("Cache's firstInstallDeepLinkData is null.Save it, and notify to listener.")
                    UserDataStore.getInstance().setFirstInstallLinkData(delayDeepLinkData.toJson())
                    // Runs on the IO thread; with no listener the data is only persisted and
                    // reaches a listener through the cache branch of a later call with
                    // callbackWhenFindCache true.
                    listener?.onCatchDeepLinkData(delayDeepLinkData)
                } else {
                    LogUtils.d("Cache's firstInstallDeepLinkData is not null, pass this firstInstallDeepLinkData.")
                }
            }
            // Also reset when resolution returned null, so a network failure can be retried by a
            // later call.
            firstInstallLoading = false
        }
    }

    /**
     * 解析首次安装的DeepLink数据
     *
     * 1. 查看谷歌Install refer中linkID字段
     * 2. 上传设备信息，用于TrackingSource 2,3 匹配
     */
    private suspend fun resolveFirstInstallData(context: Context): DeepLinkData? {
        // 1. 优先从谷歌市场获取
        LogUtils.d("getDelayDeepLinkData--从谷歌install refer中获取透传的linkID")
        val installReferrer = fetchInstallReferrer(context)
        var callbackData: DeepLinkData? = null
        if (installReferrer != null) {
            LogUtils.d(installReferrer.installReferrer)
            // The referrer string is a bare query, so adding a scheme and host lets Uri parse it;
            // e.g. "utm_source=omnisdk&utm_content=abc" yields source omnisdk and linkID abc.
            val uri = Uri.parse("sdk://refer?${installReferrer.installReferrer}")
            val linkID = uri.getQueryParameter("utm_content")
            val utmSource = uri.getQueryParameter("utm_source")
            LogUtils.d("linkID is $linkID utm_source is $utmSource")
            // Only an omnisdk source with a non-blank utm_content triggers the lookup; any other
            // referrer, or a failed lookup, falls through to user-agent matching.
            if (utmSource == "omnisdk") {
                if (!linkID.isNullOrBlank()) {
                    LogUtils.d("Google install refer had the omni sdk deepLinkID. Request api to get the install deep link data.")
                    val installAllResponse = SuspendNetApi.getDeeplinkInfo(linkID)
                    if (installAllResponse.success) {
                        val result = installAllResponse.data
                        val extInfo = result?.optString("extInfo") ?: ""
                        val actionID = result?.optString("actionID") ?: ""
                        val shareImage = result?.optString("shareImage") ?: ""
                        // Match type "2" marks referrer matches, "3" user-agent matches and "4"
                        // direct link-ID fetches.
                        BiLogger.logSdkEventWithParams(
                            "deeplink_matching", EventParams.deeplinkMatchParams(
                                "2", linkID, actionID, shareImage
                            )
                        )
                        LogUtils.d("从谷歌获取linkID成功，并且已经从服务器换取到extInfo")
                        callbackData = DeepLinkData()
                        callbackData.isFirstInstallData = true
                        // The referrer gives seconds, converted here to milliseconds; e.g. 12
                        // becomes 12000.
                        callbackData.timeStamp = installReferrer.installBeginTimestampSeconds * 1000
                        callbackData.extInfo = extInfo
                        callbackData.linkID = linkID
                        callbackData.actionID = actionID
                        callbackData.shareImage = shareImage

                        return callbackData
                    }
                }
            }
        }

        // 2. 从谷歌获取不到linkID时，上传设备信息（UserAgent）让服务器匹配
        LogUtils.d("getDelayDeepLinkData--上传设备信息，让服务器匹配extInfo")
        // On API 17 and above the user agent comes from WebSettings, otherwise from a temporary
        // WebView; any exception yields an empty string, and the match request is still sent with
        // it.
        val userAgent = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WebSettings.getDefaultUserAgent(context)
            } else {
                WebView(context).settings.userAgentString
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            ""
        }
        val fingerprintInstall = SuspendNetApi.matchDeeplinkInfo(userAgent)
        val installData = fingerprintInstall.data
        val extInfo = installData?.optString("extInfo") ?: ""
        val linkId = installData?.optString("linkID") ?: ""
        val actionID = installData?.optString("actionID") ?: ""
        val shareImage = installData?.optString("shareImage") ?: ""
        // A match needs a successful response and a non-blank linkID; extInfo may still be empty.
        if (fingerprintInstall.success && linkId.isNotBlank()) {
            BiLogger.logSdkEventWithParams(
                "deeplink_matching", EventParams.deeplinkMatchParams(
                    "3", linkId, actionID, shareImage
                )
            )
            LogUtils.d("从服务器中匹配的DeepLink extInfo $extInfo")
            callbackData = DeepLinkData()
            callbackData.isFirstInstallData = true
            callbackData.timeStamp = System.currentTimeMillis()
            callbackData.extInfo = extInfo
            callbackData.linkID = linkId
            callbackData.actionID = actionID
            callbackData.shareImage = shareImage
        } else {
            // 服务器匹配不到，不再匹配
            if (fingerprintInstall.code != SDK_CALLBACK_CODES.NETWORK_ERROR) {
                LogUtils.d("服务器匹配不到，不再匹配")
                UserDataStore.getInstance().setFirstInstallLinkData("no-deep-link-data")
            }
        }

        // Null when neither step produced data.
        return callbackData
    }

    /**
     * 获取谷歌参数InstallReferrer
     */
    private suspend fun fetchInstallReferrer(context: Context): ReferrerDetails? =
        suspendCoroutine { continuation ->
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            // Turns the callback-based referrer API into a suspend call: each branch of the setup
            // callback resumes with the details or null, and an exception from startConnection
            // resumes with null.
            try {
                referrerClient.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {// 初始化连接成功
                                LogUtils.d("onInstallReferrerSetupFinished success.")
                                // Connection established
                                val response: ReferrerDetails? = try {
                                    // A RemoteException while reading the details resumes with
                                    // null, as for an unavailable service.
                                    referrerClient.installReferrer
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                    null
                                }
                                continuation.resume(response)
                            }
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                LogUtils.e("API not available on the current Play Store app.")
                                continuation.resume(null)
                            }
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                                LogUtils.e("Connection couldn't be established.")
                                continuation.resume(null)
                            }
                            else -> {
                                continuation.resume(null)
                            }
                        }
                        // The connection is closed after resuming in every branch, because the
                        // details have already been read by then.
                        referrerClient.endConnection()
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                        // Only logs; it does not resume the continuation.
                        LogUtils.e("onInstallReferrerServiceDisconnected")
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e("读取谷歌refer异常")
                continuation.resume(null)
            }
        }

    /**
     * 通过linkID向服务器获取DeepLink数据并回调
     */
    fun fetchLinkData(linkID: String, linkOpenType: String, linkType: String) {
        // Returns immediately; the request runs on an IO coroutine, and a failed response is
        // dropped without any callback.
        GlobalScope.launch(Dispatchers.IO) {
            val response = SuspendNetApi.getDeeplinkInfo(linkID)
            if (response.success) {
                val result = response.data
                val extInfo = result?.optString("extInfo") ?: ""
                val actionID = result?.optString("actionID") ?: ""
                val shareImage = result?.optString("shareImage") ?: ""
                // Match type "4" also records how the link was opened and its link type.
                BiLogger.logSdkEventWithParams(
                    "deeplink_matching", EventParams.deeplinkMatchParams(
                        "4", linkID, actionID, shareImage, linkOpenType, linkType
                    )
                )
                LogUtils.d("Use the linkID to get the deepLink data success.")
                val deepLinkData = DeepLinkData()
                deepLinkData.timeStamp = System.currentTimeMillis()
                deepLinkData.extInfo = extInfo
                deepLinkData.linkID = linkID
                deepLinkData.actionID = actionID
                deepLinkData.shareImage = shareImage

                // The first link-ID fetch also becomes install data when none is stored, so
                // getFirstInstallDeepLinkData later returns it from the cache; a stored
                // "no-deep-link-data" marker is not blank and is kept.
                if (UserDataStore.getInstance().getFirstInstallLinkData().isNullOrBlank()) {
                    LogUtils.d("Save deep link data to cache as first install deep link data.")
                    deepLinkData.isFirstInstallData = true
                    UserDataStore.getInstance().setFirstInstallLinkData(deepLinkData.toJson())
                }
                // With no listener the data goes to the cached slot, which setListener replays
                // once.
                if (listener == null) {
                    LogUtils.d("The deepLinkListener is null, save deepLinkData to cache.")
                    UserDataStore.getInstance().setCachedDeepLinkData(deepLinkData.toJson())
                }
                // Called on the IO thread.
                listener?.onCatchDeepLinkData(deepLinkData)
            }
        }
    }
}
