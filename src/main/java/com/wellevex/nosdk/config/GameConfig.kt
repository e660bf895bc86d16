/*
 * Holds process-wide SDK settings in a singleton whose fields start at built-in defaults and are
 * mostly replaced by init, which reads the application's manifest meta-data once a Context is
 * available. init fills manifestConfig first, then reads the remaining keys, derives some values
 * from ones read earlier, and writes one value into EnvApiManager. Other code reads and may
 * reassign the public fields directly, and setGameId is a separate path that parses the game id
 * from text. toString gathers most settings into one string for logging.
 */
package com.wellevex.nosdk.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.utils.ClassCheckUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.GameLanguage
import com.wellevex.nosdk.channel.ChannelType

@Suppress("MemberVisibilityCanBePrivate", "unused")
object GameConfig {

    const val DEFAULT_CLIENT_TYPE = "app"

    var debug = false
    /**
     * Zero means no id was set or parsed, since init and setGameId both fall back to it.
     */
    var gameId: Int = 0

    //default is null
    var gameLanguage: GameLanguage? = null

    /**
     * Starts false here, but init defaults it to true when the manifest key is absent.
     */
    var isEnableCaptcha = false

    var aiHelpConfig: AIHelpConfig? = null

    var gameBIUploadAction: String = ""

    /** default is true */
    var isEnableFacebookLogin = true
    /** default is true */
    var isEnableGoogleLogin = true
    /** default is true */
    var isEnableWellevex163Login = true
    /** default is true */
    var isEnableSnapChatLogin = true
    /** default is false */
    var isEnableGoogleSavedGames = false

    var isEnableGetFacebookFriends = false

    var loginContainerBackgroundOpacity :Float = 0.5f

    //静默模式
    var isSilentMode = false

    var payChannel: ChannelType = ChannelType.PAY_GOOGLE_BILLING

    var isSamsungPayTestMode  = false

    //隐藏支付界面的loading
    var isHidePayLoading  = false

    /**
     * Filled by init before any other key is read, and its fields can only be changed through
     * loadFromBundle.
     */
    val manifestConfig = ManifestConfig()

    var lineChannelID = ""

    var isTaiWanSdk = false

    /**
     * Blank or null input leaves gameId untouched, while unparsable text such as "12a" resets it
     * to 0, and "1001" gives 1001.
     */
    fun setGameId(gameIdStr: String?) {
        if (gameIdStr.isNullOrBlank()) {
            return
        }
        gameId = try {
            Integer.parseInt(gameIdStr)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    var packageName: String = ""

    var gameKey: String = ""

    var enableSentry = true

    var clientType: String = DEFAULT_CLIENT_TYPE

    var isAllowSellTips = true

    var useGameDefinePrivacy = false

    var webStoreAuthDomainWhitelist: ArrayList<String> = arrayListOf()

    var isShowLinkedChannelInfoWithGuest: Boolean = false

    var enableChat = false

    var enableWebPay = true

    /**
     * Reads meta-data with GET_META_DATA; if the application declares none, only packageName
     * changes and every other field keeps its current value.
     */
    fun init(context: Context) {
        packageName = context.packageName
        var metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        if (null == metaData) {
            LogUtils.d("The manifest metaData is null.")
            return
        }

        manifestConfig.loadFromBundle(metaData)

        debug = metaData.getBoolean("com.wellevex.nosdk.config.Debug", false)
        // Bundle.getInt returns 0 when the key is absent or is not stored as an integer.
        gameId = metaData.getInt("com.wellevex.nosdk.config.GameID")
        gameKey = metaData.getString("com.wellevex.nosdk.config.GameKey", "")
        isEnableCaptcha = metaData.getBoolean("com.wellevex.nosdk.config.EnableCaptcha", true)

        gameBIUploadAction = metaData.getString("com.wellevex.nosdk.config.GameBIUploadAction", "")
        // Must run after gameId is read: with no action set and gameId 1001, the value becomes
        // "sdk.game_1001".
        if (gameBIUploadAction.isBlank()) {
            gameBIUploadAction = "sdk.game_$gameId"
            LogUtils.e("assets/omnisdk_config com.wellevex.nosdk.config.GameBIUploadAction is null. Use '$gameBIUploadAction' as the value of com.wellevex.nosdk.config.GameBIUploadAction")
        }
        //aihelp config
        run aihelp@ {
            val aihelpAppKey =metaData.getString("com.wellevex.nosdk.config.AIHelpAppKey")
            val aihelpDomain =metaData.getString("com.wellevex.nosdk.config.AIHelpDomain")
            val aihelpAppId = metaData.getString("com.wellevex.nosdk.config.AIHelpAppId")
            // All three keys must be non-blank and the AIHelp class must be on the classpath,
            // otherwise aiHelpConfig keeps its previous value, null by default.
            if (aihelpAppKey.isNullOrBlank() || aihelpDomain.isNullOrBlank() || aihelpAppId.isNullOrBlank()) {
                return@aihelp
            }
            if(ClassCheckUtils.classIsExist("net.aihelp.init.AIHelpSupport")) {
                aiHelpConfig = AIHelpConfig(aihelpAppKey, aihelpDomain, aihelpAppId)
            }
        }

        isEnableFacebookLogin = metaData.getBoolean("com.wellevex.nosdk.config.EnableFacebookLogin", true)
        isEnableGoogleLogin = metaData.getBoolean("com.wellevex.nosdk.config.EnableGoogleLogin", true)
        isEnableWellevex163Login = metaData.getBoolean("com.wellevex.nosdk.config.EnableWellevex163Login", true)
        isEnableSnapChatLogin = metaData.getBoolean("com.wellevex.nosdk.config.EnableSnapChatLogin", true)
        // Snapchat login is forced off below API level 21 even when the manifest enables it.
        if (isEnableSnapChatLogin) {
            if (Build.VERSION.SDK_INT < 21) {
                LogUtils.e("The game set the isEnableSnapChatLogin true, But Expected Android API level 21+ but was ${Build.VERSION.SDK_INT}, so make it false")
                isEnableSnapChatLogin = false
            }
        }

        isEnableGoogleSavedGames = metaData.getBoolean("com.wellevex.nosdk.config.EnableGoogleSavedGames", false)
        isEnableGetFacebookFriends = metaData.getBoolean("com.wellevex.nosdk.config.EnableGetFacebookFriends", false)
        try {
            // The opacity is read as text and then parsed, so text that fails parsing leaves the
            // previous value in place, 0.5 unless already changed.
            loginContainerBackgroundOpacity = metaData.getString("com.wellevex.nosdk.config.LoginContainerBackgroundOpacity", "0.5").toFloat()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isSilentMode = metaData.getBoolean("com.wellevex.nosdk.config.SilentMode", false)

        // 1 selects Samsung, 2 selects Amazon, and 0, a missing key or any other number selects
        // Google Billing.
        when (metaData.getInt("com.wellevex.nosdk.config.PayChannel", 0)) {
            1 -> payChannel = ChannelType.PAY_SAMSUNG_IAP
            2 -> payChannel = ChannelType.PAY_AMAZON_IAP
            else -> payChannel = ChannelType.PAY_GOOGLE_BILLING
        }

        isSamsungPayTestMode = metaData.getBoolean("com.wellevex.nosdk.config.SamsungPayTestMode", false)
        isHidePayLoading = metaData.getBoolean("com.wellevex.nosdk.config.HidePayLoading", false)

        lineChannelID = metaData.getString("com.wellevex.nosdk.config.LineChannelID", "")
        isTaiWanSdk = metaData.getBoolean("com.wellevex.nosdk.config.TaiWanSdk", false)

        enableSentry = metaData.getBoolean("com.wellevex.nosdk.config.EnableSentry", true)

        val customSpecialDataRequestUrl = metaData.getString("com.wellevex.nosdk.specialDataRequestUrl", "")
        // Assigned even when empty, so it replaces any URL that EnvApiManager held before init.
        EnvApiManager.specialDataRequestUrl = customSpecialDataRequestUrl

        //自定义渠道类型
        clientType = metaData.getString("com.wellevex.nosdk.config.ClientType", DEFAULT_CLIENT_TYPE)

        isAllowSellTips = metaData.getBoolean("com.wellevex.nosdk.config.AllowSell", true)

        // The two built-in domains are appended before any from the manifest, onto whatever the
        // list already holds.
        webStoreAuthDomainWhitelist.add(".letsplayuno.com")
        webStoreAuthDomainWhitelist.add(".wellevex163.com")

        val customWebStoreAuthDomainWhitelist = metaData.getString("com.wellevex.nosdk.config.WebStoreAuthDomainWhitelist", "")
        if (!customWebStoreAuthDomainWhitelist.isBlank()) {
            // The list is comma-separated and entries are not trimmed: "a.com,,b.com" adds a.com
            // and b.com and skips the blank middle entry, while " b.com" would keep its leading
            // space.
            customWebStoreAuthDomainWhitelist.split(",").forEach {
                if (!it.isBlank()) {
                    webStoreAuthDomainWhitelist.add(it)
                }
            }
        }

        isShowLinkedChannelInfoWithGuest = metaData.getBoolean("com.wellevex.nosdk.config.IsShowLinkedChannelInfoWithGuest", false)
        LogUtils.d("isShowLinkedChannelInfoWithGuest: $isShowLinkedChannelInfoWithGuest")

        enableChat = metaData.getBoolean("com.wellevex.nosdk.config.EnableChat", false)
    }

    /**
     * Includes specialDataRequestUrl taken from EnvApiManager, but leaves out packageName, gameKey
     * and several flags such as enableSentry and enableWebPay.
     */
    override fun toString(): String {
        return "GameConfig(debug=$debug, gameId=$gameId, gameLanguage=$gameLanguage, isEnableCaptcha=$isEnableCaptcha, aiHelpConfig=$aiHelpConfig, gameBIUploadAction='$gameBIUploadAction', isEnableFacebookLogin=$isEnableFacebookLogin, isEnableGoogleLogin=$isEnableGoogleLogin, isEnableWellevex163Login=$isEnableWellevex163Login, isEnableSnapChatLogin=$isEnableSnapChatLogin, isEnableGoogleSavedGames=$isEnableGoogleSavedGames, isEnableGetFacebookFriends=$isEnableGetFacebookFriends, loginContainerBackgroundOpacity=$loginContainerBackgroundOpacity, isSilentMode=$isSilentMode, payChannel=$payChannel, isSamsungPayTestMode=$isSamsungPayTestMode, isHidePayLoading=$isHidePayLoading, manifestConfig=$manifestConfig, lineChannelID=$lineChannelID, isTaiWanSdk=$isTaiWanSdk, specialDataRequestUrl=${EnvApiManager.specialDataRequestUrl}, clientType=$clientType, webStoreAuthDomainWhitelist=$webStoreAuthDomainWhitelist, enableChat=$enableChat)"
    }

}
