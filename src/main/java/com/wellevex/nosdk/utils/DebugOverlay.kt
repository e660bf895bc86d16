/*
 * Shows a floating debug panel through DebugViewManager and feeds it SDK logs, configuration dumps
 * and manifest meta-data. The shared flag `enabled` ties everything together: showDebugOverlay
 * sets it once its checks pass, then sends the game config and app info, and logDebug, logRequest
 * and logResponse forward text only while it is true. So showDebugOverlay must run before those
 * calls produce anything, and hideDebugOverlay turns them off again. setThirdPartLogEnabled works
 * apart from the panel and switches debug logging in the Facebook SDK and in AppsFlyerLogger.
 */
package com.wellevex.nosdk.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType
import com.wellevex.common.debugview.ToolsType
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.utils.ClassCheckUtils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.logevent.appsflyer.AppsFlyerLogger

/**
 * @desc    显示悬浮球，获取Sdk运行Log
 */
object DebugOverlay {
    /**
     * Set only by showDebugOverlay after all its checks pass, and cleared only by
     * hideDebugOverlay; a second show while it is true returns before re-initialising or
     * re-logging.
     */
    private var enabled : Boolean = false

    /**
     * Checks in order that the manifest requests SYSTEM_ALERT_WINDOW, that the panel is not
     * already shown, and that the device is above KitKat; any failed check returns with `enabled`
     * unchanged.
     */
    @JvmStatic
    fun showDebugOverlay(activity: Activity){
        val packageInfo: PackageInfo?
        try {
            // GET_PERMISSIONS is what fills requestedPermissions. A null array (no permissions
            // declared) makes the `!= true` test pass, so it is treated the same as a missing
            // permission.
            packageInfo = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            if (packageInfo!= null && packageInfo.requestedPermissions?.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) != true){
                LogUtils.e("没有SYSTEM_ALERT_WINDOW权限，无法显示Debug悬浮球");
                return
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the permission check is skipped and the method carries
            // on to show the panel.
            e.printStackTrace();
        }

        if (enabled){
            return
        }
        // API 19 and below return without setting `enabled`, so each later call goes through the
        // same checks again and returns here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return
        }
        enabled = true
        DebugViewManager.init()
        // Passes the ordinal of the current environment enum, so reordering that enum changes the
        // number the panel receives.
        DebugViewManager.show(activity, EnvApiManager.currentEnv.ordinal)
        logGameConfig()
        logAppInfo(activity)
    }

    /**
     * Timestamped normal log; messages sent before showDebugOverlay or after hideDebugOverlay are
     * dropped, not queued.
     */
    @JvmStatic
    fun logDebug(log:String){
        if (enabled){
            DebugViewManager.logWithTime(LogType.NORMAL_LOG, log)
        }
    }

    /**
     * Goes through logDebug, so it shares the same `enabled` gate and only adds a fixed prefix.
     */
    @JvmStatic
    fun logApiCall(log:String){
        logDebug("调用接口："+log);
    }

    /**
     * A null header prints as "null" through string concatenation; both maps are rendered with
     * their toString.
     */
    @JvmStatic
    fun logRequest(url: String, header: Map<String,String>?, param: Map<String,Any?>){
        if (enabled) {
            DebugViewManager.logWithTime(LogType.NET_LOG, "SdkApiRequest\nUrl: " + url + "\nHeader: " + header + "\nParams: " + param)
        }
    }

    /**
     * A null response prints as "null"; the success flag is written into the first line of the
     * entry.
     */
    @JvmStatic
    fun logResponse(url: String, response:String?, success:Boolean){
        if (enabled) {
            DebugViewManager.logWithTime(LogType.NET_LOG, "SdkApiResponse<success:" + success + ">\nurl: " + url + "\nresponse: " + response)
        }
    }

    /**
     * Reads the current SdkConfigStore values into one entry under INIT_CONFIG. Unlike the other
     * public log methods, it does not read `enabled` before calling logIgnoreInit.
     */
    @JvmStatic
    fun logServerInitConfig(){
        val appConfig = SdkConfigStore
        val log = "服务器返回的初始化配置：" + "\n" +
                "LoginMode: " + appConfig.loginMode + "\n" +
                "GamesSwitch: " + appConfig.gamesSwitch + "\n" +
                "LoginChannels: " + appConfig.loginChannels + "\n" +
                "AgeGateConfig: " + appConfig.ageGateItems + "\n" +
                "GuestLogoutSwitch: " + appConfig.guestLogoutSwitch + "\n" +
                "DeepLinkSwitch: " + appConfig.deepLinkSwitch + "\n" +
                "LawRegion: " + appConfig.lawRegion + "\n" +
                "DoNotSellSwitch: " + appConfig.doNotSellSwitch + "\n" +
                "DeleteAccountSwitch: " + appConfig.deleteSwitch + "\n" +
                "Group: " + appConfig.group
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.INIT_CONFIG, log)
    }

    /**
     * Snapshots GameConfig under LOGIN_CONFIG. The three pay lines each compare the one payChannel
     * value, so at most one of them reads on. For example, PAY_GOOGLE_BILLING turns on only the
     * Google line.
     */
    private fun logGameConfig(){
        val log = "GameID: ${GameConfig.gameId}" + "\n" +
                "GameKey: ${GameConfig.gameKey}" + "\n" +
                "Language：${GameConfig.gameLanguage}" + "\n" +
                "AIHelp客服功能：" + (if (GameConfig.aiHelpConfig!=null) "开启" else "关闭") + "\n" +
                "\n" +
                "登录配置：" + "\n" +
                "静默模式：" + (if (GameConfig.isSilentMode) "开启" else "关闭") + "\n" +
                "登录渠道配置：" + "\n" +
                "\t\t\t\t谷歌登录：${GameConfig.isEnableGoogleLogin}" + "\n" +
                "\t\t\t\tFacebook登录：${GameConfig.isEnableFacebookLogin}" + "\n" +
                "\t\t\t\tSnapChat登录：${GameConfig.isEnableSnapChatLogin}" + "\n" +
                "\t\t\t\tAcme登录：${GameConfig.isEnableWellevex163Login}" + "\n" +
                "支付配置：" + "\n" +
                "支付Loading配置：" + (if (GameConfig.isHidePayLoading) "开启" else "关闭") + "\n" +
                "\t\t\t\t三星支付：${if (GameConfig.payChannel == ChannelType.PAY_SAMSUNG_IAP) "开启" else "关闭"}；测试模式：${GameConfig.isSamsungPayTestMode}" + "\n" +
                "\t\t\t\t谷歌支付：${if (GameConfig.payChannel == ChannelType.PAY_GOOGLE_BILLING) "开启" else "关闭"}" +"\n" + "\n" +
                "\t\t\t\t亚马逊支付：${if (GameConfig.payChannel == ChannelType.PAY_AMAZON_IAP) "开启" else "关闭"}" +"\n"+ "\n" +
                "其他配置：" + "\n" +
                "谷歌云存档：${GameConfig.isEnableGoogleSavedGames}" + "\n" +
                "Facebook好友列表：${GameConfig.isEnableGetFacebookFriends}" + "\n" +
                "GameBIUploadAction：" + GameConfig.gameBIUploadAction + "\n" +
                "ClientType：" + GameConfig.clientType

        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.LOGIN_CONFIG, log)
    }

    /**
     * The first block uses only DeviceUtils and the package name and is always sent. The later
     * blocks need manifest meta-data and are skipped entirely when there is none.
     */
    private fun logAppInfo(context: Context) {
        val appVer = DeviceUtils.getVersionName(context)
        val code: Int = DeviceUtils.getVersionCode(context)
        val appInfo = "系统版本：" + "Android " + DeviceUtils.getSystemVersion() + "\n" +
                "应用Version: $appVer" + "\n" +
                "应用code：$code" + "\n" +
                "包体Type：release" + "\n" +
                "包名：" + context.packageName
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.NORMAL_CONFIG, appInfo)

        // GET_META_DATA is required for info.metaData to be filled rather than null.
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val metaData = info.metaData
        if (metaData == null) {
            LogUtils.d("The manifest metaData is null.")
            return
        }

        // A meta-data key missing from the Bundle gives null from getString, which prints as
        // "null". getBoolean falls back to false, so a missing flag shows as false.
        val googleInfo = (
            "AppId：${metaData.getString("com.google.android.gms.games.APP_ID")}" + "\n" +
                "ServerClientId：${metaData.getString("com.wellevex.nosdk.google.WEB_CLIENT_ID")}" + "\n" +
                "依赖库版本：19.2.0"
            )
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.GOOGLE_CONFIG, googleInfo)

        val fbInfo = (
            "AppId：${metaData.getString("com.facebook.sdk.ApplicationId")}" + "\n" +
                "是否可以获取好友列表：${metaData.getBoolean("com.wellevex.nosdk.config.EnableGetFacebookFriends")}" + "\n" +
                "依赖库版本：16.2.0"
            )
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FB_CONFIG, fbInfo)


        // 是否自动记录应用程序事件
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FB_AUTO_LOG_APP_EVENT, "${metaData.getBoolean("com.facebook.sdk.AutoLogAppEventsEnabled",false)}")
        // 是否启用广告 ID 收集
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FB_COLLECT_AD_ID, "${metaData.getBoolean("com.facebook.sdk.AdvertiserIDCollectionEnabled",false)}")


        // Shows the AppsFlyer dev key read from the manifest, or "null" when that key is absent.
        val afInfo = (
            "DevKey：${metaData.getString("com.wellevex.nosdk.APPS_FLYER_DEV_KEY")}" + "\n" +
                "依赖库版本：6.13.0"
            )
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.AF_CONFIG, afInfo)

        // Holds fixed text only and reads nothing from the manifest.
        val firebaseInfo = (
                "依赖库版本：32.5.0"
                )
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FIREBASE_CONFIG, firebaseInfo)

        val aiHelpInfo = (
            "AppKey：${metaData.getString("com.wellevex.nosdk.config.AIHelpAppKey")}" + "\n" +
                "Domain：${metaData.getString("com.wellevex.nosdk.config.AIHelpDomain")}" + "\n" +
                "AppId：${metaData.getString("com.wellevex.nosdk.config.AIHelpAppId")}"  + "\n" +
                "依赖库版本：3.4.2"
            )
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.AI_HELP_CONFIG, aiHelpInfo)

        val snapChatInfo = (
                "ClientId：${metaData.getString("com.snapchat.kit.sdk.clientId")}" + "\n" +
                        "RedirectUrl：${metaData.getString("com.snapchat.kit.sdk.redirectUrl")}" + "\n" +
                        "依赖库版本：1.10.0"
                )
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.SNAPCHAT_CONFIG, snapChatInfo)
    }

    /**
     * Clears the flag before hiding, so the log methods stop forwarding from this point. Calling
     * it when nothing is shown does nothing.
     */
    @JvmStatic
    fun hideDebugOverlay() {
        if (!enabled) {
            return
        }
        enabled = false
        DebugViewManager.hide()
    }

    /**
     * The parameter `enabled` shadows the overlay field of the same name, so this method never
     * reads or changes the panel state. The Facebook branch is skipped when FacebookSdk is not on
     * the classpath; the AppsFlyer call runs either way.
     */
    @JvmStatic
    fun setThirdPartLogEnabled(enabled: Boolean){
        if (ClassCheckUtils.classIsExist("com.facebook.FacebookSdk")){
            LogUtils.d("setThirdPartSdkLogEnable to set facebook debug $enabled")
            if (enabled){
                FacebookSdk.setIsDebugEnabled(true);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
            }else{
                // Only the debug flag is cleared; logging behaviours added by an earlier enable
                // call stay registered.
                FacebookSdk.setIsDebugEnabled(false);
            }
        }

        AppsFlyerLogger.setDebugLog2(enabled)
    }
}
