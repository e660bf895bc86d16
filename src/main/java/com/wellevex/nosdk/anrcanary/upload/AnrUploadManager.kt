/*
 * Builds ANR reports, stores each as a three-line envelope file in a private app directory and
 * posts it over HTTP, resending files left on disk after startup. init must run first because it
 * sets uploadConfig and dirFilePath, which the upload and file-writing steps read.
 * createAnrTrackUploadInfo turns breadcrumbs, stack traces, memory and activity data into an
 * event, logs a flat BI map, writes the file and starts its upload. Uploads are chained: each HTTP
 * callback polls uploadFileQueue for the next path, so queued files go out one after another
 * rather than all at once. User and tags set by callers are attached to every later event.
 */
package com.wellevex.nosdk.anrcanary.upload

import android.content.Context
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.TimerManager
import com.wellevex.network.HttpUtils
import com.wellevex.nosdk.anrcanary.bi.AnrBILog
import com.wellevex.nosdk.anrcanary.sliding.SlidingMessageQueue
import com.wellevex.nosdk.anrcanary.upload.config.UploadConfig
import com.wellevex.nosdk.anrcanary.upload.protocol.Breadcrumb
import com.wellevex.nosdk.anrcanary.upload.protocol.ContentHeader
import com.wellevex.nosdk.anrcanary.upload.protocol.ListValues
import com.wellevex.nosdk.anrcanary.upload.protocol.Message
import com.wellevex.nosdk.anrcanary.upload.protocol.ThreadInfo
import com.wellevex.nosdk.anrcanary.upload.protocol.User
import com.wellevex.nosdk.anrcanary.upload.utils.DataUtils
import com.wellevex.nosdk.anrcanary.util.AnrTracerStackDetector
import java.io.File
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

object AnrUploadManager {

    private const val DIR_NAME = "omni_anr_track"

    /**
     * Stays null until init; uploadAnrTrackFile logs and returns without sending while it is null.
     */
    private var uploadConfig: UploadConfig? = null
    /**
     * Set by init; createAnrTrackUploadInfo writes each event file here under the event id.
     */
    private var dirFilePath = ""

    /**
     * Set by setUserInfo and passed to DataUtils.handleUser for every event built afterwards.
     */
    private var user: User? = null
    private var tags: HashMap<String, String>? = null
    /**
     * Holds file paths waiting to be sent; only the HTTP callbacks and the init scan take entries
     * from it.
     */
    private val uploadFileQueue = ConcurrentLinkedQueue<String>()

    @JvmStatic
    fun init(context: Context) {
        uploadConfig = UploadConfig.readFromManifest(context)

        val cacheDir = context.getDir(DIR_NAME, Context.MODE_PRIVATE)

        dirFilePath = cacheDir.path

        // After a 5 second delay, every file in the directory is queued but only the first is sent
        // here. With three leftover files, the second goes out after the first gets a response,
        // and the third after the second.
        TimerManager.schedule({
                val files = cacheDir.listFiles()
                // listFiles returns null when the directory cannot be listed, which is treated
                // like an empty directory.
                if (files.isNullOrEmpty()) {
                    return@schedule
                }

                files.forEach {
                    uploadFileQueue.add(it.path)
                }

                uploadFileQueue.poll()?.let {
                    uploadAnrTrackFile(it)
                }
        }, 5, TimeUnit.SECONDS)
    }

    @JvmStatic
    fun setUserInfo(userId: String, extraData: Map<String, String>?) {
        // Reuses the existing User so any other fields on it persist; id and data are overwritten,
        // and a null extraData clears data.
        val userInfo = (user ?: User())

        userInfo.id = userId

        userInfo.data = extraData

        user = userInfo
    }

    @JvmStatic
    fun addTag(key: String, value: String) {
        // The map is created on the first addTag; adding the same key again replaces its value.
        if (tags == null) {
            tags = HashMap()
        }

        tags?.let {
            it[key] = value
        }
    }

    @JvmStatic
    fun removeTag(key: String) {
        // Does nothing before the first addTag because tags is still null.
        tags?.remove(key)
    }

    private fun uploadAnrTrackFile(anrTrackFilePath: String, content: String? = null) {
        try {
            val config = uploadConfig
            if (config == null) {
                LogUtils.e("upload anr track file failed.Upload config is null.")
                return
            }

            if (!config.isValid()) {
                LogUtils.e("upload anr track file failed.Upload config is not valid.")
                return
            }

            val headers: MutableMap<String, String> = HashMap<String, String>().also {
                it["Content-Type"] = "application/x-sentry-envelope"
                it["User-Agent"] = "sentry.java.android/6.10.0"
                it["X-Sentry-Auth"] = "Sentry sentry_version=7,sentry_client=sentry.java.android/6.10.0,sentry_key=" +  config.key
            }

            // Given content is sent as it is; a null or blank one makes the method read the stored
            // file, which is the path taken for queued files.
            val data = if (content.isNullOrBlank()) {
                File(anrTrackFilePath).readText()
            } else {
                content
            }

            HttpUtils.postRequest(
                config.url,
                headers,
                data,
                true,
                // Drops the uploaded file and goes on with the next queued one
                object : HttpUtils.Callback {
                    override fun onSuccess(result: String?) {
                        // The file is deleted only after a successful post, so a file whose upload
                        // failed stays on disk for the next init scan.
                        File(anrTrackFilePath).delete()
                        uploadFileQueue.poll()?.let { uploadAnrTrackFile(it) }
                    }

                    // A failed file is not retried in this run; the chain simply moves to the next
                    // queued path.
                    override fun onFailure(e: Exception?) {
                        uploadFileQueue.poll()?.let { uploadAnrTrackFile(it) }
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun createAnrTrackUploadInfo(
        context: Context,
        breadcrumbQueue: Queue<SlidingMessageQueue.Entry>?,
        mainThreadStackTrace: Array<StackTraceElement>?,
        processErrorMsg: String?,
        memInfo: String?,
        anrTraceFilePath: String?,
        activityList: List<String>?,
        json: JSONObject,
        isSilentAnr: Boolean
    ) {
        // DataUtils.createDefaultEvent builds the base event from the context and json; the steps
        // below fill in user, tags, threads, message and breadcrumbs.
        val anrEvent = DataUtils.createDefaultEvent(context, json)

        // The BI map starts as a copy of every json entry and gains main_stacktrace, history_msg,
        // memory_state_info and activity_list below when that data is present.
        val map = HashMap<String, Any>().also {
            json.forEach { (k, v) ->
                it[k] = v
            }
            it["is_silent_anr"] = isSilentAnr

        }

        anrEvent.user = DataUtils.handleUser(context, user, json)

        anrEvent.tags = this.tags

        // One frame per line; used as the fallback message and fallback main thread when the trace
        // file is absent or fails to parse.
        val mainStacktrace = StringBuilder().also {
            mainThreadStackTrace?.forEach { stack ->
                it.append(stack.toString()).append('\n')
            }
        }

        // The try block yields Unit on success and null on failure, so the elvis branch runs when
        // the path is null or parsing fails. A parse failure falls back to the plain stack trace.
        anrTraceFilePath?.run {
            try {
                val parser = AnrTracerStackDetector()
                // useLines closes the reader when done; the parser sees the lines in file order.
                File(anrTraceFilePath).useLines {
                    it.forEach { line ->
                        parser.parseLine(line)
                    }
                }

                val threadInfoList = ListValues<ThreadInfo>()
                val list = mutableListOf<ThreadInfo>()
                parser.nodesList.forEach {
                    list.add(
                        ThreadInfo(
                            it.name,
                            it.priority,
                            it.threadId,
                            it.state,
                            it.info
                        )
                    )
                }
                threadInfoList.values = list
                anrEvent.threads = threadInfoList

                // The first parsed node is taken as the main thread. With no nodes, threads is an
                // empty list and the message stays as DataUtils left it.
                if (parser.nodesList.size > 0) {
                    val mainThreadInfo = parser.nodesList[0]

                    map["main_stacktrace"] = mainThreadInfo.info

                    // MULTILINE lets ^ match at each line start, so find returns the first line
                    // containing "at" after leading whitespace. For "  at a.B.c(B.java:5)" group 1
                    // is the two spaces and group 2 is " a.B.c(B.java:5)", joined as the title.
                    val activityPattern: Pattern = Pattern.compile("^(\\s*)at(.*)", Pattern.MULTILINE)
                    val m: Matcher =
                        activityPattern.matcher(mainThreadInfo.info)
                    if (m.find()) {
                        val title: String? = m.group(1)?.let { it + m.group(2) }

                        // The title is empty only when both groups are empty, such as a bare "at"
                        // line; the frame list from mainThreadStackTrace is used then.
                        if (title.isNullOrEmpty()) {
                            anrEvent.message = Message().also { message ->
                                message.formatted = mainStacktrace.toString()
                                message.message = mainStacktrace.toString()
                            }
                        } else {
                            anrEvent.message = Message().also { message ->
                                message.formatted = title
                                message.message = title
                            }
                        }
                    }else {
                        anrEvent.message = Message().also { message ->
                            message.formatted = mainStacktrace.toString()
                            message.message = mainStacktrace.toString()
                        }
                    }
                }
                // Returning Unit makes the run result non-null so the elvis fallback is skipped on
                // success.
                Unit
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } ?: run {
            val threadInfoList = ListValues<ThreadInfo>()
            val list = mutableListOf<ThreadInfo>()

            // Without a trace file, a single thread entry named main with priority 0 and id 1
            // carries the frame list.
            list.add(
                ThreadInfo(
                    "main",
                    0,
                    1,
                    "",
                    mainStacktrace.toString()
                )
            )
            threadInfoList.values = list
            anrEvent.threads = threadInfoList

            map["main_stacktrace"] = mainStacktrace.toString()

            // The title is the first frame line; an empty or absent stack trace gives an empty
            // title.
            val title = getFirstLine(mainStacktrace.toString())

            val message = Message().also {
                it.formatted = title
                it.message = title
            }
            anrEvent.message = message
        }

        val breadcrumbs = mutableListOf<Breadcrumb>()
        // A null or empty queue adds no history breadcrumbs and leaves history_msg out of the map.
        breadcrumbQueue?.takeIf { it.isNotEmpty() }?.run {
            breadcrumbs.add(
                Breadcrumb(
                    "History Messages",
                    "Start"
                )
            )

            var cost = 0
            var historyMsg = ""
            this.forEach {
                breadcrumbs.add(
                    Breadcrumb(
                        it
                    )
                )
                // The end breadcrumb reports the sum over all entries; entries costing 120, 30 and
                // 50 ms give "End Cost: 200ms".
                cost += it.costMs
                // Only entries of type Huge or Current add their stack to history_msg, each
                // followed by a newline.
                if (TextUtils.equals(it.type, "Huge") || TextUtils.equals(it.type, "Current")) {
                    historyMsg += it.stack + "\n"
                }
            }

            map["history_msg"] = historyMsg

            breadcrumbs.add(Breadcrumb(
                "History Messages",
                "End Cost: ${cost}ms"
            ))
        }

        memInfo?.run {
            breadcrumbs.add(
                Breadcrumb(
                    "Memory Info",
                    this
                )
            )
            map["memory_state_info"] = this
        }

        activityList?.takeIf { it.isNotEmpty() }?.run {
            // Each activity name is followed by a newline, so ["A", "B"] becomes "A\nB\n".
            var info = ""
            forEach {
                info += it + "\n"
            }

            breadcrumbs.add(
                Breadcrumb(
                    "Activities",
                    info
                )
            )

            map["activity_list"] = info
        }

        // The process error text goes only into the breadcrumbs, not into the BI map.
        processErrorMsg?.run {
            breadcrumbs.add(
                Breadcrumb(
                    "Process Error Info",
                    processErrorMsg
                )
            )
        }

        anrEvent.breadcrumbs = breadcrumbs

        // The BI log is sent before the event file is written or uploaded.
        AnrBILog.logSdk("anr_log", map)

        JSON.toJSONString(anrEvent).let {
            val eventId = anrEvent.id

            val header = ContentHeader().apply {
                type = "event"
                // The length counts UTF-8 bytes, not characters, so a two-byte character such as
                // "é" adds 2.
                length = it.toByteArray(Charsets.UTF_8).size
            }

            LogUtils.e("header = ${JSON.toJSONString(header)}")

            // The stored file is a three-line envelope: the event id, then the item header with
            // type and length, then the event JSON. The length is the UTF-8 byte count of the
            // serialized event.
            val content = """{"event_id":"$eventId"}"""

            // The event id names the file, so a repeated id overwrites the earlier file.
            File(dirFilePath, eventId).also { it1 ->
                it1.writeText(content + '\n' + JSON.toJSONString(header) + '\n' + it)

                // The content is passed in so the upload does not read the file back; its callback
                // also continues with any queued paths.
                uploadAnrTrackFile(it1.path, content + '\n' + JSON.toJSONString(header) + '\n' + it)
            }
        }

    }

    /**
     * Returns the text before the first newline, the whole string when there is none, or an empty
     * string for null.
     */
    private fun getFirstLine(str: String?): String {
        // If str is null, return an empty string directly
        if (str == null) {
            return ""
        }

        // Use indexOf to find the first line breaking character
        val index = str.indexOf('\n')

        // If a line break is found, intercept the string to return; otherwise, return the entire string directly
        return if (index != -1) {
            str.substring(0, index)
        } else {
            str
        }
    }
}
