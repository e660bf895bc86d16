/*
 * Collects BI log events, adds shared parameters and a device identifier to each one, and hands
 * them to a BILogClient that stores them in an app-private directory and uploads them on a
 * schedule. init queues doInit on a worker. doInit reads BISdkConfig, fetches the device ID, moves
 * old logs out of the external-files directory, seeds commonParams, starts the client and then
 * sets hadInit. Until hadInit is true, tag registrations and event writes are queued through the
 * same postSingleWorkThread call that init uses. After that they go to the client directly or to
 * the write-log thread. commonParams is shared by all callers and is read each time a log task
 * runs.
 */
package com.wellevex.common.bi

import android.content.Context
import com.wellevex.bi.core.BILogClient
import com.wellevex.bi.core.utils.ThreadPoolService
import com.wellevex.common.bi.config.BISdkConfig
import com.wellevex.common.bi.utils.BILogCreator
import com.wellevex.common.bi.utils.LogUtils
import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType
import com.wellevex.common.utils.FileUtils
import com.wellevex.common.utils.NetworkStateManager
import com.wellevex.common.utils.OnNetworkStateChangeListener
import com.wellevex.common.utils.UDIDUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.copyRecursively
import kotlin.io.deleteRecursively
import kotlinx.coroutines.runBlocking

object OmniCommonBIManager {

    private const val BASE_BI_LOG_DIR_NAME = "OmniBILog"
    /**
     * Set only as the last step of doInit, after logClient has started, so a true value means the
     * client can take tags and logs.
     */
    @Volatile
    private var hadInit = false
    /**
     * Stays null until doInit creates it, and doInit also uses it as its guard, so a second init
     * call logs "Had call init." and returns.
     */
    private var logClient: BILogClient? = null
    /**
     * A concurrent map because callers add and remove entries on any thread while log tasks read
     * it on worker threads. It rejects null keys and values, which the add methods filter out
     * first.
     */
    private val commonParams = ConcurrentHashMap<String, Any>()

    // deviceInfo 采集可能会耗时，因此放到子线程中初始化，BI打印时异步使用。
    private var deviceInfo: String = ""

    /**
     * 模块初始化，使用前务必调用
     * 初始化操作在工作线程中异步执行。
     */
    @JvmStatic
    fun init(context: Context?) {
        ThreadPoolService.postSingleWorkThread {
            doInit(context)
        }
    }
    /**
     * The order of steps matters. Config is read before the client is created because
     * baseUploadUrl and scheduledPeriod feed into it. Old logs are migrated before the client
     * starts, so the copied files are already in its directory when scheduling begins.
     */
    private fun doInit(context: Context?) {
        if (context == null) {
            LogUtils.e("The context must not be null.")
            return
        }
        // 如果已经初始化了，则不再进行初始化操作。
        if (logClient != null) {
            LogUtils.e("Had call init.")
            return
        }

        // 先注册网络变化监听，前期可能需要用到网络状态变化通知。
        NetworkStateManager.registerNetworkChangedListener(object : OnNetworkStateChangeListener {
            override fun onNetworkStateChanged(isConnected: Boolean) {
            }
        })

        // 初始化读取配置信息
        BISdkConfig.init(context)

        // 初始化设备信息，可能比较耗时，所以放到子线程中操作。
        val startTime = System.currentTimeMillis()
        // runBlocking holds this worker thread until the suspending getUDID returns. Every log
        // task reads deviceInfo, which stays empty until this assignment.
        deviceInfo = runBlocking {
            UDIDUtils.getUDID(context)
        }
        val useTime = System.currentTimeMillis() - startTime
        LogUtils.d("DeviceInfo = $deviceInfo, use time = $useTime")

        // 迁移旧的日志文件
        migrateOldLog(context)

        // Generated common data is merged over the map, so a caller's entry added earlier with the
        // same key is replaced here.
        commonParams.putAll(BILogCreator.createCommonData(context))

        // 新建BILogClient实例并初始化，后续可动态调整上传的URL等
        logClient = BILogClient()
        // getDir returns, creating it if needed, the private directory used for stored logs. A
        // period of 30 from config schedules the client every 30 seconds.
        logClient?.init(
            context.getDir(BASE_BI_LOG_DIR_NAME, Context.MODE_PRIVATE).path,
            null,
            BISdkConfig.scheduledPeriod, TimeUnit.SECONDS)
        logClient?.startScheduled()

        hadInit = true
    }

    /**
     * Moves logs from the external-files directory into the private directory of the same name. If
     * the old directory is missing, nothing happens, and if it has no entries it is simply
     * deleted. Otherwise the subdirectory listing is only logged, then the whole tree is copied
     * with overwrite of same-named files and removed. If copying throws, the deletion is skipped
     * and the old logs stay.
     */
    private fun migrateOldLog(context: Context) {
        // 获得老的日志的目录
        val oldBIDirPath = FileUtils.getExternalFilesDir(context, BASE_BI_LOG_DIR_NAME)
        val oldBIDir = File(oldBIDirPath)
        LogUtils.d("OldBIDir = $oldBIDir")
        if (!oldBIDir.exists()) {
            // 不存在则不处理
            return
        }

        // 获得下级所有目录
        val subDirList = oldBIDir.listFiles()
        if (subDirList.isNullOrEmpty()) {
            // BI的目录下面没有子目录，直接删除BI目录
            try {
                oldBIDir.deleteRecursively()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return
        }

        // 遍历下级目录中的日志
        for (subDir: File in subDirList) {
            LogUtils.d("BI Sub Dir = $subDir")
            val logFiles = subDir.listFiles()
            logFiles?.forEach { logFile -> LogUtils.d("logFile = $logFile") }
        }

        // 将老版本的日志全部拷贝到新的BI日志目录
        val newBIDir = context.getDir(BASE_BI_LOG_DIR_NAME, Context.MODE_PRIVATE)
        try {
            // 将老的日志拷贝到新的日志目录
            oldBIDir.copyRecursively(newBIDir, true)

            // 删除老的日志目录
            oldBIDir.deleteRecursively()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 添加标签对应的上传路径，只需要传递接口Action路径
     *
     * @param tag tag
     * @param uploadAction 上传的接口Action，拼接在基础上传地址之后
     */
    @JvmStatic
    fun addTagUploadAction(tag: String, uploadAction: String) {
        // The URL is the base address with the action appended, so a base ending in "/" and the
        // action "event" give the base followed by "event". Before init the URL is built inside
        // the queued task, so it uses the base address that doInit read.
        if (!hadInit) { // init异步，所以有可能出现BILogClient还没有初始化的情况，所以放到初始化执行
            LogUtils.d("addTagUploadAction, tag = $tag, uploadAction = $uploadAction, and logClient is null.")
            ThreadPoolService.postSingleWorkThread {
                LogUtils.d("addTagUploadAction, tag = $tag after init()")
                logClient?.addTagUrl(tag, BISdkConfig.baseUploadUrl + uploadAction)
            }
        } else {
            LogUtils.d("addTagUploadAction, tag = $tag, uploadAction = $uploadAction, and logClient is not null.")
            logClient?.addTagUrl(tag, BISdkConfig.baseUploadUrl + uploadAction)
        }
    }

    /**
     * 添加标签对应的上传路径
     *
     * @param tag tag
     * @param uploadUrl 上传的接口地址
     */
    @JvmStatic
    fun addTagUploadUrl(tag: String, uploadUrl: String) {
        // Queued or applied the same way as addTagUploadAction, but uploadUrl is used exactly as
        // given without the base address.
        if (!hadInit) { // init异步，所以有可能出现BILogClient还没有初始化的情况，所以放到初始化执行
            LogUtils.d("addTagUploadUrl, tag = $tag, uploadUrl = $uploadUrl, and logClient is null.")
            ThreadPoolService.postSingleWorkThread {
                LogUtils.d("addTagUploadUrl, tag = $tag after init()")
                logClient?.addTagUrl(tag, uploadUrl)
            }
        } else {
            LogUtils.d("addTagUploadUrl, tag = $tag, uploadUrl = $uploadUrl, and logClient is not null.")
            logClient?.addTagUrl(tag, uploadUrl)
        }
    }

    /**
     * 批量添加日志的公共数据
     * 注意：如果是多个参数，请使用此方式添加，而不是多次单个增加。
     * 增加此公共数据到所有日志里面。
     *
     * @param params 添加的公共数据
     */
    @JvmStatic
    fun addCommonParams(params: Map<String, Any>?) {
        // A null or empty map is ignored, and keys that already exist are replaced.
        params.takeUnless { it.isNullOrEmpty() }?.run {
            commonParams.putAll(this)
        }
    }

    /**
     * 单个添加日志的公共数据
     * 增加此公共数据到所有日志里面
     *
     * @param key 公共参数的键
     * @param value 公共参数的值
     */
    @JvmStatic
    fun addCommonParam(key: String?, value: Any?) {
        // A blank key or a null value is dropped silently, because the backing map cannot hold
        // null.
        if (!key.isNullOrBlank() && value != null) {
            commonParams[key] = value
        }
    }

    /**
     * 根据key删除指定的公共参数
     * @param key 指定的公共参数的键值
     */
    @JvmStatic
    fun removeCommonParam(key: String) {
        commonParams.remove(key)
    }

    /**
     * 写一条日志事件
     *
     * @param tag 标签，用于标识不同的BI地址
     * @param logType 日志类型
     * @param data 日志数据
     * @param forceUpload 是否需要马上上传（即使没有达到最低上传机制也马上上传），一般由于发生了崩溃、系统即将退出时可以设置为true
     */
    @JvmStatic
    fun logEvent(tag: String, logType: String, data: Map<String, Any>?, forceUpload: Boolean = false) {
        // A blank tag or logType drops the event with only a debug message, and a logType
        // containing a NUL character is rejected.
        if (tag.isNotBlank() && logType.isNotBlank()) {
            // 过滤 \u0000 Null 值
            if (logType.contains("\u0000")) {
                LogUtils.d("logEvent, logType is contains \\u0000 char.")
                return
            }

            val logTask = object : Runnable {
                override fun run() {
                    // Here hashCode() is the anonymous Runnable's own, so each task passes its own
                    // identity value. commonParams and deviceInfo are read when the task runs, not
                    // when logEvent was called.
                    val log = BILogCreator.createBILog(logType, commonParams, data, deviceInfo, hashCode())
                    LogUtils.d("Thread[${Thread.currentThread()}], tag=$tag, logType=$logType, log=$log")
                    DebugViewManager.logWithTime(LogType.BI_LOG, "BI<$tag>, LogType: $logType\n$log")
                    logClient?.writeLog(tag, log, forceUpload)
                }
            }
            // init异步，所以有可能出现BILogClient还没有初始化的情况，所以放到初始化执行
            if (!hadInit) {
                ThreadPoolService.postSingleWorkThread(logTask)
            } else {
                ThreadPoolService.postWriteLogThread(logTask)
            }
        } else {
            LogUtils.d("logEvent, tag[$tag] or logType[$logType] is blank.")
        }
    }

    /**
     * 写一条日志事件（同步阻塞）
     *
     * @param tag 标签，用于标识不同的BI地址
     * @param logType 日志类型
     * @param data 日志数据
     * @param forceUpload 是否需要马上上传（即使没有达到最低上传机制也马上上传），一般由于发生了崩溃、系统即将退出时可以设置为true
     */
    @JvmStatic
    fun logEventSync(tag: String, logType: String, data: Map<String, Any>?, forceUpload: Boolean = false) {
        // Works like logEvent, except that after init the task runs on the caller's thread and
        // blocks it. Before init it is still queued, and the call returns at once.
        if (tag.isNotBlank() && logType.isNotBlank()) {
            // 过滤 \u0000 Null 值
            if (logType.contains("\u0000")) {
                LogUtils.d("logEvent, logType is contains \\u0000 char.")
                return
            }

            val logTask = object : Runnable {
                override fun run() {
                    val log = BILogCreator.createBILog(logType, commonParams, data, deviceInfo, hashCode())
                    LogUtils.d("Thread[${Thread.currentThread()}], tag=$tag, logType=$logType, log=$log")
                    DebugViewManager.logWithTime(LogType.BI_LOG, "BI<$tag>, LogType: $logType\n$log")
                    logClient?.writeLog(tag, log, forceUpload)
                }
            }
            // init异步，所以有可能出现BILogClient还没有初始化的情况，所以放到初始化执行
            if (!hadInit) {
                ThreadPoolService.postSingleWorkThread(logTask)
            } else {
                logTask.run()
            }
        } else {
            LogUtils.d("logEvent, tag[$tag] or logType[$logType] is blank.")
        }
    }
}
