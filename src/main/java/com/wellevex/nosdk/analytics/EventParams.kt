/*
 * Builds the parameter maps sent with analytics events. Each builder returns a new mutable HashMap
 * from string keys to values, which callers such as AppOnlineTimeManager hand to
 * BiLogger.logSdkEventWithParams. Many builders start from a simpler one and add keys with also;
 * for example, stepErrorParams is codeMessageParams plus a step key. The maps take no null values,
 * so nullable strings are stored as empty strings. SDK-specific fields go in a nested map under
 * add_omni_sdk_info.
 */
package com.wellevex.nosdk.analytics

import android.content.Context
import com.alibaba.fastjson.JSON
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.bean.AppOnlineTime
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.web.OmniWebOptions
import org.json.JSONArray
import kotlin.jvm.JvmStatic

/**
 * Wrapper all event parameters, and create the params conveniently.
 */
class EventParams {
    companion object {

        @JvmStatic
        fun onlineTimeParams(appOnlineTime: AppOnlineTime): MutableMap<String, Any> = hashMapOf<String, Any>(
            "onlinetime" to appOnlineTime.onlineTime
        ).also {
            // Optional fields are left out rather than sent empty: a blank account id or a channel
            // of -1 drops its key. Example: an AppOnlineTime with account "", 300 seconds and
            // channel -1 yields only onlinetime = 300.
            if (appOnlineTime.accountId.isNotBlank()) {
                it["sdk_account_id"] = appOnlineTime.accountId
            }
            if (appOnlineTime.channel != -1) {
                it["channel"] = appOnlineTime.channel
            }
        }

        @JvmStatic
        fun activeTimeParams(activeTime: Int): MutableMap<String, Any> = hashMapOf<String, Any>(
            "activetime" to activeTime
        )

        @JvmStatic
        fun onlineTimeUserParams(
            onlineTime: AppOnlineTime,
            user: User?,
            from: String
        ): MutableMap<String, Any> = onlineTimeParams(onlineTime).also {
            // A non-null user overwrites both keys set by onlineTimeParams, even with a blank
            // account id; with a null user those keys keep their earlier values or stay absent.
            user?.let { u ->
                it["sdk_account_id"] = u.accountId
                it["channel"] = u.loginChannel
            }
            // The caller's source label goes in the nested add_omni_sdk_info map, not at the top
            // level.
            it["add_omni_sdk_info"] = hashMapOf<String, Any>(
                "from" to from
            )
        }

        /**
         * The boolean is sent as a number: true becomes 1 and false becomes 0.
         */
        @JvmStatic
        fun installParams(channelId: Int, installLoginApp: Boolean): MutableMap<String, Any> = hashMapOf<String, Any>(
            "channel_id" to channelId,
            "install_login_app" to if (installLoginApp) 1 else 0
        )

        /**
         * Adds the login duration to installParams; its unit is whatever the caller measured.
         */
        @JvmStatic
        fun installTimeParams(channelId: Int, loginConsumeTime: Long, installLoginApp: Boolean): MutableMap<String, Any> =
            installParams(channelId, installLoginApp).also {
                it["login_consume_time"] = loginConsumeTime
            }

        @JvmStatic
        fun installTimeMessageParams(channelId: Int, loginConsumeTime: Long, installLoginApp: Boolean, msg: String?): MutableMap<String, Any> =
            installParams(channelId, installLoginApp).also {
                it["login_consume_time"] = loginConsumeTime
                it["msg"] = msg ?: ""
            }

        /**
         * params add_omni_sdk_info, installed_app
         */
        @JvmStatic
        fun installedAppsParams(context: Context): MutableMap<String, Any> = hashMapOf<String, Any>().also {
            // Maps each package name to the short name that is reported for it.
            val targets = hashMapOf<String, String>().also { map ->
                map["com.facebook.katana"] = "facebook"
                map["com.facebook.orca"] = "messenger"
                map["com.snapchat.android"] = "snapchat"
                map["com.google.android.youtube"] = "youtube"
            }

            // Only installed packages are added, in the key order of the HashMap, which need not
            // match insertion order. If none is installed, the array is empty but the
            // installed_app key is still present.
            JSONArray().also { array ->
                targets.keys.forEach { packageName ->
                    if (AppUtils.checkAppInstalled(context, packageName)) {
                        array.put(targets[packageName])
                    }
                }
                LogUtils.d("InstalledApp: $array")

                // The JSONArray object itself is stored under add_omni_sdk_info, not a string form
                // of it.
                it["add_omni_sdk_info"] = hashMapOf<String, Any>().also { app ->
                    app["installed_app"] = array
                }
            }
        }

        /**
         * deeplink_id
         */
        @JvmStatic
        fun deeplinkParams(linkID: String): MutableMap<String, Any> = hashMapOf<String, Any>().also {
            // Unlike most builders, the top level holds only the nested add_omni_sdk_info map.
            it["add_omni_sdk_info"] = hashMapOf<String, Any>().apply {
                this["deeplink_id"] = linkID
            }
        }

        /**
         * match_type, deeplink_id, active_id, share_image, link_open_type, link_type
         */
        @JvmStatic
        fun deeplinkMatchParams(
            matchType: String,
            linkID: String,
            activeID: String,
            shareImage: String,
            linkOpenType: String = "",
            linkType: String = ""
        ): MutableMap<String, Any> = hashMapOf<String, Any>().also {
            // All six keys are always written; link_open_type and link_type default to empty
            // strings when not given.
            it["add_omni_sdk_info"] = hashMapOf<String, Any>().apply {
                this["match_type"] = matchType
                this["deeplink_id"] = linkID
                this["active_id"] = activeID
                this["link_open_type"] = linkOpenType
                this["link_type"] = linkType
                this["share_image"] = shareImage

            }
        }

        @JvmStatic
        fun channelParams(channel: Int): MutableMap<String, Any> = hashMapOf<String, Any>(
            "channel" to channel
        )

        @JvmStatic
        fun transferCodeParams(code: String?): MutableMap<String, Any> = hashMapOf<String, Any>(
            "transfercode" to (code ?: "")
        )

        @JvmStatic
        fun stepParams(step: String): MutableMap<String, Any> = hashMapOf<String, Any>(
            "step" to step
        )

        /**
         * Produces the code and msg keys of codeMessageParams plus step.
         */
        @JvmStatic
        fun stepErrorParams(step: String, code: Int, msg: String?): MutableMap<String, Any> =
            codeMessageParams(code, msg).also {
                it["step"] = step
            }

        /**
         * Shared base for several error builders; a null msg becomes "".
         */
        @JvmStatic
        fun codeMessageParams(code: Int, msg: String?): MutableMap<String, Any> = hashMapOf<String, Any>(
            "code" to code,
            "msg" to (msg ?: "")
        )

        @JvmStatic
        fun channelCodeMessageParams(channelId: Int, code: Int, msg: String?): MutableMap<String, Any> =
            codeMessageParams(code, msg).also {
                it["channel_id"] = channelId
            }

        @JvmStatic
        fun actionParams(action: String?, code: Int, msg: String?): MutableMap<String, Any> =
            codeMessageParams(code, msg).also {
                it["action"] = action ?: ""
            }

        @JvmStatic
        fun messageParams(msg: String): MutableMap<String, Any> = hashMapOf<String, Any>(
            "msg" to msg
        )

        /**
         * load_url
         */
        @JvmStatic
        fun urlParams(url: String): MutableMap<String, Any> = hashMapOf<String, Any>(
            "load_url" to url
        )

        /**
         * load_url, load_version
         */
        @JvmStatic
        fun urlVersionParams(url: String, loadVersion: String): MutableMap<String, Any> =
            urlParams(url).also {
                it["load_version"] = loadVersion
            }

        /**
         * load_url, load_version, code, msg
         */
        @JvmStatic
        fun urlVersionErrorParams(url: String, loadVersion: String, code: Int, msg: String): MutableMap<String, Any> =
            urlVersionParams(url, loadVersion).also {
                // The result holds load_url, load_version, code and msg.
                it["code"] = code
                it["msg"] = msg
            }

        /**
         * loadUrlParams, webUrlParams and webParams build the same single load_url key as
         * urlParams.
         */
        @JvmStatic
        fun loadUrlParams(webUrl: String): MutableMap<String, Any> = hashMapOf<String, Any>(
            "load_url" to webUrl
        )

        @JvmStatic
        fun webUrlParams(webUrl: String): MutableMap<String, Any> = hashMapOf<String, Any>(
            "load_url" to webUrl
        )

        @JvmStatic
        fun loadErrorParams(webUrl: String, code: Int, msg: String): MutableMap<String, Any> = hashMapOf<String, Any>(
            "load_url" to webUrl,
            "code" to code,
            "msg" to msg
        )

        /**
         * load_url, code, spend_time, load_version
         */
        @JvmStatic
        fun loadTimeParams(webUrl: String, code: Int, spendTime: Long, version: String): MutableMap<String, Any> =
            hashMapOf<String, Any>(
                "load_url" to webUrl,
                "code" to code,
                "spend_time" to spendTime,
                "load_version" to version
            )

        /**
         * TYPE
         */
        @JvmStatic
        fun typeParams(type: String): MutableMap<String, Any> = hashMapOf<String, Any>(
            "type" to type
        )

        /**
         * CODE
         */
        @JvmStatic
        fun typeCodeParams(type: String, code: Int, msg: String): MutableMap<String, Any> =
            typeParams(type).also {
                // Adds code and msg to the single type key.
                it["code"] = code
                it["msg"] = msg
            }

        /**
         * transfercode comes from transferCodeParams, so a null code is sent as "", and then type
         * is added.
         */
        @JvmStatic
        fun typedParams(transferCode: String?, type: String): MutableMap<String, Any> = transferCodeParams(transferCode).also {
            it["type"] = type
        }

        @JvmStatic
        fun typedErrorParams(transferCode: String?, type: String, code: Int, msg: String?): MutableMap<String, Any> = typedParams(transferCode, type).also {
            it["code"] = code
            it["msg"] = msg ?: ""
        }

        @JvmStatic
        fun webParams(webUrl: String): MutableMap<String, Any> = hashMapOf<String, Any>(
            "load_url" to webUrl
        )

        @JvmStatic
        fun webViewParams(webUrl: String, omniWebOptions: OmniWebOptions): MutableMap<String, Any> =
            hashMapOf<String, Any>(
                "load_url" to webUrl
            ).also {
                // Each enabled option appends a name and a comma, and the last comma is then
                // removed. Example: refresh and back enabled give "reload,back"; with no option
                // enabled the value is an empty string, but the key is still set.
                val sb = StringBuilder().apply {
                    if (omniWebOptions.showRefreshMenuItem) append("reload,")
                    if (omniWebOptions.showShareMenuItem) append("share,")
                    if (omniWebOptions.enableWebBack) append("back,")
                    if (this.isNotEmpty()) deleteCharAt(this.length - 1)
                }.toString()
                it["webview_setting"] = sb
            }

        @JvmStatic
        fun ageGateParams(item: AgeGateItem?): MutableMap<String, Any>? = item?.run {
            // Runs only for a non-null item, so a null item gives a null map rather than an empty
            // one; adult_status takes the item's type.
            hashMapOf<String, Any>(
                "age" to age,
                "adult_status" to type
            )
        }

        @JvmStatic
        fun loadSourceParams(webUrl: String, localSources: Boolean): MutableMap<String, Any> = loadUrlParams(webUrl).also {
            // localSources picks the label: true gives localsources and false gives web.
            it["load_type"] = if (localSources) "localsources" else "web"
        }

        @JvmStatic
        fun loadSourceErrorParams(webUrl: String, localSources: Boolean, code: Int, msg: String): MutableMap<String, Any> = loadSourceParams(webUrl, localSources).also {
            it["code"] = code
            it["msg"] = msg
        }

        @JvmStatic
        fun channelCodeParams(channelId: Int, code: Int): MutableMap<String, Any> = hashMapOf<String, Any>(
            "channel_id" to channelId,
            "code" to code
        )

        /**
         * Adds login_consume_time to the channel_id and code keys of channelCodeParams.
         */
        @JvmStatic
        fun loginTimeCodeParams(channelId: Int, loginConsumeTime: Long, code: Int): MutableMap<String, Any> =
            channelCodeParams(channelId, code).also {
                it["login_consume_time"] = loginConsumeTime
            }

        @JvmStatic
        fun loginTimeCodeMessageParams(channelId: Int, loginConsumeTime: Long, code: Int, msg: String?): MutableMap<String, Any> =
            channelCodeParams(channelId, code).also {
                it["login_consume_time"] = loginConsumeTime
                it["msg"] = msg ?: ""
            }

        /**
         * The pay channel is sent by its channelId, and consumable picks query_type consume,
         * otherwise subscribe.
         */
        @JvmStatic
        fun queryParams(consumable: Boolean, payChannel: ChannelType, ids: IntArray?): MutableMap<String, Any> = hashMapOf<String, Any>(
            "pay_channel_id" to payChannel.channelId,
            "goodsID" to try {
                // The ids are serialised to a JSON array string by fastjson, so [3, 7] becomes
                // "[3,7]"; a null or empty array, or an exception while serialising, gives "".
                if (ids != null && ids.size != 0) JSON.toJSONString(ids) else ""
            } catch (e: Exception) { "" },
            "query_type" to if (consumable) "consume" else "subscribe"
        )

        /**
         * PAYMENT
         */
        @JvmStatic
        fun queryErrorParams(consumable: Boolean, payChannel: ChannelType, ids: IntArray?, type: String, code: Int, msg: String?): MutableMap<String, Any> =
            queryParams(consumable, payChannel, ids).also {
                // These keys are added on top of the three keys from queryParams.
                it["type"] = type
                it["code"] = code
                it["msg"] = msg ?: ""
            }

        @JvmStatic
        fun reGameParams(reGameId: Int): MutableMap<String, Any> = hashMapOf<String, Any>(
            "reGameID" to reGameId
        )

        @JvmStatic
        fun privacyTypeParams(privacyType: Int): MutableMap<String, Any> = hashMapOf<String, Any>(
            "privacy_type" to privacyType
        )

        @JvmStatic
        fun privacyClickParams(privacyType: Int, clickType: Int): MutableMap<String, Any> = hashMapOf<String, Any>(
            "privacy_type" to privacyType,
            "click_type" to clickType
        )

        /**
         * This builder uses the key channel_id, while channelParams uses channel; the two are
         * separate keys in the sent map.
         */
        @JvmStatic
        fun channelIdParams(channelId: Int): MutableMap<String, Any> = hashMapOf<String, Any>(
            "channel_id" to channelId
        )

    }
}
