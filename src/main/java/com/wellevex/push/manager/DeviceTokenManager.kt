/*
 * Registers a device push token with the server. register gathers device, app and account fields
 * into one map. buildHeaders derives a signature and a "sid" bucket from that map and PushConfig,
 * and HttpUtils.post sends both. DeviceTokenCallback turns the HTTP outcome into a
 * DeviceTokenListener success or failure, parsing the body with ResponseBean. The only shared
 * state is cachedSid, which buildHeaders fills the first time it computes a bucket and reuses
 * afterwards.
 */
package com.wellevex.push.manager

import androidx.core.app.NotificationManagerCompat
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.GlobalDataManager
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.network.HttpUtils
import com.wellevex.push.bean.ResponseBean
import com.wellevex.push.config.PushConfig
import com.wellevex.push.constant.PushApiUrl
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.zip.CRC32

object DeviceTokenManager {
    interface DeviceTokenListener {
        fun onSuccess(data: JSONObject?)
        fun onFailure(code: Int, msg: String)
    }

    val api = DeviceTokenApi()
    /**
     * Stays empty until buildHeaders computes a bucket. Once set, it is returned on later calls
     * even if PushConfig.appSecret changes.
     */
    var cachedSid: String = ""

    class DeviceTokenApi {

        /**
         * Signs the same map that register posts as the body. A blank PushConfig.appId does not
         * drop the header: "Nosdk-Sign" is still sent, as an empty string.
         */
        fun buildHeaders(data: Map<String, Any?>): Map<String, String> {
            val headers = HashMap<String, String>()
            
            // Nosdk-Sign: HMAC_SHA256(gameKey, data)
            val signature = if (PushConfig.appId.isBlank()) {
                LogUtils.e("GameKey is null or empty.")
                ""
            } else {
                val dataObject = JSONObject(data)
                SecurityUtils.HMAC_SHA256(PushConfig.appId, dataObject.toString())
            }
            headers["Nosdk-Sign"] = signature
            
            // sid: "-1" unless a bucket can be derived from the udid
            val sid = if (GlobalDataManager.isWhitelist()) {
                "-1" // Special whitelist scenario
            } else if (cachedSid.isNotBlank()) {
                cachedSid
            } else if (PushConfig.appSecret.isBlank()) {
                "-1"
            } else {
                // CRC32 of the udid modulo 20, cached for later requests
                val crc = CRC32()
                crc.update(PushConfig.appSecret.toByteArray())
                // crc.value is an unsigned 32-bit value held in a Long, so the remainder is always
                // 0 to 19. For example, a value of 1234567 gives the header "7".
                val sid = (crc.value % 20).toString()
                cachedSid = sid
                sid
            }
            headers["sid"] = sid
             
            return headers
        }

        fun register(
            deviceToken: String,
            accountId: String,
            callback: DeviceTokenListener
        ) {
            // Only PushConfig.appContext is asserted non-null here. "time" is read at call time,
            // so the signed content differs from one request to the next.
            val data = hashMapOf<String, Any>(
                "gameID" to PushConfig.iconResId,
                "token" to deviceToken,
                "udid" to PushConfig.appSecret,
                "aid" to accountId,
                "platform" to 2,
                "country" to PushConfig.countryCode,
                "sysVer" to DeviceUtils.getSystemVersion(),
                "gameVer" to DeviceUtils.getVersionName(PushConfig.appContext!!),
                "time" to System.currentTimeMillis(),
                "isOpen" to NotificationManagerCompat.from(PushConfig.appContext!!).areNotificationsEnabled(),
                "lang" to Locale.getDefault().language,
                "timeZone" to TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
            )

            HttpUtils.post(
                PushApiUrl.setDeviceTokenUrl,
                buildHeaders(data),
                data,
                DeviceTokenCallback(callback)
            )
        }
    }

    class DeviceTokenCallback(val callback: DeviceTokenListener) : HttpUtils.Callback {
        override fun onSuccess(result: String?) {
            // Expects a non-null body. A null one throws before either listener method is called.
            val bean = ResponseBean.format(result!!)
            if (bean.isSuccess) {
                callback.onSuccess(bean.data)
            } else {
                callback.onFailure(bean.code, bean.desc)
            }
        }

        override fun onFailure(code: Int, msg: String?) {
            callback.onFailure(code, msg!!)
        }
    }
}
