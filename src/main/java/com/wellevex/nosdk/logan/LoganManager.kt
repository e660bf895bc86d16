package com.wellevex.nosdk.logan

import android.content.Context
import com.dianping.logan.Logan
import com.dianping.logan.LoganConfig
import com.wellevex.common.teatool.ObfucateStringUtil
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.common.utils.UDIDUtils
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.callback.OnUploadLogListener
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object LoganManager {

    /**
     * Dates must match the day part of Logan's file names, because LogUploader selects files by
     * substring; Locale.US keeps the digits ASCII.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private var initialized = false
    private var uploader: LogUploader? = null
    private var uploading = false

    @JvmStatic
    fun setUploading(uploading: Boolean) {
        LoganManager.uploading = uploading
    }

    /**
     * Only the first call takes effect; later calls are ignored, even with a different
     * maxFileSizeInMB.
     */
    fun init(context: Context, maxFileSizeInMB: Int) {
        if (initialized) {
            return
        }
        if (maxFileSizeInMB <= 0) {
            throw IllegalArgumentException("Logan max file size must > 0 M")
        }
        initialized = true
        val path = context.filesDir.absolutePath + File.separator + "omni_logan"
        // The same 16-character digest of package name and seed is passed as both key and IV, so
        // both are 16 bytes.
        val key = SecurityUtils.MD5_16Bit(context.packageName + "|" + getEncryptSeed())
        val config = LoganConfig.Builder()
                .setCachePath(context.filesDir.absolutePath)
                .setPath(path)
                .setEncryptKey16(key.toByteArray())
                .setEncryptIV16(key.toByteArray())
                .setMaxFile(maxFileSizeInMB)
                .build()
        Logan.init(config)
        uploader = LogUploader()
        reportDeviceInfo(context)
        LogUtils.d("初始化Logan完成")
    }

    private fun reportDeviceInfo(context: Context) {
        if (!initialized) {
            return
        }
        // The "sdk" entry is appended when the UDID callback fires, so it can arrive after other
        // entries.
        UDIDUtils.getUDID(context) { udId ->
            val info = JSONObject()
            info.put("platform", "ANDROID")
            info.put("sv", OmniSdkApiManager.getSdkVersion())
            info.put("os", DeviceUtils.getSystemVersion())
            info.put("lang", DeviceUtils.getLanguage())
            info.put("dModel", DeviceUtils.getDeviceModel())
            info.put("udid", udId)
            appendLog("sdk", info.toString())
            LogUtils.d("添加Logan参数：sdk => $info")
        }
    }

    fun appendLog(key: String?, value: String?) {
        if (!initialized) {
            return
        }
        // Null or blank keys and values are dropped without any error.
        if (key.isNullOrBlank() || value.isNullOrBlank()) {
            return
        }
        Logan.appendInfo(key, value)
    }

    fun writeLogWithLevel(log: String, level: Int) {
        if (!initialized) {
            return
        }
        Logan.w(log, level)
    }

    fun uploadLogs(uploadDays: Array<String>, onUploadLogListener: OnUploadLogListener) {
        uploader?.uploadLogFiles(uploadDays, onUploadLogListener)
    }

    /**
     * Failure codes: -4 not initialized, -5 upload already running, -3 day count outside 1..7.
     */
    fun uploadRecentDays(maxDays: Int, listener: OnUploadLogListener) {
        if (!initialized) {
            listener.onUploadFailed(-4, "Init Logan first.")
            return
        }
        val innerListener = UploadCallbackWrapper(listener)
        // Early failures go to the raw listener, so the running upload's flag stays set.
        if (uploading) {
            listener.onUploadFailed(-5, "Logan is uploading.")
            return
        }
        // The flag is set before the range check, so the else branch must clear it again.
        setUploading(true)
        if (maxDays in 1..7) {
            val today = Date()
            val dayInMillis = TimeUnit.DAYS.toMillis(1)
            // Calculate upload dates.
            val dates = Array(maxDays) {
                // With maxDays = 3 this yields today, yesterday and the day before, newest first.
                val day = Date(today.time - it * dayInMillis)
                dateFormat.format(day)
            }
            uploader?.uploadLogFiles(dates, innerListener)
        } else {
            setUploading(false)
            listener.onUploadFailed(-3, "上传日期最近天数必须在 1 - 7的范围内")
        }
    }

    fun getEncryptSeed(): String {
        val encryptBytes = byteArrayOf(
            -105, -44, 125, 71,
            15, -113, -3, -97,
            113, -1, 53, -106,
            -104, -97, 14, -37,
        )
        return ObfucateStringUtil().decrypt(encryptBytes)
    }

    /**
     * Clears the uploading flag on success or failure before forwarding. Progress passes through
     * unchanged.
     */
    private class UploadCallbackWrapper(private val listener: OnUploadLogListener) : OnUploadLogListener {
        override fun onUpdateProgress(progress: Long, total: Long) {
            listener.onUpdateProgress(progress, total)
        }

        override fun onUploadFailed(code: Int, message: String?) {
            setUploading(false)
            listener.onUploadFailed(code, message)
        }

        override fun onUploadSuccess() {
            setUploading(false)
            listener.onUploadSuccess()
        }
    }

}
