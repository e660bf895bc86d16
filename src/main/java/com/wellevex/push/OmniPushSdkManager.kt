/*
 * Serves as the push SDK's public entry point. It stores configuration in PushConfig, opens the
 * Room database and logs startup BI events, binds the Firebase Messaging token to an account id
 * through DeviceTokenManager and HttpUtils, and manages tags, local alarm notifications,
 * notification channels and notification taps. Configuration has to come first, through
 * initPushSdk, initConfigFromMetaData or onAppCreate, because the later requests read iconResId
 * and appSecret set there. Results of server calls go back through pushSdkListener. Game data from
 * tapped notifications goes to onReceiveMessageListener, or is kept in SharedPreferences under
 * gameData until that listener is set.
 */
package com.wellevex.push

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.room.Room
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.wellevex.common.bi.OmniCommonBIManager
import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType
import com.wellevex.common.debugview.ToolsType
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.ResourceUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.UDIDUtils
import com.wellevex.network.HttpUtils
import com.wellevex.push.bean.Message
import com.wellevex.push.bean.NotificationChannelParam
import com.wellevex.push.bean.NotificationParam
import com.wellevex.push.bi.BiReporter
import com.wellevex.push.config.PushConfig
import com.wellevex.push.constant.EventType
import com.wellevex.push.constant.PushApiUrl
import com.wellevex.push.data.database.DatabaseHolder
import com.wellevex.push.data.database.PushSdkDatabase
import com.wellevex.push.listener.OnPushSdkListener
import com.wellevex.push.listener.OnReceiveMessageListener
import com.wellevex.push.listener.impl.PushSdkListenerWrapper
import com.wellevex.push.listener.impl.ReceiveMessageListenerWrapper
import com.wellevex.push.manager.AlarmScheduler
import com.wellevex.push.manager.CancelAlarmsJob
import com.wellevex.push.manager.DeleteAlarmJob
import com.wellevex.push.manager.DeviceTokenManager
import com.wellevex.push.manager.FcmMessageHandler
import com.wellevex.push.manager.RegisterAccountCallback
import com.wellevex.push.receiver.AlarmPushReceiver
import com.wellevex.push.utils.FcmPushLog
import java.net.URLDecoder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A Kotlin object, so the listeners and every call below share one process-wide instance.
 */
object OmniPushSdkManager {
    private const val TAG = "FcmPushSdk"

    /**
     * Reports success or failure of each server operation, keyed by EventType. Each callback site
     * checks it for null, so results that arrive before a listener is set are not reported
     * anywhere.
     */
    @JvmField
    var pushSdkListener: OnPushSdkListener? = null

    /**
     * Takes game data from tapped notifications. While it is null, handleIntent stores the message
     * in SharedPreferences instead, and setOnReceiveMessageListener replays it later.
     */
    @JvmField
    var onReceiveMessageListener: OnReceiveMessageListener? = null

    fun getPushSdkListener(): OnPushSdkListener? = pushSdkListener

    fun getOnReceiveMessageListener(): OnReceiveMessageListener? = onReceiveMessageListener

    // Fcm通知数据处理
    fun handleOnMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        // Parsing and display of incoming FCM payloads happen entirely in FcmMessageHandler; this
        // method only forwards to it.
        FcmMessageHandler.handleMessage(context, remoteMessage)
    }

    // Fcm刷新token的回调
    fun handleOnNewToken(context: Context, token: String) {
        // fcm token刷新后，若已绑定accountId则重新绑定一次
        FcmPushLog.logDebug("FcmService call onNewToken, token = $token")
        // PushConfig.deviceToken holds the account id stored by registerPushAccountId, not an FCM
        // token. When it is null, no account has been stored yet, so there is nothing to rebind.
        val accountId = PushConfig.deviceToken
        if (accountId != null) {
            Log.e(TAG, "accountId is not null. Refresh accountId with newFcmDeviceToken.")
            // Unlike registerPushAccountId, the result goes to a RegisterAccountCallback, not to
            // the inline listener that reports to pushSdkListener.
            DeviceTokenManager.api.register(token, accountId, RegisterAccountCallback())
        }
    }

    /**
     * Configures from explicit arguments and then runs init. Unlike initConfigFromMetaData, it
     * reads only the EnableSentry flag from the manifest meta-data.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun initPushSdk(app: Application, gameId: Int, gameKey: String, debugEnabled: Boolean) {
        FcmPushLog.logDebug("Call init push sdk.")
        PushConfig.appContext = app.applicationContext
        // gameId is stored in PushConfig.iconResId, which later requests send as gameID and BI
        // reports as game_id.
        PushConfig.iconResId = gameId
        PushConfig.appId = gameKey
        PushConfig.debugEnabled = debugEnabled
        // metaData is null when the manifest declares no meta-data. Falling back to an empty
        // Bundle makes every lookup return its default.
        val metaData = app.packageManager.getApplicationInfo(
            app.packageName,
            PackageManager.GET_META_DATA
        ).metaData ?: Bundle()
        val enableSentry = metaData.getBoolean("com.wellevex.nosdk.config.EnableSentry", false)
        // PushConfig.initialized takes the EnableSentry flag and is false when that key is absent.
        PushConfig.initialized = enableSentry
        init(app)
    }

    /**
     * Callers must fill PushConfig first, because the coroutine below reads iconResId and
     * countryCode when it builds the BI common fields.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun init(application: Application) {
        // The heavy setup runs only when the current process name equals the package name. Other
        // processes of the app get neither the database nor the startup BI events.
        if (TextUtils.equals(
                AppUtils.getCurrentProcessName(application),
                application.packageName
            )
        ) {
            // Logging follows debugEnabled here, which overrides an earlier enableLog call; a
            // later enableLog call overrides it again.
            FcmPushLog.logEnabled = PushConfig.debugEnabled
            // The migrations chain versions 1 through 5 step by step, so stored rows survive an
            // upgrade from any of them. No destructive fallback is configured, so Room cannot open
            // a database whose version has no path in this chain.
            DatabaseHolder.database =
                Room.databaseBuilder(
                    application,
                    PushSdkDatabase::class.java, "push-sdk-database"
                )
                    .addMigrations(
                        DatabaseHolder.migration1To2,
                        DatabaseHolder.migration2To3,
                        DatabaseHolder.migration3To4,
                        DatabaseHolder.migration4To5
                    )
                    .build()
            val applicationInfo = application.packageManager.getApplicationInfo(
                application.packageName,
                PackageManager.GET_META_DATA
            )
            // 加载BI上报的埋点信息
            val bundle = applicationInfo.metaData ?: Bundle()
            // The manifest may override the BI action name. A null or blank value falls back to
            // sdk.push, and the result is registered under the push_sdk tag.
            var bi_projectName = bundle.getString("com.wellevex.push.bi.sdkAction")
            if (bi_projectName == null || bi_projectName.isBlank()) {
                bi_projectName = "sdk.push"
            }
            OmniCommonBIManager.addTagUploadAction("push_sdk", bi_projectName)

            // sdk版本
            var sdkVersion = "push_1.4.1"
            // push_1.4.1 stays the version unless the host SDK class loads: reflection calls its
            // static getInstance() and then getSdkVersion() on the result. Any Exception, such as
            // a missing class or method, is swallowed and the default is kept.
            try {
                val sdkApiClass = Class.forName("com.wellevex.nosdk.OmniSdkApiManager")
                val versionMethod = sdkApiClass.getMethod("getSdkVersion")
                val methodGet = sdkApiClass.getMethod("getInstance").invoke(null)
                val methodVersion = versionMethod.invoke(methodGet)
                // A null return also keeps the default version.
                if (methodVersion != null) {
                    sdkVersion = methodVersion.toString()
                }
            } catch (e1: Exception) {
            }
            BiReporter.putCommonParam("sdk_version", sdkVersion)

            // Runs on GlobalScope's default dispatcher, so the UDID lookup and preference reads
            // stay off the caller's thread. Nothing awaits this coroutine and it is tied to no
            // lifecycle, so appSecret and countryCode may still be unset when other calls run
            // right after init.
            GlobalScope.launch {
                // 获得设备udid，提供给SDK及用作BI通用字段
                val udid = UDIDUtils.getUDID(application)
                val realCountry = SpUtils.getString(
                    OmniCommonToolInitProvider.appContext, "country",
                    null
                )
                // A country saved under the country key replaces PushConfig.countryCode. A null or
                // blank saved value keeps whatever was already there.
                if (realCountry != null && !realCountry.isBlank()) {
                    PushConfig.countryCode = realCountry
                }

                FcmPushLog.logDebug("Country is " + PushConfig.countryCode)
                // The UDID becomes PushConfig.appSecret, which unregisterPushAccountId later sends
                // as udid.
                PushConfig.appSecret = udid
                BiReporter.putCommonParam("udid", udid)
                BiReporter.putCommonParam("game_id", PushConfig.iconResId)
                BiReporter.putCommonParam("country", PushConfig.countryCode)
                // 上报app启动事件
                BiReporter.logEvent("push_launch")

                // This is the app-level switch from NotificationManagerCompat; individual channels
                // are not checked.
                val notifyOpen = (NotificationManagerCompat
                    .from(application)
                    .areNotificationsEnabled())
                // 上次的状态与当前不一致时，上报新的状态
                val lastNotifyOpen = SpUtils.getBoolean(
                    OmniCommonToolInitProvider.appContext,
                    "lastNotificationOpenState"
                )
                // Only a change from the saved state is reported. For example, saved true and now
                // false stores false and logs push_disable once; the next launch with
                // notifications still off logs nothing. The new state is saved before the event is
                // logged.
                if (notifyOpen != lastNotifyOpen) {
                    FcmPushLog.logDebug("和上次的通知状态不一样，上报bi")
                    SpUtils.putBoolean(
                        OmniCommonToolInitProvider.appContext, "lastNotificationOpenState",
                        notifyOpen
                    )
                    if (notifyOpen) {
                        BiReporter.logEvent("push_enable")
                    } else {
                        BiReporter.logEvent("push_disable")
                    }
                }
            }
        }
    }

    /**
     * Joins the tags with commas and posts them together with the account id. A null or empty list
     * fails at once with ADD_TAGS and sends no request.
     */
    fun addTagsWithAccount(accountId: String, tags: List<String>?) {
        if (tags == null || tags.isEmpty()) {
            Log.e(TAG, "tags is null.")
            if (pushSdkListener != null) {
                pushSdkListener!!.onEventFailed(EventType.ADD_TAGS, "tags is null.")
            }
            return
        }
        // Gives the same result as joinToString(","): for [a, b, c] the index check leaves out the
        // comma after the last item, giving a,b,c. Commas inside a tag are not escaped.
        val sb = StringBuilder()
        var i = 0
        for (tag in tags) {
            sb.append(tag)
            if (i != tags.size - 1) {
                sb.append(",")
            }
            i++
        }
        val tag = sb.toString()
        // Both branches log the tags to the debug view, so the check tool shows the tags that were
        // attempted whether or not the server accepted them.
        val callback: DeviceTokenManager.DeviceTokenListener =
            object : DeviceTokenManager.DeviceTokenListener {
                override fun onSuccess(data: JSONObject?) {
                    FcmPushLog.logDebug("addTags success data=$data")
                    if (pushSdkListener != null) {
                        pushSdkListener!!.onEventSuccess(EventType.ADD_TAGS)
                    }
                    DebugViewManager.logIgnoreInit(
                        LogType.CHECK_TOOL,
                        ToolsType.PUSH_TAGS, tags.toString()
                    )
                }

                override fun onFailure(errorCode: Int, description: String) {
                    Log.e(TAG, "addTags failure code=$errorCode, desc=$description")
                    if (pushSdkListener != null) {
                        pushSdkListener!!.onEventFailed(EventType.ADD_TAGS, description)
                    }
                    DebugViewManager.logIgnoreInit(
                        LogType.CHECK_TOOL,
                        ToolsType.PUSH_TAGS, tags.toString()
                    )
                }
            }

        // 设置对应的account的tags
        val params = HashMap<String, Any?>()
        // buildHeaders is given the finished map, so any new field has to be put in before that
        // call.
        params["gameID"] = PushConfig.iconResId
        params["aids"] = accountId
        params["tags"] = tag
        params["time"] = System.currentTimeMillis()
        val headers = DeviceTokenManager.api.buildHeaders(params)
        HttpUtils.post(
            PushApiUrl.addUserTagsUrl,
            headers,
            params,
            DeviceTokenManager.DeviceTokenCallback(callback)
        )
    }

    /**
     * Reflects only the app-level notification switch. Notifications can still be hidden per
     * channel while this returns true.
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        val enabled = NotificationManagerCompat
            .from(context)
            .areNotificationsEnabled()
        return enabled
    }

    /**
     * Call from the launch activity's onCreate so that a tap that cold-starts the app is handled;
     * isNewIntent=false makes push_click report type awake.
     */
    fun onCreate(activity: Activity) {
        Log.e(TAG, "onCreate")
        handleIntent(activity, activity.intent, false)
    }

    /**
     * 未集成omni sdk或其版本低于52时，从meta-data读取配置并初始化
     *
     * @param app
     */
    fun onAppCreate(app: Application) {
        // If the host SDK's BuildConfig.VERSION_CODE is 52 or more, nothing happens here. For
        // example, 51 runs initConfigFromMetaData and 52 skips it. A missing class or field, or a
        // value that isn't an Int, lands in the catch and also configures from meta-data.
        try {
            val clazz = Class.forName("com.wellevex.nosdk.BuildConfig")
            val field = clazz.getField("VERSION_CODE")
            val value = field[null] as Int
            if (value >= 52) {
                Log.e(
                    TAG,
                    "onAppCreate, the app had the omni sdk and the version code is large than 52 that($value), don't handle onAppCreate."
                )
            } else {
                Log.e(TAG, "handleOnAppCreate")
                initConfigFromMetaData(app)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "handleOnAppCreate")
            initConfigFromMetaData(app)
        }
    }

    /**
     * For taps that arrive while the activity already exists; isNewIntent=true makes push_click
     * report type alive.
     */
    fun onNewIntent(activity: Activity, intent: Intent?) {
        Log.e(TAG, "onNewIntent")
        handleIntent(activity, intent, true)
    }

    /**
     * Sets only the game id and key and does not call init, so the database, the UDID and the
     * startup BI still depend on initPushSdk or initConfigFromMetaData.
     */
    fun initConfig(gameId: Int, gameKey: String) {
        FcmPushLog.logDebug("InitConfig, gameId = $gameId")
        PushConfig.iconResId = gameId
        PushConfig.appId = gameKey
        DebugViewManager.logIgnoreInit(
            LogType.CHECK_TOOL,
            ToolsType.PUSH_INIT, "gameId:$gameId\ngameKey:$gameKey}"
        )
    }

    /**
     * Reads GameID, GameKey, Debug and EnableSentry from manifest meta-data and then runs init. A
     * missing GameID becomes 0 and a missing GameKey becomes an empty string, and later requests
     * send these values unchanged.
     */
    fun initConfigFromMetaData(context: Application) {
        PushConfig.appContext = context.applicationContext
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val bundle = applicationInfo.metaData ?: Bundle()
        PushConfig.iconResId = bundle.getInt("com.wellevex.nosdk.config.GameID")
        PushConfig.appId = bundle.getString("com.wellevex.nosdk.config.GameKey", "")
        PushConfig.debugEnabled = bundle.getBoolean("com.wellevex.nosdk.config.Debug", false)
        val enableSentry = bundle.getBoolean("com.wellevex.nosdk.config.EnableSentry", false)
        PushConfig.initialized = enableSentry
        FcmPushLog.logDebug("InitConfig, gameId = " + PushConfig.iconResId)
        //执行重量级任务
        init(context)
    }

    /**
     * Passes an AlarmPushReceiver intent, the PendingIntent flags and AlarmManager to
     * CancelAlarmsJob on a background coroutine. The method returns before any alarm is cancelled.
     */
    fun cancelAllLocalNotification(context: Context) {
        val intent = Intent(context, AlarmPushReceiver::class.java)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Above API 23 the PendingIntent is also made immutable; on 23 and below only
        // FLAG_UPDATE_CURRENT is used.
        val tagFlag =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        //此方法的调用可以放到子线程中进行
        GlobalScope.launch { CancelAlarmsJob(context, intent, tagFlag, alarmManager).run() }
    }


    /**
     * Stores the account id before the FCM token is fetched. handleOnNewToken can therefore rebind
     * the account after a token refresh even if this registration fails. Binding happens
     * asynchronously in onRegisterTokenResult.
     */
    fun registerPushAccountId(accountId: String) {
        PushConfig.deviceToken = accountId
        BiReporter.putCommonParam("sdk_account_id", accountId)

        //注册埋点只上报一次
        val hadLoggedRegister = SpUtils.getBoolean(
            OmniCommonToolInitProvider.appContext,
            "hadBILogPushRegister"
        )
        // The flag is saved before logging, so push_register is logged at most once while the
        // saved flag stays true, even if this registration later fails.
        if (!hadLoggedRegister) {
            SpUtils.putBoolean(
                OmniCommonToolInitProvider.appContext,
                "hadBILogPushRegister",
                true
            )
            BiReporter.logEvent("push_register")
        }
        try {
            // FirebaseMessaging.getInstance throws IllegalStateException when no FirebaseApp is
            // initialized. The catch then initializes Firebase and requests the token once more;
            // if that also fails, REGISTER_PUSH failure goes to the listener.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onRegisterTokenResult(accountId, task) }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            val appContext = PushConfig.appContext
            // appContext is set only by initPushSdk or initConfigFromMetaData. If neither has run,
            // the retry below runs without initializing Firebase.
            if (appContext != null) {
                FirebaseApp.initializeApp(appContext)
            }
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onRegisterTokenResult(accountId, task) }
            } catch (e2: IllegalStateException) {
                e2.printStackTrace()
                if (pushSdkListener != null) {
                    pushSdkListener!!.onEventFailed(EventType.REGISTER_PUSH, "Firebase is not initialized.")
                }
            }
        }
    }

    /**
     * Posts the account id together with the UDID from PushConfig.appSecret to clear the device
     * binding. PushConfig.deviceToken is left unchanged.
     */
    fun unregisterPushAccountId(accountId: String) {
        val listener: DeviceTokenManager.DeviceTokenListener =
            object : DeviceTokenManager.DeviceTokenListener {
                override fun onSuccess(data: JSONObject?) {
                    Log.e(TAG, "unregisterPushAccountId#success, data = $data")
                    if (pushSdkListener != null) {
                        pushSdkListener!!.onEventSuccess(EventType.UNREGISTER_PUSH)
                    }
                    DebugViewManager.logIgnoreInit(
                        LogType.CHECK_TOOL,
                        ToolsType.PUSH_ACCOUNT_ID, accountId
                    )
                }

                override fun onFailure(errorCode: Int, description: String) {
                    Log.e(TAG, "unregisterPushAccountId#onFailure, code=$errorCode, desc=$description")
                    if (pushSdkListener != null) {
                        pushSdkListener!!.onEventFailed(EventType.UNREGISTER_PUSH, description)
                    }
                    DebugViewManager.logIgnoreInit(
                        LogType.CHECK_TOOL,
                        ToolsType.PUSH_ACCOUNT_ID, "$accountId 解绑异常"
                    )
                }
            }

        // 解绑DeviceToken
        val params = HashMap<String, Any?>()
        params["gameID"] = PushConfig.iconResId
        // appSecret holds the UDID only after init's coroutine has finished.
        params["udid"] = PushConfig.appSecret
        params["aid"] = accountId
        params["platform"] = 2
        params["time"] = System.currentTimeMillis()
        val headers = DeviceTokenManager.api.buildHeaders(params)
        HttpUtils.post(
            PushApiUrl.clearDeviceTokenUrl,
            headers,
            params,
            DeviceTokenManager.DeviceTokenCallback(listener)
        )
    }

    /**
     * Completion handler for the FCM token task. A failed task reports a REGISTER_PUSH failure. A
     * successful one binds the token to accountId with a listener that reports the outcome and
     * logs to the debug view. A successful task with a null result does nothing, and no listener
     * callback fires.
     */
    private fun onRegisterTokenResult(accountId: String, task: Task<String>) {
        if (!task.isSuccessful) {
            Log.e(TAG, "Get firebase deviceToken failure.")
            if (pushSdkListener != null) {
                pushSdkListener!!.onEventFailed(EventType.REGISTER_PUSH, "Get firebase deviceToken failure.")
            }
            return
        }
        // 获取token
        val token = task.result

        // 绑定FCM token与游戏账户
        if (token != null) {
            val listener: DeviceTokenManager.DeviceTokenListener =
                object : DeviceTokenManager.DeviceTokenListener {
                    override fun onSuccess(data: JSONObject?) {
                        FcmPushLog.logDebug("registerPushAccountId#success, data = $data")
                        if (pushSdkListener != null) {
                            pushSdkListener!!.onEventSuccess(EventType.REGISTER_PUSH)
                        }
                        DebugViewManager.logIgnoreInit(
                            LogType.CHECK_TOOL,
                            ToolsType.PUSH_ACCOUNT_ID, accountId
                        )
                    }

                    override fun onFailure(errorCode: Int, description: String) {
                        Log.e(TAG, "registerPushAccountId#onFailure, code=$errorCode, desc=$description")
                        if (pushSdkListener != null) {
                            pushSdkListener!!.onEventFailed(EventType.REGISTER_PUSH, description)
                        }
                        DebugViewManager.logIgnoreInit(
                            LogType.CHECK_TOOL,
                            ToolsType.PUSH_ACCOUNT_ID, "$accountId 绑定异常"
                        )
                    }
                }
            DeviceTokenManager.api.register(token, accountId, listener)
        }
    }

    /**
     * From API 26 on, this opens this app's notification settings screen; older versions open the
     * app details screen. FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
     */
    fun goNotificationSettingPage(context: Context) {
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0及以上
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", context.packageName, null)
        }
        context.startActivity(intent)
    }

    // 清除所有消息通知
    fun removeAllNotification(context: Context) {
        // cancelAll removes only this app's notifications. The type check makes the call a no-op
        // if the service is not a NotificationManager.
        when(val service = context.getSystemService(Context.NOTIFICATION_SERVICE)) {
            is NotificationManager -> {
                service.cancelAll()
            }
        }
    }

    // 清除特定的消息通知
    fun removeNotification(context: Context, notificationId: Int) {
        // cancel(id) matches only notifications posted with a null tag, so one posted with a tag
        // and the same id stays.
        when (val service = context.getSystemService(Context.NOTIFICATION_SERVICE)) {
            is NotificationManager -> {
                service.cancel(notificationId)
            }
        }
    }

    // 移除account的tags信息
    fun removeTagsWithAccount(accountId: String, tags: List<String>?) {
        // Same validation and comma joining as addTagsWithAccount, but failures report REMOVE_TAGS
        // and neither outcome is logged to the debug view.
        if (tags == null || tags.isEmpty()) {
            Log.e(TAG, "tags is null.")
            if (pushSdkListener != null) {
                pushSdkListener!!.onEventFailed(EventType.REMOVE_TAGS, "tags is null.")
            }
            return
        }
        val plainTags = StringBuilder()
        var i = 0
        for (tag in tags) {
            plainTags.append(tag)
            if (i != tags.size - 1) {
                plainTags.append(",")
            }
            i++
        }

        // 移除account的tags信息
        val params = HashMap<String, Any?>()
        params["gameID"] = PushConfig.iconResId
        params["aids"] = accountId
        params["tags"] = plainTags.toString()
        params["time"] = System.currentTimeMillis()
        val headers = DeviceTokenManager.api.buildHeaders(params)
        HttpUtils.post(
            PushApiUrl.removeAccountTagsUrl,
            headers,
            params,
            DeviceTokenManager.DeviceTokenCallback(object : DeviceTokenManager.DeviceTokenListener {
                override fun onSuccess(data: JSONObject?) {
                    FcmPushLog.logDebug("removeTags success data=$data")
                    if (pushSdkListener != null) {
                        pushSdkListener!!.onEventSuccess(EventType.REMOVE_TAGS)
                    }
                }

                override fun onFailure(errorCode: Int, description: String) {
                    Log.e(TAG, "removeTags failure code=$errorCode, desc=$description")
                    if (pushSdkListener != null) {
                        pushSdkListener!!.onEventFailed(EventType.REMOVE_TAGS, description)
                    }
                }
            })
        )
    }

    // 删除account下所有的tags数据记录
    fun resetTagsWithAccount(accountId: String) {
        // Unlike the add and remove calls, this sends aid with no time and no tags field, and
        // accountId is not checked locally.
        val params = HashMap<String, Any?>()
        params["gameID"] = PushConfig.iconResId
        params["aid"] = accountId
        val headers = DeviceTokenManager.api.buildHeaders(params)
        HttpUtils.post(
            PushApiUrl.resetAccountTagsUrl,
            headers,
            params,
            DeviceTokenManager.DeviceTokenCallback(object : DeviceTokenManager.DeviceTokenListener {
                override fun onSuccess(data: JSONObject?) {
                    FcmPushLog.logDebug("resetTags success data = $data")
                    if (pushSdkListener != null) {
                        pushSdkListener!!.onEventSuccess(EventType.RESET_TAGS)
                    }
                }

                override fun onFailure(errorCode: Int, description: String) {
                    Log.e(TAG, "resetTags failure code=$errorCode, desc=$description")
                    if (pushSdkListener != null) {
                        pushSdkListener!!.onEventFailed(EventType.RESET_TAGS, description)
                    }
                }
            })
        )
    }

    fun setLocalNotification(context: Context, notificationParam: NotificationParam, triggerTime: Long) {
        val params = HashMap<String, Any>()
        params["push_id"] = notificationParam.notificationId.toString()
        params["event_type"] = "local"
        // push_add is logged before scheduling, so it is recorded even if scheduling then fails.
        BiReporter.logEventWithParams("push_add", params, false)
        // The param passes through decodeByteArrayContent before it is handed to the scheduler.
        AlarmScheduler.decodeByteArrayContent(notificationParam)
        // Interval 0 and repeat false make this a one-shot alarm at triggerTime.
        AlarmScheduler.scheduleLocalNotification(context, notificationParam, triggerTime, 0, false)
    }

    fun setLocalRepeatNotification(context: Context, notificationParam: NotificationParam, triggerTime: Long, intervalMillis: Long) {
        val params = HashMap<String, Any>()
        params["push_id"] = notificationParam.notificationId.toString()
        params["event_type"] = "local"
        // Same push_add event as the one-shot variant, so BI does not tell repeating alarms apart.
        BiReporter.logEventWithParams("push_add", params, false)
        AlarmScheduler.decodeByteArrayContent(notificationParam)
        AlarmScheduler.scheduleLocalNotification(context, notificationParam, triggerTime, intervalMillis, true)
    }

    fun cancelLocalNotification(context: Context, notificationId: Int) {
        val intent = Intent(context, AlarmPushReceiver::class.java)
        val tagFlag =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        // Uses notificationId as the request code with an extra-less AlarmPushReceiver intent.
        // Extras are ignored when PendingIntents are matched, so this reaches the alarm for that
        // id if AlarmScheduler used the same request code and component.
        val pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, tagFlag)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        //此方法的调用可以放到子线程中进行
        GlobalScope.launch { DeleteAlarmJob(notificationId).run() }
    }

    fun setOnReceiveMessageListener(listener: OnReceiveMessageListener?) {
        // The wrapper is stored even for a null listener, so the field is never null afterwards
        // and handleIntent stops caching game data.
        onReceiveMessageListener = ReceiveMessageListenerWrapper(listener)
        val gameData = SpUtils.getString(OmniCommonToolInitProvider.appContext, "gameData")
        val message = Message.format(gameData)
        // A cached message is delivered once and then cleared; when Message.format returns null,
        // nothing is replayed.
        if (message != null) {
            onReceiveMessageListener?.onReceiveMessage(message)
            SpUtils.putString(OmniCommonToolInitProvider.appContext, "gameData", null)
        }
    }

    fun setPushSdkListener(listener: OnPushSdkListener?) {
        // As with the receive listener, the field is non-null after this call, so the null checks
        // at the callback sites always pass.
        pushSdkListener = PushSdkListenerWrapper(listener)
    }

    fun enableLog(enableLog: Boolean) {
        Log.e(TAG, "EnableLog $enableLog")
        // A runtime toggle; a later init call resets it from PushConfig.debugEnabled.
        FcmPushLog.logEnabled = enableLog
    }

    /**
     * Parses a JSON array string of channel definitions and creates one channel per entry, each
     * with a sound from res/raw. Below API 26 there are no channels, so nothing happens. If
     * toArray returns null, no channel is created.
     */
    fun addNotificationChannels(context: Context, channelJsonArray: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            FcmPushLog.logDebug("createNotificationChannel ignore, the AndroidAPI version is " + Build.VERSION.SDK_INT + ".Must API >= 26")
            return
        }
        val params = NotificationChannelParam.toArray(channelJsonArray)
        if (params == null) {
            Log.e(TAG, "createNotificationChannel failed, channelJsonArray error: $channelJsonArray")
            return
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager == null) {
            Log.e(TAG, "The notificationManager is null.")
            return
        }
        for (param in params) {
            // Entries with a blank channel id are skipped without a log line.
            if (param.channelId.isBlank()) {
                continue
            }
            // An importance of -1 maps to IMPORTANCE_DEFAULT; any other value goes to
            // NotificationChannel unchanged.
            val importance =
                if (param.importance == -1) NotificationManager.IMPORTANCE_DEFAULT else param.importance
            val channel = NotificationChannel(param.channelId, param.channelName, importance)
            val resourceId = ResourceUtils.getResId(context, "raw", param.channelSound)
            val sound = Uri.parse(
                "android.resource://" +
                        context.packageName + "/" + resourceId
            )
            FcmPushLog.logDebug("Sound[" + param.channelSound + "], uri = " + sound)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            channel.setSound(sound, audioAttributes)
            // Android keeps the sound and importance of a channel that already exists, so calling
            // this again for an existing id does not change its sound.
            notificationManager.createNotificationChannel(channel)
            FcmPushLog.logDebug("addNotificationChannel success, $param")
        }
        FcmPushLog.logDebug("addNotificationChannels success.")
    }

    /**
     * Ignores intents without extras or without either the omni-push-sdk scheme or an FCM message
     * id. For omni-push intents it forwards or caches the game data and may open the store or a
     * web page. Finally it logs push_click for omni-push or elva intents; an FCM tap that has
     * neither gets past the first check but does nothing.
     */
    fun handleIntent(activity: Activity, intent: Intent?, isNewIntent: Boolean) {
        val bundle = intent?.extras
        if (bundle == null) {
            return
        }
        val isOmniPush = bundle["scheme"] == "omni-push-sdk"
        val isFcmPush = bundle.containsKey("google.message_id")
        if (!isFcmPush && !isOmniPush) {
            if (FcmPushLog.logEnabled || FcmPushLog.debugEnabled) {
                Log.i(TAG, "Don't need to handleIntent, because it is not a fcm or omniPush intent.")
            }
            return
        }
        val isElvaIntent = bundle.containsKey("elva")
        var isRemote = false
        if (isOmniPush) {
            val containsTypeKey = bundle.containsKey("push_type")
            // A missing push_type counts as remote. Any value other than push_remote sets isRemote
            // to false, which gives message.type 1 and event_type local.
            isRemote = !containsTypeKey || "push_remote" == bundle["push_type"]
            FcmPushLog.logDebug("Handle omni push intent, isRemote = $isRemote")
            val keys = bundle.keySet()
            for (key in keys) {
                FcmPushLog.logDebug("key=" + key + ", value = " + bundle[key])
            }
            if (bundle.containsKey("gameData")
                || bundle.containsKey(
                    "extra_info"
                )
            ) {
                var gameData: String? = null
                var obj = bundle.get("gameData")
                if (obj is String) {
                    gameData = obj
                }
                // gameData is preferred. When it is missing, not a String or blank, extra_info is
                // used instead, and an extra_info that is not a String leaves an empty string in
                // the message.
                if (gameData == null || gameData.isBlank()) {
                    obj = bundle.get("extra_info")
                    gameData = if (obj is String) obj else null
                }
                val message = Message()
                message.gameData = if (gameData == null) "" else gameData
                message.type = if (isRemote) 0 else 1
                message.receiveType = 1
                // Copied to a local val so the null check smart-casts.
                val receiveMessageListener = onReceiveMessageListener
                if (receiveMessageListener != null) {
                    receiveMessageListener.onReceiveMessage(message)
                } else {
                    FcmPushLog.logDebug("Save the game data in cache, wait for set the push sdk listener.")
                    // Only one message is cached; a second tap before a listener is set overwrites
                    // the first.
                    SpUtils.putString(
                        OmniCommonToolInitProvider.appContext, "gameData",
                        message.toJson()
                    )
                }
            }
            if (bundle.containsKey("type")
                && bundle.containsKey(
                    "url"
                )
            ) {
                var intent1: Intent? = null
                val type = bundle["type"] as String
                // url is URL-decoded as UTF-8 before use, so for example a%2Fb becomes a/b.
                val schemeUrl =
                    URLDecoder.decode(
                        bundle["url"] as String,
                        "UTF-8"
                    )
                if ("goStore" == type) { //跳转到商店
                    FcmPushLog.logDebug("跳转到商店，targetPackageName=$schemeUrl")
                    intent1 = Intent()
                    intent1.action = Intent.ACTION_VIEW
                    intent1.data = Uri.parse("market://details?id=$schemeUrl")
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else if ("goWeb" == type) {
                    FcmPushLog.logDebug("跳转到web中，url=$schemeUrl")
                    // A blank url leaves intent1 null, so nothing is started.
                    if (schemeUrl != null && !schemeUrl.isBlank()) {
                        intent1 = Intent()
                        intent1.action = Intent.ACTION_VIEW
                        intent1.data = Uri.parse(schemeUrl)
                        intent1.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                if (intent1 != null) {
                    // If no app can handle the intent, the exception is printed and the push_click
                    // event below is still logged.
                    try {
                        activity.startActivity(intent1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        if (isElvaIntent || isOmniPush) {
            val params = HashMap<String, Any>()
            // alive means the tap came through onNewIntent and awake means it came through
            // onCreate. event_type is remote or local for omni-push and AiHelp for an elva-only
            // intent.
            params["type"] = if (isNewIntent) "alive" else "awake"
            params["event_type"] = if (isOmniPush && isRemote) "remote" else if (isOmniPush && !isRemote) "local" else if (isElvaIntent) "AiHelp" else ""
            // getString returns the default when push_id is stored as a non-String. The fields
            // below use toString, so numeric values are still reported.
            params["push_id"] = bundle.getString("push_id", "")
            val taskid = bundle["taskID"]
            params["taskid"] = taskid?.toString() ?: ""
            val taskname = bundle["taskName"]
            params["taskname"] = taskname?.toString() ?: ""
            val aid = bundle["aid"]
            params["aid"] = aid?.toString() ?: ""
            val extra = bundle["extra"]
            params["extra"] = extra?.toString() ?: ""
            BiReporter.logEventWithParams("push_click", params, false)
        }
    }
}
