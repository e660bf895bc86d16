/*
 * Routes each game-facing call either to a manager object held here or to a shared helper object.
 * Shared state is built in two steps. onAppCreate stores the application context and starts
 * logging, attribution and lifecycle tracking. init stores the game's activity and creates the
 * login and payment managers for it. Calls that need those managers fail with "Init first." (or do
 * nothing) until init has been given an activity. Listeners set before init are kept in fields and
 * handed to the managers once they exist.
 */
package com.wellevex.nosdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import com.wellevex.common.bi.OmniCommonBIManager
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.common.utils.ToastUtils
import com.wellevex.common.utils.UDIDUtils
import com.wellevex.nosdk.analytics.AppOnlineTimeManager
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.bean.AIHelpMessage
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.CheckAgeGateResult
import com.wellevex.nosdk.bean.CreateDeeplinkData
import com.wellevex.nosdk.bean.DeepLinkPageParam
import com.wellevex.nosdk.bean.DeviceInfo
import com.wellevex.nosdk.bean.FacebookGameRequestContent
import com.wellevex.nosdk.bean.FacebookMessengerShareContent
import com.wellevex.nosdk.bean.GameContactUsParam
import com.wellevex.nosdk.bean.GetAnnouncementParam
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.QueryOrderInfo
import com.wellevex.nosdk.bean.RequestSocialChannelTokenParam
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.bean.WebOptions
import com.wellevex.nosdk.callback.OnCheckAgeGateListener
import com.wellevex.nosdk.callback.OnDeepLinkListener
import com.wellevex.nosdk.callback.OnFacebookShareListener
import com.wellevex.nosdk.callback.OnGetUserInfoCallback
import com.wellevex.nosdk.callback.OnLinkChannelListener
import com.wellevex.nosdk.callback.OnLoginChannelAuthCancelListener
import com.wellevex.nosdk.callback.OnOmniWebJsBridgeCallListener
import com.wellevex.nosdk.callback.OnOpenAppListener
import com.wellevex.nosdk.callback.OnOpenWebListener
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback
import com.wellevex.nosdk.callback.OnReceiveAIHelpPushListener
import com.wellevex.nosdk.callback.OnScreenCaptureListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.callback.OnSwitchAccountListener
import com.wellevex.nosdk.callback.OnTransferAccountListener
import com.wellevex.nosdk.callback.OnUploadLogListener
import com.wellevex.nosdk.callback.OnWordFilterListener
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.callback.SdkInitCallback
import com.wellevex.nosdk.callback.SdkLoginCallback
import com.wellevex.nosdk.callback.SdkLogoutCallback
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.RemoteConfigManager
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.crop.AnrController
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.logan.LoganManager
import com.wellevex.nosdk.logevent.appsflyer.AppsFlyerLogger
import com.wellevex.nosdk.logevent.firebase.FirebaseEventManager
import com.wellevex.nosdk.manager.AppTransferManager
import com.wellevex.nosdk.manager.ChannelManager
import com.wellevex.nosdk.manager.GoogleGamesHelper
import com.wellevex.nosdk.manager.InitManager
import com.wellevex.nosdk.manager.LoginManager2
import com.wellevex.nosdk.manager.PaymentManager
import com.wellevex.nosdk.manager.PersonalCenterManager
import com.wellevex.nosdk.manager.PrivacyManager
import com.wellevex.nosdk.manager.UserManager
import com.wellevex.nosdk.manager.WebStoreManager
import com.wellevex.nosdk.net.SdkApiRequests
import com.wellevex.nosdk.security.SentryReporter
import com.wellevex.nosdk.security.UncaughtExceptionGuard
import com.wellevex.nosdk.share.aws.FileUploader
import com.wellevex.nosdk.share.deeplink.DeepLinkManager
import com.wellevex.nosdk.share.facebook.FacebookShareManager
import com.wellevex.nosdk.share.snapchat.BitmojiStickerLauncher
import com.wellevex.nosdk.utils.ActivityLifecycleAdapter
import com.wellevex.nosdk.utils.AgeGateChecker
import com.wellevex.nosdk.utils.ImageUtils
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.utils.ReviewHelper
import com.wellevex.nosdk.utils.ScreenCaptureManager
import com.wellevex.nosdk.view.dialog.LogUploadDialog
import com.wellevex.nosdk.web.OmniUrl
import com.wellevex.nosdk.web.OmniWebOptions
import com.wellevex.nosdk.web.activity.OmniWebActivity
import com.wellevex.nosdk.web.activity.WebContainerActivity
import com.wellevex.nosdk.web.cache.PreloadConfig
import com.wellevex.nosdk.web.cache.WebResourceCache
import com.wellevex.nosdk.web.service.WebServerService
import com.wellevex.wordfilter.OmniWordFilterManager
import net.aihelp.init.AIHelpSupport
import org.json.JSONObject

/**
 * The SDK behind the OmniSdkApiManager facade: each call goes to the manager that does that job.
 * The app hands over the Application in onAppCreate (start-up of the SDK's own services); the game
 * then calls init with its activity, which the login, payment and personal-centre managers work in.
 */
open class OmniSdkApiManager2 {

    /**
     * Set only by onAppCreate. Until then, the steps that read it get null: setDeepLinkListener
     * skips its lookup, and the login follow-up stores with a null context.
     */
    private var appContext: Context? = null
    /**
     * The last activity passed to init. The lifecycle callbacks compare against it by identity to
     * pick the game's screen, and the personal centre, link, share and Facebook request calls work
     * in it.
     */
    private var activity: Activity? = null
    /**
     * Becomes true on the first successful init and is never set back to false here.
     */
    private var initSdkGameKeyCompleted = false

    /**
     * Both managers are null until init receives a non-null activity, and each later init with a
     * different activity replaces them.
     */
    private var loginManager: LoginManager2? = null
    private var paymentManager: PaymentManager? = null
    private val initManager = InitManager()
    private val personalCenterManager = PersonalCenterManager()
    private val remoteConfigManager = RemoteConfigManager()
    private val anrController = AnrController()

    /**
     * These listeners are kept here as well as in the managers. A manager created by a later init
     * gets the same auth-cancel, privacy-view and restore callbacks.
     */
    private var logoutCallback: SdkLogoutCallback? = null
    private var restoreOrderCallback: SdkPaymentCallback? = null
    private var authCancelListener: OnLoginChannelAuthCancelListener? = null
    private var privacyViewListener: OnSdkSingleCallback<Any?>? = null
    private var checkAgeGateListener: OnCheckAgeGateListener? = null
    private var jsBridgeCallListener: OnOmniWebJsBridgeCallListener? = null

    val sdkVersion: String = BuildConfig.VERSION_NAME

    fun getAppContext(): Context? = appContext

    fun isInitSdkGameKeyCompleted(): Boolean = initSdkGameKeyCompleted

    fun getAppsFlyerUID(context: Context): String = AppsFlyerLogger.getAppsFlyerUid(context)

    fun getUserInfo(): User? = UserDataStore.getInstance().getUser()

    /**
     * Start-up, as Android creates the app: settings from the manifest, BI, language, crash and
     * ANR guards, logging, attribution, and the launch events once the device ids are known. The
     * game's activity, when it opens, brings deep links and app-transfer intents.
     */
    fun onAppCreate(app: Application) {
        appContext = app.applicationContext
        GameConfig.init(app)
        OmniCommonBIManager.init(app)
        BiLogger.configure(app, GameConfig.debug)
        LanguageUtils.initLanguage(app)
        ImageUtils.initImageLoader(app)
        UncaughtExceptionGuard.installHandler()
        SentryReporter.init(app)
        LoganManager.init(app, 10)
        anrController.onAppCreate()
        anrController.startAnrDetection(app)
        AppsFlyerLogger.initFromManifest(app)
        DeepLinkManager.initScheme(app)
        AppOnlineTimeManager.start()

        // Read before the advertising-id lookup starts, so the handler gets the first-launch state
        // as it stood at this start-up.
        val isFirstLaunch = !UserDataStore.getInstance().hasLaunchedBefore()
        val storedAdId = UserDataStore.getInstance().getAdvertisingId()
        // The lookup answers asynchronously; AdIdLaunchHandler gets the stored id to compare with,
        // this manager and the launch flag.
        UDIDUtils.getAdIdFromGoogleService(app, AdIdLaunchHandler(storedAdId, this, app, isFirstLaunch))
        FirebaseEventManager.fetchAppInstanceId(app, AppInstanceIdHandler)

        // Every activity's starting intent is checked for links. Resume and pause reach the
        // payment manager only for the activity given to init.
        app.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                handleIntent(activity, activity.intent)
            }

            override fun onActivityResumed(activity: Activity) {
                if (activity === this@OmniSdkApiManager2.activity) paymentManager?.onResume()
            }

            override fun onActivityPaused(activity: Activity) {
                if (activity === this@OmniSdkApiManager2.activity) paymentManager?.onPause()
            }
        })
    }

    /** A link that opened the game: deep link, Facebook game request, another app's transfer, or the web store's sign-in. */
    private fun handleIntent(activity: Activity, intent: Intent?) {
        // A null intent also stops here, because both safe calls then yield null. A plain launch
        // with no data and no extras is skipped too.
        if (intent?.data == null && intent?.extras == null) return
        // Each handler is offered the same intent, in this order.
        DeepLinkManager.handleIntent(intent)
        FacebookShareManager.handleIncomingIntent(intent)
        AppTransferManager.handleOpenAppIntent(intent)
        WebStoreManager.handleIntent(activity, intent)
    }

    /** The launch and app_check events, once the UDID is known. */
    fun handleOnLaunchBI(context: Context, isFirstLaunch: Boolean) {
        UDIDUtils.getUDID(context, UdidLaunchLambda(isFirstLaunch, context))
    }

    open fun init(activity: Activity?, callback: SdkInitCallback) {
        init(activity, null, null, callback)
    }

    open fun init(activity: Activity?, consumerAppId: String?, acntMjrVrsnId: String?, callback: SdkInitCallback) {
        // A null activity is rejected before anything is stored, so the state left by an earlier
        // init stays as it was.
        if (activity == null) {
            callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Activity is null.")
            return
        }
        // init is called on the game's thread; the SDK's callbacks go back to it.
        ThreadHelper.initGameMainHandler()
        // Calling init again with the same activity keeps the existing managers and their state. A
        // new activity gets fresh managers, and the stored listeners are copied onto them. The
        // auth-cancel listener is applied only when it has been set; the privacy listener is
        // passed even when it is null.
        if (this.activity !== activity) {
            this.activity = activity
            loginManager = LoginManager2(activity).also { m ->
                authCancelListener?.let { m.setAuthCancelListener(it) }
                m.setPrivacyViewListener(privacyViewListener)
            }
            paymentManager = PaymentManager(activity).also { it.setRestoreCallback(restoreOrderCallback) }
        }
        val aiHelp = GameConfig.aiHelpConfig
        // Without an AIHelp configuration the library is never initialised, and
        // setAIHelpUnreadMessageCountListener then reports that it is not configured.
        if (aiHelp != null) AIHelpSupport.init(activity, aiHelp.appKey, aiHelp.domain, aiHelp.appId)
        anrController.requestAnrSwitch(activity)
        initManager.init(activity, object : InitManager.InitCallback {
            override fun onSuccess() {
                // The flag and the login mode are set before callback.onSuccess, so the game finds
                // them ready inside its callback.
                initSdkGameKeyCompleted = true
                // The server's login type (init config "loginType") decides how login starts.
                loginManager?.setLoginMode(SdkConfigStore.loginMode)
                anrController.onSdkInit()
                // A link that opened the game becomes the first-install data when fetched; otherwise the server
                // matches the install to a link the player opened before.
                if (UserDataStore.getInstance().getPendingLinkID().isNullOrBlank()) {
                    // Here the second argument is false, while setDeepLinkListener passes true.
                    DeepLinkManager.getFirstInstallDeepLinkData(activity, false)
                }
                DeepLinkManager.handlePendingDeepLink()
                callback.onSuccess()
            }

            override fun onFailure(code: Int, message: String?) {
                // A failed init leaves initSdkGameKeyCompleted as it was, which is false on a
                // first attempt. The managers created above are still kept.
                callback.onFailure(code, message)
            }
        })
    }

    /**
     * Runs onMissing when the value is null, otherwise runs block with the non-null value. It is
     * inline, so a return inside the lambdas acts on the caller. It is used both for managers and,
     * in the Facebook request calls, for the activity.
     */
    private inline fun <T> withManager(manager: T?, onMissing: () -> Unit, block: (T) -> Unit) {
        if (manager == null) onMissing() else block(manager)
    }

    // Login and account.

    open fun login(callback: SdkLoginCallback?) {
        withManager(loginManager, { callback?.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Init first.") }) {
            // The game's callback is wrapped, so a successful login first starts the session
            // services.
            it.login(loginCallback(callback))
        }
    }

    open fun login(type: ChannelType?, callback: SdkLoginCallback?) {
        withManager(loginManager, { callback?.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Init first.") }) {
            it.loginWithChannel(type, loginCallback(callback))
        }
    }

    open fun loginWithTransferCode(transferCode: String?, callback: SdkLoginCallback) {
        withManager(loginManager, { callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Init first.") }) {
            // A null transfer code reaches the manager as null but TransferAccountCallback as "".
            it.loginWithTransferCode(transferCode, TransferAccountCallback(transferCode ?: "", loginCallback(callback)))
        }
    }

    /** A login that succeeds starts the session's services for the user. */
    private fun loginCallback(callback: SdkLoginCallback?) = object : SdkLoginCallback {
        override fun onSuccess(user: User?) {
            // A success that carries no user goes straight to the game, without the session
            // set-up.
            if (user != null) {
                anrController.onSdkLogin()
                PrivacyManager.fetchCustomInfo(appContext, user)
                AppOnlineTimeManager.onUserLogin(user)
                // The ANR reports' account id (anrcanary DataUtils.handleUser) reads this key.
                SpUtils.putString(appContext, "last_login_success_user_id", user.accountId)
            }
            callback?.onSuccess(user)
        }

        override fun onFailure(code: Int, message: String?) {
            callback?.onFailure(code, message)
        }
    }

    open fun loginChannelWithNoAuth(type: ChannelType?, onSdkCallback: OnSdkCallback<ChannelLoginData>) {
        withManager(loginManager, { onSdkCallback.onFailed(SDK_CALLBACK_CODES.PARAM_ERROR, "Init first.") }) {
            it.loginForChannelData(type, onSdkCallback)
        }
    }

    open fun queryChannelUserPermission(channelType: ChannelType, callback: OnSdkCallback<JSONObject>) {
        withManager(loginManager, { callback.onFailed(SDK_CALLBACK_CODES.PARAM_ERROR, "Init first.") }) {
            it.authorizeChannel(channelType, callback)
        }
    }

    open fun getChannelTokenStatus(type: ChannelType?, sdkCallback: OnSdkSingleCallback<Int>) {
        // Answers -1 when init has not created a login manager; the callback is always called.
        sdkCallback.onCallback(loginManager?.getChannelTokenStatus(type) ?: -1)
    }

    open fun closeLoginView() {
        loginManager?.cancelLogin()
    }

    open fun setLoginChannelAuthCancelListener(listener: OnLoginChannelAuthCancelListener) {
        // Applied to the current manager now, and to any manager that init creates later.
        authCancelListener = listener
        loginManager?.setAuthCancelListener(listener)
    }

    @Suppress("UNCHECKED_CAST")
    open fun setOnShowPrivacyViewListener(listener: OnSdkSingleCallback<Any>) {
        // The cast only changes the static type, because generics are erased at run time. The
        // listener is stored as accepting null so it matches what the login manager takes.
        privacyViewListener = listener as OnSdkSingleCallback<Any?>
        loginManager?.setPrivacyViewListener(privacyViewListener)
    }

    open fun logout() {
        // Reported with "game" as the source.
        logout("game")
    }

    /** from: who asked (the game, or the personal centre's "user_center"). */
    fun logout(from: String) {
        LogUtils.d("logout from $from")
        // Before init there is no manager to log out, but the BI event and the logout callback
        // still run.
        loginManager?.logout()
        BiLogger.logSdkEventWithParams("logout", mutableMapOf<String, Any>("from" to from))
        logoutCallback?.onLogout()
    }

    open fun setLogoutCallback(callback: SdkLogoutCallback?) {
        logoutCallback = callback
    }

    open fun showPersonalCenter() {
        // Before init the activity passed on is null.
        personalCenterManager.showPersonalCenter(activity)
    }

    open fun showPersonalCenterAndLinkChannel(type: ChannelType?) {
        personalCenterManager.showPersonalCenter(activity, type)
    }

    open fun linkChannel(type: ChannelType?) {
        // The listener is read here only to report a parameter error. The link result reads the
        // field again when it arrives, so a listener replaced in the meantime gets the result.
        val listener = linkChannelListener
        val activity = activity
        if (type == null || activity == null) {
            // When the type itself is null the channel id is reported as -1.
            listener?.onFailure(type?.channelId ?: -1, SDK_CALLBACK_CODES.PARAM_ERROR, "channelType or activity is null.")
            return
        }
        // A new ChannelManager is built for each link request.
        ChannelManager(activity).linkChannel(type, object : OnLinkChannelListener {
            override fun onSuccess(channelId: Int, linkChannels: Map<Int, com.wellevex.nosdk.bean.ChannelUserInfo>?, data: ChannelLoginData?) {
                linkChannelListener?.onSuccess(channelId, linkChannels, data)
            }

            override fun onFailure(channelId: Int, code: Int, message: String?) {
                linkChannelListener?.onFailure(channelId, code, message)
            }
        })
    }

    /**
     * Shared with the personal centre by the setter below, so links started from either path reach
     * the same listener.
     */
    private var linkChannelListener: OnLinkChannelListener? = null

    open fun setLinkChannelListener(listener: OnLinkChannelListener?) {
        linkChannelListener = listener
        personalCenterManager.setLinkChannelListener(listener)
    }

    open fun setOnSwitchAccountListener(listener: OnSwitchAccountListener?) {
        personalCenterManager.setSwitchAccountListener(listener)
    }

    open fun getUserInfo(callback: OnGetUserInfoCallback?) {
        // A null callback returns before any check. A missing user or a missing activity both give
        // ERROR_REQUIRE_LOGIN, so this is also the answer before init.
        val user = UserDataStore.getInstance().getUser()
        val activity = activity
        if (callback == null) return
        if (user == null || activity == null) {
            callback.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
            return
        }
        ChannelManager(activity).getLinkChannelUserInfo(LinkChannelLoadCallback(callback, user))
    }

    open fun queryFacebookFriends(pageIndex: Int, pageSize: String?, callback: SdkQueryFacebookFriendsCallback?) {
        // Before init no query starts and the callback receives nothing.
        loginManager?.queryFacebookFriends(pageIndex, pageSize, callback)
    }

    // Payment.

    open fun pay(params: PaymentParams?, callback: SdkPaymentCallback?) {
        val manager = paymentManager
        // Error code 10000. When the manager is missing, "Init first." is reported even if the
        // params are null as well. A null callback ends the call silently.
        if (manager == null || params == null || callback == null) {
            callback?.onPaymentFailure(null, 10000, if (manager == null) "Init first." else "PaymentParams is null.")
            return
        }
        manager.startPay(params, callback)
    }

    open fun paySub(params: PaymentParams, callback: SdkPaymentCallback) {
        withManager(paymentManager, { callback.onPaymentFailure(null, 10000, "Init first.") }) {
            it.startSubscriptionPay(params, callback)
        }
    }

    open fun setRestoreOrderCallback(callback: SdkPaymentCallback?) {
        restoreOrderCallback = callback
        paymentManager?.setRestoreCallback(callback)
    }

    open fun checkAndRestoreUnfinishedOrder() {
        // Does nothing before init.
        paymentManager?.recoverOrders()
    }

    open fun queryProductInfo(productIdList: IntArray?, callback: OnQueryProductInfoCallback?) {
        // A null callback returns without checking for init.
        if (callback == null) return
        withManager(paymentManager, { callback.onFailure(10000, "Init first.") }) {
            it.queryProductInfo(productIdList, callback)
        }
    }

    open fun querySubProductInfo(ids: IntArray?, callback: OnSdkSingleCallback<String>) {
        // The adapter turns the manager's list answer into the single callback's string, and an
        // init failure goes through the same adapter.
        val adapter = ListCallbackAdapter(callback)
        withManager(paymentManager, { adapter.onFailed(10000, "Init first.") }) {
            it.queryProductList(ids, adapter)
        }
    }

    /** The facade's retryCount is the goods id whose last order is asked for. */
    open fun queryLastOrder(retryCount: Int, callback: OnSdkCallback<QueryOrderInfo>) {
        withManager(paymentManager, { callback.onFailed(10000, "Init first.") }) {
            it.queryOrderInfo(retryCount, callback)
        }
    }

    // Remote config: the facade gives the fetch timeout first, the manager takes the interval first.

    open fun initRemoteConfig(context: Context, timeoutOfFetch: Long, minimumFetchInterval: Long, callback: OnSdkSingleCallback<String>?) {
        // Example: initRemoteConfig(ctx, 5000, 3600, cb) calls the manager as init(ctx, 3600,
        // 5000, ...).
        remoteConfigManager.init(context, minimumFetchInterval, timeoutOfFetch, RemoteConfigUpdateCallback(callback))
    }

    open fun fetchRemoteConfig(cacheExpiration: Int, callback: OnSdkSingleCallback<String>?) {
        // The cache expiration also goes to the callback wrapper as a parameter, under
        // "cache_expiration".
        remoteConfigManager.fetch(cacheExpiration, RemoteConfigFetchCallback(callback, mutableMapOf("cache_expiration" to cacheExpiration)))
    }

    open fun activateRemoteConfig(callback: OnSdkSingleCallback<String>?) {
        remoteConfigManager.activate(RemoteConfigActivateCallback(callback, mutableMapOf()))
    }

    open fun fetchAndActivateRemoteConfig(callback: OnSdkSingleCallback<String>?) {
        remoteConfigManager.fetchAndActivate(RemoteConfigFetchAndActivateCallback(callback, mutableMapOf()))
    }

    // Transfer, deep links, age gate, privacy.

    open fun createTransferCode(callback: OnSdkCallback<String>) {
        AppTransferManager.getTransferCode(callback)
    }

    open fun setTransferAccountListener(listener: OnTransferAccountListener) {
        AppTransferManager.setTransferAccountListener(listener)
    }

    open fun setOnOpenAppListener(listener: OnOpenAppListener?) {
        AppTransferManager.setOpenAppListener(listener)
    }

    open fun setDeepLinkListener(listener: OnDeepLinkListener?) {
        DeepLinkManager.setListener(listener)
        // Setting a listener also asks for first-install data, with true as the flag. This is
        // skipped when onAppCreate has not run.
        appContext?.let { DeepLinkManager.getFirstInstallDeepLinkData(it, true) }
    }

    open fun createDeepLinkUrl(path: String?, callback: OnSdkCallback<String>?) {
        // Uses a default DeepLinkPageParam.
        DeepLinkManager.createDeeplinkUrl(path, DeepLinkPageParam(), callback)
    }

    open fun createDeepLinkUrl(path: String?, deepLinkPageParam: DeepLinkPageParam, callback: OnSdkCallback<String>?) {
        DeepLinkManager.createDeeplinkUrl(path, deepLinkPageParam, callback)
    }

    open fun createDeepLinkUrlV2(path: String?, deepLinkPageParam: DeepLinkPageParam, callback: OnSdkCallback<CreateDeeplinkData>?) {
        DeepLinkManager.createDeeplink(path, deepLinkPageParam, callback)
    }

    open fun setOnCheckAgeGateListener(listener: OnCheckAgeGateListener?) {
        checkAgeGateListener = listener
    }

    open fun checkAgeGate() {
        // Without an activity from init nothing runs, and the listener is never called.
        val activity = activity ?: return
        AgeGateChecker.checkAgeGate(activity, object : AgeGateChecker.AgeCheckCallback {
            override fun onResult(isAdult: Boolean) {
                // The listener is read when the check answers. The result carries the law region
                // and the stored age-gate item as they stand at that moment.
                checkAgeGateListener?.onCheckResult(CheckAgeGateResult().apply {
                    lawRegion = SdkConfigStore.lawRegion
                    ageGateItem = UserDataStore.getInstance().getAgeGateItem()
                })
            }
        })
    }

    open fun getAllowSellState(callback: OnSdkCallback<Int>) {
        UserManager.getAllowSell(callback)
    }

    open fun setAllowSellState(state: Int, callback: OnSdkCallback<Any>) {
        UserManager.setAllowSell(state, callback)
    }

    open fun getMailAllowState(onSdkCallback: OnSdkCallback<Int>) {
        UserManager.getAllowMail(onSdkCallback)
    }

    // Tokens and ids.

    open fun getAuthToken(tokenFlag: String, callback: OnSdkCallback<String>) {
        val user = UserDataStore.getInstance().getUser()
        // Without a stored user no request is sent.
        if (user == null) {
            callback.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
            return
        }
        SdkApiRequests.authToken(user, tokenFlag, AuthTokenCallback(callback))
    }

    open fun getSocialChannelToken(requestSocialChannelTokenParam: RequestSocialChannelTokenParam, callback: OnSdkCallback<String>) {
        SdkApiRequests.getSocialChannelToken(requestSocialChannelTokenParam, TokenCallback(callback))
    }

    open fun getDeviceInfo(context: Context, callback: OnSdkCallback<DeviceInfo>) {
        // The device info is built once the UDID is known.
        UDIDUtils.getUDID(context, DeviceInfoLambda(context, callback))
    }

    open fun getGoogleAdvertisingID(context: Context, callback: OnSdkCallback<String>) {
        UDIDUtils.getAdIdFromGoogleService(context, AdIdCallback(callback))
    }

    open fun getFirebaseAppInstanceId(context: Context, callback: OnSdkCallback<String>) {
        FirebaseEventManager.fetchAppInstanceId(context, callback)
    }

    // Server requests.

    open fun getAnnouncementList(param: GetAnnouncementParam, onSdkSingleCallback: OnSdkSingleCallback<String>) {
        SdkApiRequests.getAnnouncementList(param, JsonResultCallback(onSdkSingleCallback))
    }

    open fun sendGameContactUsMail(param: GameContactUsParam, callback: OnSdkCallback<String>) {
        SdkApiRequests.contactUs(param, EmptyResultCallback(callback))
    }

    /** The facade's postBody is the request's action, header its extra (echoed in the reply). */
    open fun postGameRequest(url: String, postBody: String?, header: String?, callback: OnSdkSingleCallback<String>) {
        SdkApiRequests.postGameRequest(url, postBody, header, callback)
    }

    open fun uploadFile(data: ByteArray, fileContentType: String, filePattern: String, callback: OnSdkCallback<String>?) {
        FileUploader.uploadFile(data, fileContentType, filePattern, callback)
    }

    /** targetDate: how many recent days of logs (1 to 7) to upload. */
    open fun uploadLogan(targetDate: Int, listener: OnUploadLogListener) {
        LoganManager.uploadRecentDays(targetDate, listener)
    }

    open fun showLoganUploadView(activity: Activity?) {
        LogUploadDialog.show2(activity)
    }

    // Web.

    open fun openWeb(activity: Activity, url: String?, isNative: Boolean, listener: OnOpenWebListener?) {
        // With isNative the page opens in the SDK's own container with default options. Otherwise
        // the system opens the URL, and a null or blank URL opens nothing, with no listener call.
        if (isNative) {
            openWeb(activity, url, WebOptions(), listener)
        } else if (!url.isNullOrBlank()) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * The binding made for the current page; each openWeb replaces it.
     */
    private var webConnection: ServiceConnection? = null

    /**
     * The page's bridge calls and its close reach the listener through WebServerService, which is
     * bound while the page is up.
     */
    open fun openWeb(activity: Activity, url: String?, webOptions: WebOptions, listener: OnOpenWebListener?) {
        val context = activity.applicationContext
        // The earlier page's binding is released first, so only the newest page's binding is kept.
        webConnection?.let { context.unbindService(it) }
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        webConnection = connection
        // One shared slot on the service: each openWeb replaces it, so only the newest page's
        // listener hears bridge calls and the close.
        WebServerService.webCallback = object : WebServerService.WebCallback {
            override fun onIntercept(url: String, params: MutableMap<String, String>?) {
                listener?.onJsBridgeCall(Uri.parse(url), params)
            }

            override fun onWebClose() {
                listener?.onWebClose()
                // If a later openWeb has already released this connection and stored its own, the
                // older close leaves it alone. This avoids a second unbind and keeps the newer
                // page bound.
                if (webConnection === connection) {
                    webConnection = null
                    context.unbindService(connection)
                }
            }
        }
        // Bound through the application context so the binding does not belong to the activity.
        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(Intent(context, WebServerService::class.java), connection, Context.BIND_AUTO_CREATE)
        // A null URL is stored as "".
        webOptions.url = url ?: ""
        // WebContainerActivity receives the options as a parcelable under "options", inside the
        // bundle extra "data".
        activity.startActivity(Intent(activity, WebContainerActivity::class.java)
            .putExtra("data", Bundle().apply { putParcelable("options", webOptions) }))
    }

    open fun openOmniWeb(activity: Activity, url: OmniUrl, options: OmniWebOptions, callback: OnSdkSingleCallback<String?>?) {
        // The bridge listener set at the time of this call is handed to the page.
        OmniWebActivity.openWeb(activity, url, options, callback, jsBridgeCallListener)
    }

    open fun callOmniWebJsFunction(data: String, callback: OnSdkCallback<String>) {
        OmniWebActivity.callJs(data, callback)
    }

    open fun setOmniWebJsBridgeCallListener(listener: OnOmniWebJsBridgeCallListener) {
        jsBridgeCallListener = listener
    }

    open fun preloadOmniWebResource(context: Context, jsonConfigUrl: String, callback: OnSdkCallback<PreloadConfig>) {
        WebResourceCache.preloadWeb(context, jsonConfigUrl, callback)
    }

    open fun clearWebViewCache(context: Context) {
        WebResourceCache.clearAllWebResource(context)
    }

    // Google Play Games.

    open fun unlockAchievement(context: Context, achievementId: String, callback: OnSdkCallback<Boolean>?) {
        GoogleGamesHelper.unlockAchievement(context, achievementId, callback)
    }

    open fun setAchievementSteps(context: Context, achievementId: String, steps: Int, callback: OnSdkCallback<Boolean>?) {
        GoogleGamesHelper.setAchievementSteps(context, achievementId, steps, callback)
    }

    open fun queryAchievementInfo(context: Context, achievementId: String?, callback: OnSdkCallback<String>?) {
        GoogleGamesHelper.queryAchievements(context, achievementId, callback)
    }

    open fun showAchievement(activity: Activity, requestCodeCallback: OnSdkCallback<Boolean>?, callback: OnSdkSingleCallback<Int>?) {
        GoogleGamesHelper.showAchievements(activity, requestCodeCallback, callback)
    }

    open fun submitLeaderBoard(context: Context, leaderBoardId: String, value: Long, callback: OnSdkCallback<Boolean>?) {
        GoogleGamesHelper.submitLeaderBoardScore(context, leaderBoardId, value, callback)
    }

    /**
     * The request and result codes are passed through unchanged.
     */
    open fun showLeaderBoard(context: Activity, leaderBoardId: String?, requestCode: Int, resultCode: Int, requestCodeCallback: OnSdkCallback<Boolean>?, callback: OnSdkSingleCallback<Int>?) {
        GoogleGamesHelper.showLeaderBoard(context, leaderBoardId, requestCode, resultCode, requestCodeCallback, callback)
    }

    // Facebook sharing and game requests.

    open fun setFacebookShareListener(listener: OnFacebookShareListener?) {
        FacebookShareManager.setShareListener(listener)
    }

    open fun shareAppToFbFriends(activity: Activity, content: FacebookGameRequestContent) {
        FacebookShareManager.sendGameRequest(activity, content)
    }

    open fun shareImageToFb(activity: Activity, bitmap: Bitmap?) {
        FacebookShareManager.sharePhoto(activity, bitmap)
    }

    open fun shareLinkToFb(activity: Activity, link: String?) {
        FacebookShareManager.shareLink(activity, link)
    }

    open fun shareLinkToFbMessenger(activity: Activity, link: String?) {
        FacebookShareManager.shareMessengerLink(activity, link)
    }

    open fun shareToFbMessenger(activity: Activity, content: FacebookMessengerShareContent) {
        FacebookShareManager.shareMessengerContent(activity, content)
    }

    open fun deleteFacebookAppRequestIds(requestId: String?, onSdkCallback: OnSdkCallback<String>) {
        // Here the init activity stands in for the manager, so before init the answer is
        // PARAM_ERROR "Init first.".
        withManager(activity, { onSdkCallback.onFailed(SDK_CALLBACK_CODES.PARAM_ERROR, "Init first.") }) {
            deleteFacebookAppRequestIds(it, requestId, onSdkCallback)
        }
    }

    open fun deleteFacebookAppRequestIds(activity: Activity, requestId: String?, onSdkCallback: OnSdkCallback<String>) {
        FacebookShareManager.deleteRequest(activity, requestId, onSdkCallback)
    }

    open fun getFacebookAppRequestInfo(requestId: String?, onSdkCallback: OnSdkCallback<String>) {
        withManager(activity, { onSdkCallback.onFailed(SDK_CALLBACK_CODES.PARAM_ERROR, "Init first.") }) {
            getFacebookAppRequestInfo(it, requestId, onSdkCallback)
        }
    }

    open fun getFacebookAppRequestInfo(activity: Activity, requestId: String?, onSdkCallback: OnSdkCallback<String>) {
        FacebookShareManager.getRequest(activity, requestId, onSdkCallback)
    }

    // Device and UI.

    open fun initWordFilter(context: Context, listener: OnWordFilterListener) {
        // The game id and key come from the GameConfig loaded in onAppCreate.
        OmniWordFilterManager.initSDK(context, GameConfig.gameId, GameConfig.gameKey, WordFilterListenerAdapter(listener))
    }

    open fun startMonitorScreenShot(activity: Activity, listener: OnScreenCaptureListener?) {
        ScreenCaptureManager.start(activity, listener)
    }

    open fun stopMonitorScreenShot() {
        ScreenCaptureManager.release()
    }

    open fun requestAppReviewFlow(activity: Activity) {
        ReviewHelper.requestReview(activity)
    }

    open fun openBitmojiStickerPickerView(activity: Activity, aspectRatio: Boolean, showEmoji: Boolean, searchText: String, maxSelectedStickers: Int) {
        BitmojiStickerLauncher.launchStickerPicker(activity, aspectRatio, showEmoji, searchText, maxSelectedStickers)
    }

    open fun shareText(title: String?, text: String?) {
        // Uses the init activity; the overload below returns quietly when it is null.
        shareText(activity, title, text)
    }

    open fun shareText(context: Context?, title: String?, text: String?) {
        context ?: return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the chooser.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    open fun shareImage(bitmap: Bitmap?, title: String?) {
        shareImage(activity, bitmap, title)
    }

    /** The image goes to the media store, and its address to the app the player picks. */
    @Suppress("DEPRECATION")
    open fun shareImage(context: Context?, bitmap: Bitmap?, title: String?) {
        if (context == null || bitmap == null) return
        // insertImage gives null when the image cannot be stored, and then nothing is shared.
        val path = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, title, null) ?: return
        val send = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    open fun sendPhoneMessage(activity: Activity, phoneNumber: String?, message: ByteArray?) {
        // A null number gives plain "smsto:", so the messaging app opens with no recipient.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phoneNumber ?: "")))
        // The message bytes are decoded as UTF-8; null gives an empty body.
        intent.putExtra("sms_body", message?.toString(Charsets.UTF_8) ?: "")
        activity.startActivity(intent)
    }

    open fun showToast(activity: Activity, message: String?) {
        // Posted to the UI thread, since the game may call from its own thread.
        ThreadHelper.postUIThread { ToastUtils.showToast(activity, message ?: "") }
    }

    // AIHelp customer service.

    open fun setAIHelpUnreadMessageCountListener(callback: OnSdkCallback<Int>) {
        // The unread-count listener is registered only after AIHelp has been initialised by init.
        if (!AIHelpSupport.isInitialized()) {
            callback.onFailed(SDK_CALLBACK_CODES.PARAM_ERROR, "AIHelp is not configured.")
            return
        }
        AIHelpSupport.setUnreadCountListener { count -> callback.onSuccess(count) }
    }

    open fun setOnReceiveAIHelpPushListener(listener: OnReceiveAIHelpPushListener) {
        // Registered without the initialisation check; each push becomes an AIHelpMessage with its
        // type and data.
        AIHelpSupport.setPushMessageListener { type, data -> listener.onReceiveMessage(AIHelpMessage(type, data)) }
    }
}
