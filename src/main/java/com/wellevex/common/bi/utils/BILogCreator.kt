/*
 * Builds BI log records as JSON strings. createCommonData gathers app, device and network fields
 * into a new map on each call. Callers pass that map to createBILog, which copies it, merges extra
 * fields for one event, adds type, time and id fields, and serializes the result. A ThreadLocal
 * gives each thread its own SimpleDateFormat, because that class keeps mutable state while
 * formatting.
 */
package com.wellevex.common.bi.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.wellevex.common.bi.constant.BILogKey
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.HarmonyUtils
import com.wellevex.common.utils.NetworkState
import com.wellevex.common.utils.NetworkStateManager
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class BILogCreator {

    companion object {

        /**
         * 日期格式化，统一使用 GMT+0 时区
         */
        private val timeFormatThreadLocal = object : ThreadLocal<DateFormat>() {

            // Runs on the first get() in each thread, so each thread sets up its own pattern and
            // zone once.
            override fun initialValue(): DateFormat {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                format.timeZone = TimeZone.getTimeZone("GMT+0")
                return format
            }
        }

        /**
         * 网络状态
         */
        @JvmStatic
        fun getNetStatusCode(status: NetworkState): Int {
            // The when is used as a value and has no else, so a new NetworkState entry stops
            // compilation until it gets a code.
            return when (status) {
                NetworkState.STATE_DISCONNECTED -> 0
                NetworkState.STATE_WIFI -> 1
                NetworkState.STATE_MOBILE -> 2
                NetworkState.STATE_UNKNOWN -> 3
            }
        }

        /**
         * 获取通用数据
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun createCommonData(context: Context): MutableMap<String, Any> {
            val infoMap = HashMap<String, Any>()

            // Throws NameNotFoundException if the package lookup fails; @Throws declares it to
            // Java callers. metaData is null when the manifest has no meta-data, which the ?.
            // handles.
            val metaData = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            ).metaData
            // Falls back to "app" both when meta-data is absent and when the key is missing.
            val client = metaData?.getString("com.wellevex.nosdk.config.ClientType", "app") ?: "app"

            infoMap[BILogKey.CLIENT] = client
            infoMap[BILogKey.PLATFORM] = "ANDROID"

            // Only Huawei devices that report HarmonyOS get the "/HarmonyOs-" suffix and version;
            // all other devices get the plain system version.
            infoMap[BILogKey.OS] = (DeviceUtils.getSystemVersion()
                    + (if ("HUAWEI".equals(Build.MANUFACTURER, ignoreCase = true)
                    && HarmonyUtils.isHarmonyOs()
                ) "/HarmonyOs-" + HarmonyUtils.getHarmonyOsVersion() else ""))

            // Passing false gives the short standard-time name, even while daylight saving is in
            // effect.
            infoMap[BILogKey.TIME_ZONE] = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
            infoMap[BILogKey.SYSTEM_LANGUAGE] = Locale.getDefault().language

            infoMap[BILogKey.CLIENT_VERSION] = DeviceUtils.getVersionName(context)

            infoMap[BILogKey.ANDROID_ID] = DeviceUtils.getAndroidID(context)
            infoMap[BILogKey.DEVICE_MODEL] = DeviceUtils.getDeviceBrand() + " " + DeviceUtils.getDeviceModel()
            infoMap[BILogKey.SCREEN_WIDTH] = DeviceUtils.getRealWidth(context)
            infoMap[BILogKey.SCREEN_HEIGHT] = DeviceUtils.getRealHeight(context)
            infoMap[BILogKey.PACKAGE_NAME] = context.packageName

            // Stores the code from getNetStatusCode, for example 1 for Wi-Fi. It is read once when
            // the common map is built, not again for each log.
            infoMap[BILogKey.NET_STATUS] = getNetStatusCode(NetworkStateManager.getNetworkState(context))
            return infoMap
        }

        /**
         * 创建完整的bi log
         */
        @JvmStatic
        fun createBILog(
            logType: String,
            commonData: Map<String, Any>,
            extraData: Map<String, Any>?,
            deviceInfo: String,
            objectHashCode: Int
        ): String {
            // Any exception while building is caught and turned into an empty string, so callers
            // must treat "" as a record that was not built.
            return try {
                // 拷贝数据，避免全局参数修改
                val copyData = JSONObject(commonData)

                // 额外参数
                if (extraData != null && extraData.isNotEmpty()) {
                    // Extra entries overwrite common keys with the same name. The type, time and
                    // id fields put below overwrite both.
                    extraData.forEach { (key, value) ->
                        copyData.put(key, value)
                    }
                }

                // 日志类型
                copyData.put(BILogKey.LOG_TYPE, logType)

                // UNIX时间戳
                val now = Date()
                // Integer division truncates to whole seconds, so 12999 ms gives 12. The same now
                // is reused for the formatted time and the unique id, so all three fields agree.
                copyData.put(BILogKey.TIMESTAMP, now.time / 1000)

                // 时间
                copyData.put(BILogKey.LOG_TIME, timeFormatThreadLocal.get()?.format(now))

                // 唯一ID
                copyData.put(BILogKey.LOG_CONTENT_UNIQUE_ID, logType + deviceInfo + now.time + objectHashCode)

                // 结果
                copyData.toString()
            } catch (e: Exception) {
                ""
            }
        }
    }
}
