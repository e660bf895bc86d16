/*
 * Assembles the payload of an ANR report and the user record attached to it. createDefaultEvent
 * fills a new AnrEvent with a random id, app, device and OS contexts, fixed SDK info, a release
 * label and a timestamp. handleUser settles the user id from shared preferences and copies app
 * state flags from the same fastjson object into the user's data map. Both read from the Context,
 * and both take the JSON object that carries device and state fields.
 */
package com.wellevex.nosdk.anrcanary.upload.utils

import android.content.Context

import com.alibaba.fastjson.JSONObject
import com.google.gson.internal.bind.util.ISO8601Utils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.nosdk.anrcanary.upload.protocol.AnrEvent
import com.wellevex.nosdk.anrcanary.upload.protocol.AppInfo
import com.wellevex.nosdk.anrcanary.upload.protocol.Contexts
import com.wellevex.nosdk.anrcanary.upload.protocol.DeviceInfo
import com.wellevex.nosdk.anrcanary.upload.protocol.OsInfo
import com.wellevex.nosdk.anrcanary.upload.protocol.SdkInfo
import com.wellevex.nosdk.anrcanary.upload.protocol.User

import java.util.Date
import java.util.HashMap
import java.util.UUID

class DataUtils {
    companion object {
        @JvmStatic
        fun createDefaultEvent(
            context: Context,
            json: JSONObject,
        ): AnrEvent {
            val event = AnrEvent()
            event.id = UUID.randomUUID().toString()
            val eventContexts = Contexts()
            eventContexts.app = AppInfo(context)
            eventContexts.device = DeviceInfo(context,json)
            eventContexts.os = OsInfo()
            event.contexts = eventContexts
            event.sdk = SdkInfo("com.wellevex.nosdk.anrcanary", "1.0.4")
            val version: String = context.packageName + "@" + DeviceUtils.getVersionName(context) + "+" + DeviceUtils.getVersionCode(context)
            event.release = version
            event.environment = context.packageName
            // Passing true makes ISO8601Utils include milliseconds, and the time is written in UTC
            // with a "Z" suffix.
            event.timestamp = ISO8601Utils.format(Date(), true)
            return event
        }

        @JvmStatic
        fun handleUser(context: Context, user: User?, json: JSONObject): User {
            // A null user is replaced by a new User, and a null data map by a new HashMap, so the
            // returned user always has a data map.
            var user = user ?: User()
            var userId = user.id
            var userData = user.data
            if (userData == null) {
                userData = HashMap()
            }
            // fall back to the stored udid, then to a generated id kept in prefs
            if (userId.isBlank()) {
                // The id chain is the caller's id, then the stored "udid", then the generated id.
                // A freshly generated UUID is written back to preferences, so later reports from
                // the same install keep that id.
                userId = SpUtils.getString(context,"udid")!!
                if (userId.isBlank()) {
                    userId = SpUtils.getString(context,"omni-anr-generate-user-id")
                    if (userId.isBlank()) {
                        userId = UUID.randomUUID().toString()
                        SpUtils.putString(context,"omni-anr-generate-user-id",userId)
                    }
                }
            }
            // The last successful login id is stored under "Account ID" whether or not the user id
            // came from the caller.
            val loginUserId = SpUtils.getString(context,"last_login_success_user_id")
            userData["Account ID"] = loginUserId

            // Each flag is copied as a string under a readable key, overwriting any value the
            // caller put under that key.
            userData["IsAppCreate"] = json.getString("is_app_create")
            userData["IsSdkInit"] = json.getString("is_sdk_init")
            userData["IsSdkLogin"] = json.getString("is_sdk_login")
            userData["IsAdSdkInit"] = json.getString("is_ad_sdk_init")
            userData["CurrentAdInfo"] = json.getString("current_ad_info")
            userData["IsForeground"] = json.getString("is_foreground")
            user.id = userId
            user.data = userData
            return user
        }
    }
}
