/*
 * Hands login and phone information to ContactsManager as Bundles, but only when that class is
 * found at runtime; without it every method does nothing. The login bundle gathers the game id and
 * key from GameConfig, the user's token and account id, the request sid, the SDK version and an
 * AppsFlyer id.
 */
package com.wellevex.nosdk.crop

import android.content.Context
import android.os.Bundle
import com.wellevex.common.utils.ClassCheckUtils
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.contacts.ContactsManager
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

object ContactsReporter {
    /**
     * Checked once, by class name, when this object is first used, so the ContactsManager calls
     * below run only when the class is present.
     */
    private val contactsAvailable = ClassCheckUtils.classIsExist(
        "com.wellevex.nosdk.contacts.ContactsManager"
    )

    /**
     * 配置登录信息
     */
    fun reportLoginInfo(context: Context?, user: User) {
        if (contactsAvailable) {
            val p = Bundle()
            p.putInt(ContactsManager.GAME_ID, GameConfig.gameId)
            p.putString(ContactsManager.GAME_KEY, GameConfig.gameKey)
            p.putString(ContactsManager.TOKEN, user.token)
            p.putString(ContactsManager.ACCOUNT_ID, user.accountId)
            p.putString(ContactsManager.SID, SdkApiRequests.getSid())
            p.putString(ContactsManager.SDK_VERSION, OmniSdkApiManager.getInstance().sdkVersion)
            // With a null context the AppsFlyer id is stored as an empty string instead of being
            // looked up.
            p.putString(
                ContactsManager.APPSFLYER_ID,
                if (context != null) OmniSdkApiManager.getInstance().getAppsFlyerUID(context) else ""
            )
            ContactsManager.configLoginInfo(context, p)
        }
    }

    /**
     * 配置手机信息
     */
    fun reportPhoneInfo(context: Context?, json: JSONObject?) {
        if (contactsAvailable) {
            val p = Bundle()
            // A null json still calls configPhoneInfo, passing an empty bundle with no PHONE_INFO
            // entry.
            if (json != null) {
                p.putString(ContactsManager.PHONE_INFO, json.toString())
            }
            ContactsManager.configPhoneInfo(context, p)
        }
    }

    /**
     * 清除手机信息
     */
    fun clearPhoneInfo(context: Context?) {
        if (contactsAvailable) {
            ContactsManager.clearPhoneInfo(context)
        }
    }
}
