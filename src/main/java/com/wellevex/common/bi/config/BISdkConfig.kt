/*
 * Reads the base upload address and the schedule period from the app's manifest meta-data into
 * mutable fields. The BI manager later uses these fields to build the log client and the tag URLs.
 * The defaults stay in place when the meta-data or a key is absent.
 */
package com.wellevex.common.bi.config

import android.content.Context
import android.content.pm.PackageManager
import com.wellevex.common.bi.utils.LogUtils

/**
 * BI SDK基础配置类
 */
object BISdkConfig {

    /**
     * BI日志基础上传地址
     */
    var baseUploadUrl: String = DEFAULT_BASE_UPLOAD_URL

    /**
     * BI日志的调度时间，单位为秒
     */
    var scheduledPeriod: Long = DEFAULT_SCHEDULE_PERIOD

    /**
     * 初始化读取SDK配置
     *
     * @param context Context
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun init(context: Context) {
        // GET_META_DATA is needed for metaData to be filled in. A failed package lookup throws
        // NameNotFoundException to the caller.
        val applicationInfo = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        applicationInfo.metaData?.apply {
            // 获取BI日志基础上传地址
            baseUploadUrl = getString(KEY_BASE_UPLOAD_URL, DEFAULT_BASE_UPLOAD_URL)
            // 获取调度时间
            scheduledPeriod = getInt(KEY_SCHEDULE_PERIOD, DEFAULT_SCHEDULE_PERIOD.toInt()).toLong()
        }

        LogUtils.d("baseUploadUrl = $baseUploadUrl, schedulePeriod = $scheduledPeriod")
    }

    /**
     * BI日志上传地址的key
     */
    private const val KEY_BASE_UPLOAD_URL = "com.wellevex.common.bi.baseUploadUrl"

    /**
     * SDK默认的BI日志上传地址
     */
    private const val DEFAULT_BASE_UPLOAD_URL = "https://log-upload.example/"

    /**
     * 调度时间的key
     */
    private const val KEY_SCHEDULE_PERIOD = "com.wellevex.common.bi.schedulePeriod"

    /**
     * SDK默认的BI日志调度时间，单位为秒
     */
    private const val DEFAULT_SCHEDULE_PERIOD: Long = 1L
}
