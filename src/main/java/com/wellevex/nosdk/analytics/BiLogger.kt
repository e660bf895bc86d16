/*
 * Collects analytics events from the SDK, game and webview layers and passes them to
 * OmniCommonBIManager under the tags "sdk", "game" and "webview". configure registers an upload
 * URL for each tag and seeds the common parameters. Every public log method drops events whose
 * name is null or blank on the calling thread, then posts the work to ThreadHelper's work thread.
 * There, any JSON payload is parsed and buildAndLogEvent merges the local commonParams, extraInfo
 * and sdkInfo maps with the event params. These three maps are ConcurrentHashMaps, so setters on
 * other threads can update them while the worker reads them.
 */
package com.wellevex.nosdk.analytics

import android.content.Context
import android.content.pm.PackageManager
import com.wellevex.common.bi.OmniCommonBIManager
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.config.GameConfig
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object BiLogger {

    /**
     * Local common fields copied in as the base of every event. This map is separate from the
     * fields handed to OmniCommonBIManager through addCommonParam.
     */
    private val commonParams = ConcurrentHashMap<String, Any>()
    /**
     * Serialized as a single JSON string under extra_info on each event, but only when the map is
     * not empty.
     */
    private val extraInfo = ConcurrentHashMap<String, Any>()
    /**
     * Static SDK fields. Each event works on its own copy, so per-event add_omni_sdk_info merges
     * never change this map.
     */
    private var sdkInfo = ConcurrentHashMap<String, Any>()


    /**
     * 初始化基础配置（设置上传地址、公共参数等）。
     *
     * @param context 应用上下文
     * @param isTestEnv 是否为测试环境
     */
    @JvmStatic
    fun configure(context: Context, isTestEnv: Boolean) {
        // metaData is null when the manifest declares no meta-data, which is why every read below
        // uses a safe call.
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val meta = info.metaData

        val baseUploadUrl = meta?.getString("com.wellevex.nosdk.bi.baseUploadUrl")

        // 测试环境使用固定的 action，否则从 meta-data 读取
        val sdkAction = if (isTestEnv) "testsdk.omnisdk"
            else meta?.getString("com.wellevex.nosdk.bi.sdkAction", "sdk.omnisdk") ?: "sdk.omnisdk"
        // Outside the test environment, each action comes from meta-data with a default, and the
        // elvis covers a null bundle. In the test environment, for example, the sdk tag URL is
        // baseUploadUrl followed by "testsdk.omnisdk".
        val webviewAction = if (isTestEnv) "testsdk.webview"
            else meta?.getString("com.wellevex.nosdk.bi.webViewAction", "sdk.webview") ?: "sdk.webview"

        // Each tag URL is a plain concatenation of the base URL and the action, with no separator
        // inserted.
        OmniCommonBIManager.addTagUploadUrl("sdk", baseUploadUrl + sdkAction)
        OmniCommonBIManager.addTagUploadUrl("game", baseUploadUrl + GameConfig.gameBIUploadAction)
        OmniCommonBIManager.addTagUploadUrl("webview", baseUploadUrl + webviewAction)

        // game_id and timestamp_gap are sent to OmniCommonBIManager, whereas sdk_version goes into
        // the local commonParams map, which buildAndLogEvent copies into every event.
        addCommonParam("game_id", GameConfig.gameId)
        putCommonParam("sdk_version", OmniSdkApiManager.getInstance().sdkVersion)
        // 默认时间差为 0
        addCommonParam("timestamp_gap", 0)
    }

    /**
     * 添加一条本地公共参数，随每条事件一起上传。
     */
    @JvmStatic
    fun putCommonParam(key: String?, value: Any?) {
        // A null or blank key, or a null value, is ignored without error. Putting an existing key
        // again overwrites its value.
        if (!key.isNullOrBlank() && value != null) {
            commonParams[key] = value
        }
    }

    @JvmStatic
    fun removeCommonParam(key: String?) {
        // Only forwards to OmniCommonBIManager. Entries stored by putCommonParam remain in the
        // local commonParams map.
        if (key.isNullOrBlank()) return
        OmniCommonBIManager.removeCommonParam(key)
    }

    /**
     * 添加一条 SDK 信息（静态 Map，跟随所有日志请求一起上传）
     *
     * @param key sdk_info 中的字段名
     * @param value 字段值
     */
    @JvmStatic
    fun putSdkInfo(key: String?, value: Any?) {
        // Null or blank keys and null values are ignored. Stored entries are copied into each
        // event's sdk_info JSON.
        if (!key.isNullOrBlank() && value != null) {
            sdkInfo[key] = value
        }
    }

    /**
     * 异步记录 SDK 层的 json 数据。
     *
     * @param logValue 要上报的事件值（不能为空）
     * @param json 待解析的原始 JSON 字符串
     * @param immediately 是否立即上报
     */
    @JvmStatic
    fun logSdkJsonAsync(logValue: String?, json: String?, immediately: Boolean) {
        // The blank check runs on the caller's thread, so a rejected event never posts a
        // background task.
        if (logValue.isNullOrBlank()) return
        ThreadHelper.postWorkThread {
            parseAndLogSdkJson(json, logValue, immediately)
        }
    }

    /**
     * 解析 sdk json payload，支持 add_omni_sdk_info -> Map(Any)
     */
    private fun parseAndLogSdkJson(json: String?, logValue: String, immediately: Boolean) {
        var params: MutableMap<String, Any>? = null
        try {
            if (!json.isNullOrBlank()) {
                val root = JSONObject(json)
                val tempMap = HashMap<String, Any>()

                // 特殊处理 add_omni_sdk_info 参数
                if (root.has("add_omni_sdk_info")) {
                    val additional = HashMap<String, Any>()
                    val additionalInfo = root.optJSONObject("add_omni_sdk_info")
                    if (additionalInfo != null) {
                        val keys = additionalInfo.keys()
                        if (keys != null) {
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val value = additionalInfo[key]
                                additional[key] = value
                            }
                        }
                    }
                    tempMap["add_omni_sdk_info"] = additional
                    // 移除原始字段，避免再次被解析进 params
                    root.remove("add_omni_sdk_info")
                }

                val keys = root.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // root[key] returns values as org.json holds them, so numbers, booleans,
                    // nested JSONObject or JSONArray values, and JSONObject.NULL pass through
                    // unchanged.
                    val value = root[key]
                    tempMap[key] = value
                }
                // params is assigned only after the whole object has been copied. A parse error
                // therefore leaves it null rather than partly filled.
                params = tempMap
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs even when json is null, blank or invalid. In that case the event carries only the
        // common params, extra_info and sdk_info.
        buildAndLogEvent("sdk", logValue, params, immediately)
    }

    /**
     * 异步记录游戏端 json 参数（将所有参数转换为字符串）。
     *
     * @param logValue 要上报的事件值（不能为空）
     * @param json 待解析的原始 JSON 字符串
     * @param immediately 是否立即上报
     */
    @JvmStatic
    fun logGameJsonAsync(logValue: String?, json: String?, immediately: Boolean) {
        if (logValue.isNullOrBlank()) return
        ThreadHelper.postWorkThread {
            parseAndLogGameJson(json, logValue, immediately)
        }
    }

    /**
     * (内部) 解析游戏 json payload，将所有值转换为字符串类型
     */
    private fun parseAndLogGameJson(json: String?, logValue: String, immediately: Boolean) {
        var params: MutableMap<String, Any>? = null
        try {
            if (!json.isNullOrBlank()) {
                val root = JSONObject(json)
                val tempMap = HashMap<String, Any>()
                val keys = root.keys()
                // Example: {"level":5,"vip":true,"x":null} becomes level "5", vip "true" and x
                // "null". A nested object becomes its JSON text.
                while (keys.hasNext()) {
                    val key = keys.next()
                    // 强制转为 String
                    tempMap[key] = root[key].toString()
                }
                params = tempMap
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This path has no add_omni_sdk_info handling. A key with that name arrives as a String,
        // which buildAndLogEvent removes and then discards because it is not a Map.
        buildAndLogEvent("game", logValue, params, immediately)
    }

    /**
     * 异步记录游戏端 json 参数（保留解析出的原始值类型）。
     *
     * @param logValue 要上报的事件值（不能为空）
     * @param json 待解析的原始 JSON 字符串
     * @param immediately 是否立即上报
     */
    @JvmStatic
    fun logGameRawJsonAsync(logValue: String?, json: String?, immediately: Boolean) {
        if (logValue.isNullOrBlank()) return
        ThreadHelper.postWorkThread {
            parseAndLogGameRawJson(json, logValue, immediately)
        }
    }

    /**
     * (内部) 解析游戏 json payload，保留原始值类型
     */
    private fun parseAndLogGameRawJson(json: String?, logValue: String, immediately: Boolean) {
        var params: MutableMap<String, Any>? = null
        try {
            if (!json.isNullOrBlank()) {
                val root = JSONObject(json)
                val tempMap = HashMap<String, Any>()
                val keys = root.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Values keep their org.json types. An add_omni_sdk_info object therefore
                    // stays a JSONObject, which is not a java.util.Map, so buildAndLogEvent
                    // removes it without merging it.
                    tempMap[key] = root[key]
                }
                params = tempMap
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        buildAndLogEvent("game", logValue, params, immediately)
    }

    /**
     * 记录 SDK 日志。
     *
     * @param logValue 要上报的事件值（不能为空）
     * @param params 额外事件参数
     */
    @JvmStatic
    fun logSdkEventWithParams(logValue: String, params: MutableMap<String, Any>?) {
        // Always logs with immediately set to false.
        logSdkEvent(logValue, params, false)
    }

    /**
     * 记录 SDK 层事件（支持复杂参数对象，保留 Map/List 结构）
     *
     * @param logValue 要上报的事件值（不能为空）
     * @param params 额外事件参数
     * @param immediately 是否立即上报
     */
    @JvmStatic
    fun logSdkEvent(logValue: String, params: MutableMap<String, Any>?, immediately: Boolean) {
        // params is handed to the posted task without a copy. Because buildAndLogEvent removes
        // add_omni_sdk_info from it, the caller's map is modified on the work thread.
        logEventAsync("sdk", logValue, params, immediately)
    }

    /**
     * 记录 SDK 层的简单步骤事件（step）
     *
     * @param step
     */
    @JvmStatic
    fun logSdkStep(step: String) {
        // The step string itself becomes the event name, logged with no params and not
        // immediately.
        logSdkEventWithParams(step, null)
    }

    /**
     * 记录游戏事件
     *
     * @param logValue 要上报的事件值（不能为空）
     * @param params 额外事件参数
     * @param immediately 是否立即上报
     */
    @JvmStatic
    fun logGameEvent(logValue: String?, params: MutableMap<String, Any>?, immediately: Boolean) {
        // Unlike logGameJsonAsync, values are not converted to strings; the map goes through as
        // given.
        logEventAsync("game", logValue, params, immediately)
    }

    /**
     * 异步记录事件到指定 Tag（公共封装）。
     *
     * 创建 params、序列化以及调用 `OmniCommonBIManager.logEventSync` 都在同一个后台任务中执行。
     *
     * @param tag 上传到的 tag 标识
     * @param logValue 事件值（不可为空）
     * @param params 额外参数（可为空）
     * @param immediately 是否立即发送
     */
    private fun logEventAsync(
        tag: String,
        logValue: String?,
        params: MutableMap<String, Any>?,
        immediately: Boolean
    ) {
        // Blank names are rejected here before anything is posted. Every Map-based log method
        // passes through this check.
        if (logValue.isNullOrBlank()) return

        ThreadHelper.postWorkThread {
            logWithTag(tag, logValue, params, immediately)
        }
    }

    /**
     * 在后台线程中执行序列化与发送（内部实现）。
     */
    private fun logWithTag(
        tag: String,
        logValue: String,
        params: MutableMap<String, Any>?,
        immediately: Boolean
    ) {
        // Only delegates, so the Map-based and JSON-based paths end in the same merge step.
        buildAndLogEvent(tag, logValue, params, immediately)
    }

    /**
     * (核心) 构建最终参数并调用 OmniCommonBIManager 上传。
     * 此方法会合并 commonParams, extraInfo, sdkInfo 以及 params 中的 add_omni_sdk_info。
     */
    private fun buildAndLogEvent(
        tag: String,
        logValue: String,
        params: MutableMap<String, Any>?,
        immediately: Boolean
    ) {
        // 1. 以本地公共参数为基础构造事件参数
        val eventParams = HashMap<String, Any>(commonParams)

        // 2. 合并扩展参数，序列化为 extra_info 字段
        if (extraInfo.isNotEmpty()) {
            // extraInfo becomes one JSON text field rather than separate top-level keys.
            eventParams["extra_info"] = JSONObject(extraInfo).toString()
        }
        // Works on a copy so that per-event merges leave the shared sdkInfo untouched. It is null
        // when sdkInfo is empty, so no empty sdk_info field gets added.
        var finalSdkInfo: HashMap<String, Any>? = if (sdkInfo.isNotEmpty()) HashMap(sdkInfo) else null

        // 3. 取出 params 中的 add_omni_sdk_info，合并到 sdk_info 中
        var addMap: Map<String, Any>? = null
        try {
            // remove takes the key out of params so it is not also copied as a top-level field in
            // step 4. Any value that is not a Map, such as a String or a JSONObject, is removed
            // and lost.
            val addOmniSdkInfo = params?.remove("add_omni_sdk_info")
            if (addOmniSdkInfo is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                addMap = addOmniSdkInfo as Map<String, Any>
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!addMap.isNullOrEmpty()) {
            // 若 finalSdkInfo 为空则创建
            val mergedSdkInfo = finalSdkInfo ?: HashMap()
            // Per-event values win on duplicate keys. Example: sdkInfo {a=1} and add {a=2, b=3}
            // give sdk_info {"a":2,"b":3}, while sdkInfo still holds a=1.
            mergedSdkInfo.putAll(addMap)
            finalSdkInfo = mergedSdkInfo
        }

        if (!finalSdkInfo.isNullOrEmpty()) {
            eventParams["sdk_info"] = JSONObject(finalSdkInfo).toString()
        }

        // 4. 合并事件参数（例如 payload）
        if (params != null && params.isNotEmpty()) {
            // Merged last, so an event param overrides a common param of the same name, and even
            // extra_info or sdk_info.
            eventParams.putAll(params)
        }

        // 5. 上传
        OmniCommonBIManager.logEventSync(tag, logValue, eventParams, immediately)
    }


    /**
     * 添加额外公共参数到本地缓存 extraInfo，不与 BI SDK 进行 IO 交互。
     */
    @JvmStatic
    fun putExtraInfo(key: String?, value: Any?) {
        // Null or blank keys and null values are ignored. Entries persist and are attached to
        // every later event.
        if (!key.isNullOrBlank() && value != null) {
            extraInfo[key] = value
        }
    }

    /**
     * 直接更新到本地缓存 extraInfo（扩展参数）。
     *
     * 这种方式属于 **动态公共参数**，数据会合并进 extraInfo 字段上传，
     * 而不会像 addCommonParam 那样作为独立公共字段。
     */
    @JvmStatic
    fun putAllExtraInfo(newExtra: Map<String, Any>?) {
        // A null or empty map is ignored. Keys that already exist are overwritten.
        if (newExtra.isNullOrEmpty()) return
        extraInfo.putAll(newExtra)
    }

    /**
     * 添加一条公共字段参数。
     *
     * 这里的参数会成为公共字段传给 BI，不会进入 extraInfo。
     */
    @JvmStatic
    fun addCommonParam(key: String?, value: Any?) {
        // Passes the arguments through unchecked, unlike putCommonParam, which filters null or
        // blank keys and null values itself.
        OmniCommonBIManager.addCommonParam(key, value)
    }


    /**
     * 记录 Webview 事件（仅用 eventName）。
     *
     * @param eventName 事件名
     */
    @JvmStatic
    fun logWebview(eventName: String?) {
        // Logs under the webview tag with no params.
        logWebviewEvent(eventName, null)
    }

    /**
     * 记录 Webview 事件并携带参数 Map。
     *
     * @param eventName eventName
     * @param params params map
     */
    @JvmStatic
    fun logWebviewEvent(eventName: String?, params: MutableMap<String, Any>?) {
        // Webview events are always logged with immediately set to false.
        logEventAsync("webview", eventName, params, false)
    }


    /**
     * 记录 JSONObject 类型的参数。
     *
     * @param eventName eventName
     * @param params JSONObject 类型的参数
     */
    @JvmStatic
    fun logJsonObject(eventName: String?, params: JSONObject?) {
        // Copies only the top-level keys, and values keep their org.json types. If the copy
        // throws, params become null and the event is still logged under its name alone.
        val map: MutableMap<String, Any>? = if (params != null) {
            try {
                val map = HashMap<String, Any>()
                val keys = params.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = params[key]
                }
                map
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // The map passed on is a fresh copy, so removals done in buildAndLogEvent do not touch the
        // caller's JSONObject.
        logWebviewEvent(eventName, map)
    }
}
