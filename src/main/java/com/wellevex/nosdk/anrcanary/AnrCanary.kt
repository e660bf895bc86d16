/*
 * Detects main-thread stalls from a background daemon thread and builds one report for each stall.
 * init runs its setup only once, and startTrace calls it too. startTrace also routes the main
 * looper's message logging into the sliding queue and starts the watchdog. endTrace clears the
 * watchdog field, interrupts the thread and unhooks the logging. The lifecycle callbacks, the
 * looper logger and the three setter flags all write shared state, which report reads on the
 * watchdog thread.
 */
package com.wellevex.nosdk.anrcanary

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.alibaba.fastjson.JSONObject
import com.wellevex.common.utils.AppFrontDeskStateManager
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.anrcanary.sliding.SlidingMessageQueue
import com.wellevex.nosdk.anrcanary.upload.AnrUploadManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Main-thread watchdog. A tick is posted to the main looper every [CHECK_INTERVAL_MS]; when the main thread has
 * not run it for [ANR_THRESHOLD_MS], the block is recorded once, with the stacks of all threads, the recent
 * main-looper messages, the live activities and the process state, and handed to [AnrUploadManager].
 */
object AnrCanary {
    /**
     * Each sleep lasts at least 500 ms, so the block is first caught on the tenth wake-up after
     * the tick is posted, at about 5000 to 5500 ms.
     */
    private const val ANR_THRESHOLD_MS = 5000L
    private const val CHECK_INTERVAL_MS = 500L
    private const val TRACE_FILE = "omni_anr_trace.txt"

    private var appContext: Context? = null
    @Volatile
    private var watchdog: Thread? = null
    private val messages = SlidingMessageQueue(30)
    /**
     * Entries are class names, so two live instances of one class give two entries, and destroying
     * one removes only the first match.
     */
    private val activities = CopyOnWriteArrayList<String>()

    @Volatile
    private var appCreate = false
    @Volatile
    private var sdkInit = false
    @Volatile
    private var sdkLogin = false

    private val activityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activities.add(activity.javaClass.name)
        }

        override fun onActivityResumed(activity: Activity) {
            // The last resumed activity's name, which report stamps on the Current entry.
            messages.activity = activity.javaClass.name
        }

        override fun onActivityDestroyed(activity: Activity) {
            activities.remove(activity.javaClass.name)
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    @JvmStatic
    fun init(context: Context, sdkVersion: String) {
        // Only the first call takes effect. If startTrace runs first, the sdk_version tag is ""
        // and a later init with a real version is ignored.
        if (appContext != null) {
            return
        }
        val app = context.applicationContext
        appContext = app
        (app as? Application)?.registerActivityLifecycleCallbacks(activityTracker)
        AnrUploadManager.init(app)
        AnrUploadManager.addTag("sdk_version", sdkVersion)
    }

    @JvmStatic
    fun startTrace(context: Context) {
        if (watchdog != null) {
            return
        }
        init(context, "")
        Looper.getMainLooper().setMessageLogging(messages)
        // Set before the thread starts: the watchdog runs only while it is the one set here.
        val thread = Thread(::watch, "omni-anr-watchdog").apply { isDaemon = true }
        watchdog = thread
        thread.start()
    }

    @JvmStatic
    fun endTrace(context: Context?) {
        val thread = watchdog ?: return
        // Clearing the field before interrupting ends the loop even if the interrupt lands outside
        // a sleep.
        watchdog = null
        thread.interrupt()
        Looper.getMainLooper().setMessageLogging(null)
    }

    @JvmStatic
    fun setAppCreate(value: Boolean) {
        appCreate = value
    }

    @JvmStatic
    fun setSdkInit(value: Boolean) {
        sdkInit = value
    }

    @JvmStatic
    fun setSdkLogin(value: Boolean) {
        sdkLogin = value
    }

    private fun watch() {
        val handler = Handler(Looper.getMainLooper())
        val self = Thread.currentThread()
        try {
            // The identity check makes an old thread exit when endTrace and startTrace have
            // already installed a newer watchdog.
            while (watchdog === self) {
                // A fresh flag each round, so a tick from an earlier round can never count.
                val tick = AtomicBoolean(false)
                val posted = System.nanoTime()
                handler.post { tick.set(true) }
                var reported = false
                do {
                    Thread.sleep(CHECK_INTERVAL_MS)
                    // Measured from the post, not from the last wake-up. For example, ten 500 ms
                    // sleeps give 5000 ms or a little more.
                    val blocked = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - posted)
                    // One report a block: the main thread has to run the tick before the next one counts.
                    if (!tick.get() && !reported && blocked >= ANR_THRESHOLD_MS) {
                        reported = true
                        report(blocked)
                    }
                } while (!tick.get())
            }
        } catch (e: InterruptedException) {
            LogUtils.d("AnrCanary, watchdog stopped.")
        }
    }

    private fun report(blockedMs: Long) {
        // With no context nothing is sent, but the caller has already marked this block as
        // reported.
        val context = appContext ?: return
        try {
            val main = Looper.getMainLooper().thread
            val mainStack = main.stackTrace
            messages.record(SlidingMessageQueue.Entry("Current", 1, blockedMs.toInt(), messages.activity,
                mainStack.joinToString("\n")))
            val errorMsg = processErrorMsg(context)
            val json = JSONObject().also {
                it["is_app_create"] = appCreate
                it["is_sdk_init"] = sdkInit
                it["is_sdk_login"] = sdkLogin
                it["is_foreground"] = AppFrontDeskStateManager.isFrontDesk
                it["anr_cost"] = blockedMs
            }
            // memoryInfo adds the memory fields to json before this call runs. The last argument
            // is true when the system has not flagged the process.
            AnrUploadManager.createAnrTrackUploadInfo(context, messages, mainStack, errorMsg,
                memoryInfo(context, json), dumpThreads(context, main).path, activities.toList(), json, errorMsg == null)
        } catch (e: Exception) {
            // Failures are only logged, so the watchdog loop keeps running.
            LogUtils.e("AnrCanary, report failed", e)
        }
    }

    /**
     * Writes every thread's stack in the format of the system's ANR traces, the main thread first, for
     * AnrTracerStackDetector.
     */
    private fun dumpThreads(context: Context, main: Thread): File {
        val stacks = Thread.getAllStackTraces()
        // The main thread goes first, compared by identity, and every other thread follows in map
        // order.
        val threads = listOf(main) + stacks.keys.filter { it !== main }
        // One fixed file in the cache directory, overwritten by each report.
        val file = File(context.cacheDir, TRACE_FILE)
        file.printWriter().use { out ->
            threads.forEach { t ->
                out.println("\"${t.name}\"${if (t.isDaemon) " daemon" else ""} prio=${t.priority} tid=${t.id} ${t.state}")
                (stacks[t] ?: t.stackTrace).forEach { out.println("  at $it") }
                out.println()
            }
        }
        return file
    }

    /** The system's message when it has marked this process as not responding, else null (a silent ANR). */
    private fun processErrorMsg(context: Context): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        // Matches only this pid in the NOT_RESPONDING condition, and a null list gives null.
        return am.processesInErrorState?.firstOrNull {
            it.pid == Process.myPid() && it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
        }?.let { "${it.shortMsg}\n${it.longMsg}" }
    }

    private fun memoryInfo(context: Context, json: JSONObject): String {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
        // If ActivityManager is unavailable, info keeps its default zero and false values, and
        // those are what get recorded.
        json["total_memory"] = info.totalMem
        json["free_memory"] = info.availMem
        json["low_memory"] = info.lowMemory
        val runtime = Runtime.getRuntime()
        return "system: avail=${info.availMem} total=${info.totalMem} low=${info.lowMemory}\n" +
            "java heap: used=${runtime.totalMemory() - runtime.freeMemory()} max=${runtime.maxMemory()}"
    }
}
