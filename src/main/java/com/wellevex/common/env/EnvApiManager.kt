/*
 * Holds nine base URLs and replaces all of them at once when setEnv is given an Environment. Each
 * URL starts at its RELEASE value, so code that reads it before any setEnv call gets the RELEASE
 * host. setEnv writes the new set, logs a summary, reports it to DebugViewManager and only then
 * records currentEnv.
 */
package com.wellevex.common.env

import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType
import com.wellevex.common.debugview.ToolsType
import com.wellevex.common.utils.LogUtils
import kotlin.jvm.JvmStatic

object EnvApiManager {

    /**
     * sdk http base url
     */
    @JvmStatic
    var omniSdkBaseUrl: String = "https://sdk.example"
        private set

    /**
     * omni log base url
     */
    @JvmStatic
     var omniLogBaseUrl: String = "https://log.example"
        private set


    /**
     * gate http base url
     */
    @JvmStatic
    var mtcBaseUrl: String = "https://gate.example"
        private set


    /**
     *
     * login base url
     */
    @JvmStatic
    var wellevexLoginBaseUrl: String = "https://auth.example"
        private set

    /**
     * push
     */
    @JvmStatic
    var pushBaseUrl: String = "https://push-sdk.example"
        private set

    /**
     * This is the only wss address, so it is a WebSocket endpoint; chatHttpsBaseUrl is its HTTPS
     * counterpart on a separate host.
     */
    @JvmStatic
    var chatBaseUrl: String = "wss://imwsgate.example"
        private set


    @JvmStatic
    var chatHttpsBaseUrl: String = "https://imgate.example"
        private set

    /**
     * personal_data_request_url
     */
    @JvmStatic
    var personalDataRequestUrl: String = "https://privacy.example/#/"
        private set

    /**
     * special_personal_data_request_url 特殊地区的隐私入口
     */
    @JvmStatic
    var specialDataRequestUrl: String = "https://privacy-tw.game.example/"

    /**
     * 当前环境
     */
    @JvmStatic
        var currentEnv = Environment.RELEASE
        /**
         * Anyone can read it, but only the last step of setEnv assigns it.
         */
        private set

    /**
     * 设置环境 默认正式版(可根据不同环境设置调试工具显示)
     */
    fun setEnv(env: Environment) {
        // Each branch must assign all nine URLs, because a skipped property keeps the previous
        // environment's value. An Environment value that no branch lists leaves every URL
        // unchanged.
        when (env) {
            Environment.RELEASE -> {
                omniSdkBaseUrl = "https://sdk.example"
                omniLogBaseUrl = "https://log.example"
                mtcBaseUrl = "https://gate.example"
                wellevexLoginBaseUrl = "https://auth.example"
                pushBaseUrl = "https://push-sdk.example"
                chatBaseUrl = "wss://imwsgate.example"
                chatHttpsBaseUrl = "https://imgate.example"
                personalDataRequestUrl = "https://privacy.example/#/"
                specialDataRequestUrl = "https://privacy-tw.game.example/"

            }

            Environment.PREVIEW -> {
                omniSdkBaseUrl = "https://sdk-pre.example"
                omniLogBaseUrl = "https://log.office.example"
                mtcBaseUrl = "https://gate-pre.example"
                wellevexLoginBaseUrl = "https://auth-dev.example"
                pushBaseUrl = "https://pushsdk-pre.example"
                chatBaseUrl = "wss://imwsgate-pre.example"
                chatHttpsBaseUrl = "https://imgate-pre.example"
                personalDataRequestUrl = "https://privacy-pre.example/#/"
                specialDataRequestUrl = "https://privacy-tw-pre.game.example/"


            }

            Environment.TEST -> {
                omniSdkBaseUrl = "https://sdk.office.example"
                omniLogBaseUrl = "https://log.office.example"
                mtcBaseUrl = "https://gate.office.example"
                wellevexLoginBaseUrl = "https://auth-dev.example"
                pushBaseUrl = "https://pushsdk.office.example"
                chatBaseUrl = "wss://imwsgate.office.example"
                chatHttpsBaseUrl = "https://imgate.office.example"
                personalDataRequestUrl = "https://privacy.office.example/#/"
                specialDataRequestUrl = "https://privacy-tw.office.example/"

            }
            // QA1 shares its log host and special privacy URL with TEST, and PREVIEW shares its
            // login host with TEST, so editing one of these strings may need the same edit in
            // another branch.
            Environment.QA1 -> {
                omniSdkBaseUrl = "https://sdk-qa1.example"
                omniLogBaseUrl = "https://log.office.example"
                mtcBaseUrl = "https://gate-qa1.example"
                wellevexLoginBaseUrl = "https://auth-qa.example"
                pushBaseUrl = "https://pushsdk-qa1.example"
                chatBaseUrl = "wss://imwsgate-qa1.example"
                chatHttpsBaseUrl = "https://imgate-qa1.example"
                personalDataRequestUrl = "https://privacy-qa1.example/#/"
                specialDataRequestUrl = "https://privacy-tw.office.example/"

            }
        }

        LogUtils.e("设置Api环境")
        // Builds the label shown in the debug view; any value not listed gets 未知.
        val env2Name = when (env) {
            Environment.RELEASE -> "正式"
            Environment.TEST -> "测试"
            Environment.PREVIEW -> "预发"
            Environment.QA1 -> "QA1"
            else -> "未知"
        }
        // Built after the when, so it reports the URLs now in effect.
        val envUrlInfo = "OmniSdkBaseUrl = $omniSdkBaseUrl" +
                "\nOmniLogBaseUrl = $omniLogBaseUrl" +
                "\nLoginBaseUrl = ${wellevexLoginBaseUrl}" +
                "\nMtcBaseUrl = ${mtcBaseUrl}" +
                "\nPushBaseUrl = ${pushBaseUrl}" +
                "\nChatBaseUrl = ${chatBaseUrl}" +
                "\nChatHttpsBaseUrl = ${chatHttpsBaseUrl}" +
                "\nPersonalDataRequestUrl = ${personalDataRequestUrl}" +
                "\nSpecialPersonalDataRequestUrl = ${specialDataRequestUrl}" +
                "\nenv = $env2Name"

        LogUtils.e(envUrlInfo)
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.ENV_URL, envUrlInfo)
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.ENV, env2Name)
        // Passes the ordinal, so reordering or inserting Environment constants changes the number
        // sent for the same environment.
        DebugViewManager.changeEnv(env.ordinal)
        // Set last, so the calls above still see the previous environment. If any of them throws,
        // currentEnv keeps its old value while the URLs have already switched.
        currentEnv = env
    }
}
