/*
 * Measures how long the app is in the foreground and how long a logged-in user is online, keeps
 * both counters in UserDataStore, and reports them through BiLogger. The process lifecycle
 * observer drives everything. ON_START starts two 5-second tickers that each add 5 to a stored
 * counter, plus a 5-minute report task that sends and then resets the counters. ON_STOP cancels
 * the tickers, and the report task cancels itself on its next run once it sees ON_STOP. All tasks
 * share one single-thread scheduler, and each start method schedules only when its previous future
 * is null or cancelled, so repeated ON_START events do not stack tasks.
 */
package com.wellevex.nosdk.analytics

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.AppOnlineTime
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.data.UserDataStore
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Tracks the app active time and the user online time, and reports them every 5m.
 */
object AppOnlineTimeManager {

    /**
     * Looked up on every access rather than cached, so each read and write goes to whatever
     * UserDataStore.getInstance() returns at that moment.
     */
    private val data: UserDataStore
        get() = UserDataStore.getInstance()

    private val timeUnit = TimeUnit.MINUTES
    /**
     * One worker thread runs all three tasks, so the tickers and the report task never run at the
     * same time and their read-then-write store updates do not interleave with each other.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    /**
     * A cancelled future stays referenced here; the start methods treat null or cancelled as not
     * running and schedule a new one.
     */
    private var trackOnlineTimeFuture: ScheduledFuture<*>? = null
    private var trackActiveTimeFuture: ScheduledFuture<*>? = null
    private var logEventFuture: ScheduledFuture<*>? = null

    private val lifecycleObserver = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(owner, event)
    }

    private var lastLifecycleEvent: Lifecycle.Event? = null
    private fun onLifecycleEvent(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Remembered so the report task, which runs on the scheduler thread, can tell whether the
        // app has gone to the background.
        lastLifecycleEvent = event

        when (event) {
            Lifecycle.Event.ON_START -> {
                startTrackActiveTime()
                startLogEventSchedule()
                startTrackUserOnlineTime()
            }
            // The report task is left running here so that the time counted before the stop is
            // still sent on its next run.
            Lifecycle.Event.ON_STOP -> {
                cancelFuture(trackActiveTimeFuture)
                cancelFuture(trackOnlineTimeFuture)
            }
            else -> {
            }
        }
    }

    private val trackActiveTimeTask = Runnable {
        accumulateActiveTime()
    }

    private val trackOnlineTimeTask = Runnable {
        accumulateOnlineTime()
    }

    private val logEventTask = Runnable {
        reportActiveTime()
    }

    @JvmStatic
    fun clearLocalData() {
        data.clear()
    }

    @JvmStatic
    fun getAppOnlineTime2(): AppOnlineTime {
        return data.getAppOnlineTime()
    }

    private fun reportActiveTime() {
        val activeTime = data.getActiveTime()
        LogUtils.d("logActiveTime: activeTime = $activeTime")
        // Cleared before sending, so ticks after this point count toward the next report.
        data.setActiveTime(0)

        // When app is on background, stop log event schedule.
        synchronized(this) {
            // Checked under the object's lock, the same lock startLogEventSchedule holds, so a
            // restart on ON_START and this cancellation do not overlap. Example: if the app is
            // backgrounded at minute 7, the run at minute 10 sends the last counts and stops the
            // schedule.
            if (lastLifecycleEvent == Lifecycle.Event.ON_STOP) {
                LogUtils.d("The app is backstage, stop log event schedule.")
                cancelFuture(logEventFuture)
            }
        }

        if (activeTime > 0) {
            BiLogger.logSdkEventWithParams(
                "active_time",
                EventParams.activeTimeParams(activeTime)
            )
        }

        val appOnlineTime = data.getAppOnlineTime()
        // Counts are in seconds: a full 5-minute period is 60 ticks of 5, giving 300.
        if (appOnlineTime.onlineTime > 0) {
            LogUtils.d("User online time：${appOnlineTime.onlineTime} s")
            BiLogger.logSdkEventWithParams(
                "online_time",
                EventParams.onlineTimeParams(appOnlineTime)
            )

            // update local data
            appOnlineTime.onlineTime = 0
            data.setAppOnlineTime(appOnlineTime)
        }
    }

    @JvmStatic
    fun start() {
        // addObserver has to run on the main thread, so a call from any other thread posts the
        // registration to the UI thread. A newly added observer also receives the events up to the
        // current state, so registering while the app is already visible triggers ON_START at
        // once.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            LogUtils.d("AppOnlineTimeManager#satrt on mainThread")
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        } else {
            LogUtils.d("AppOnlineTimeManager#start on Thread${Thread.currentThread()}")
            ThreadHelper.postUIThread { registerLifecycleObserver() }
        }
    }

    private fun registerLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    @Synchronized
    private fun startLogEventSchedule() {
        val state =
            !(logEventFuture != null && !logEventFuture!!.isCancelled)
        LogUtils.d("startLogEventSchedule， state: $state")
        if (state) {
            // The first run comes after 5 minutes, then every 5 minutes.
            logEventFuture =
                scheduler.scheduleAtFixedRate(logEventTask, 5, 5, timeUnit)
        }
    }

    private fun startTrackActiveTime() {
        val state =
            !(trackActiveTimeFuture != null && !trackActiveTimeFuture!!.isCancelled)
        LogUtils.d("startTrackActiveTime, state: $state")
        if (state) {
            trackActiveTimeFuture =
                scheduler.scheduleAtFixedRate(
                    trackActiveTimeTask,
                    5,
                    5,
                    TimeUnit.SECONDS
                )
        }
    }

    private fun startTrackUserOnlineTime() {
        // With no stored user, online time is not tracked; onUserLogin starts it later.
        if (data.getUser() == null) {
            return
        }
        val state =
            !(trackOnlineTimeFuture != null && !trackOnlineTimeFuture!!.isCancelled)
        LogUtils.d("startTrackUserOnlineTime， state: $state")
        if (state) {
            trackOnlineTimeFuture =
                scheduler.scheduleAtFixedRate(trackOnlineTimeTask, 5, 5, TimeUnit.SECONDS)
        }
    }

    /**
     * Stop accumulate user online time.
     */
    @JvmStatic
    fun stopTrackUserOnlineTime() {
        cancelFuture(trackOnlineTimeFuture)
    }

    @JvmStatic
    fun reportPreviousSession() {

        data.getAppOnlineTime().also {
            // The record is read before the store is cleared, so the old values are sent while
            // this session starts from cleared local data.
            data.clear()

            if (it.onlineTime != 0) {
                LogUtils.d("上次的在线时长为：${it.onlineTime} 秒")
                BiLogger.logSdkEventWithParams(
                    "online_time",
                    EventParams.onlineTimeParams(it)
                )
            } else {
                LogUtils.d("上次退出游戏前，已上报在线时长")
            }
        }

        // 上报用户活躍时长
        data.getActiveTime().also {
            LogUtils.d("logActiveTime: activeTime = $it")
            data.setActiveTime(0)
            if (it > 0) {
                BiLogger.logSdkEventWithParams(
                    "active_time",
                    EventParams.activeTimeParams(it)
                )
            }
        }
    }

    /**
     * It should be the local data operations with atomic operation.
     */
    private fun accumulateOnlineTime() {
        data.getAppOnlineTime().also {
            // Each tick adds the 5-second ticker period; the value is read, changed and written
            // back as separate steps.
            it.onlineTime += 5
            data.setAppOnlineTime(it)
        }
    }

    /**
     * It should be the local data operations with atomic operation.
     */
    private fun accumulateActiveTime() {
        data.getActiveTime().also {
            data.setActiveTime(it + 5)
        }
    }

    @JvmStatic
    fun onUserLogin(user: User) {
        // reset the time when user login success.
        data.setAppOnlineTime(
            AppOnlineTime(user.accountId, 0, user.loginChannel)
        )
        // Cancelling first makes the existing future count as cancelled, so the start call below
        // schedules a fresh ticker whenever data.getUser() is not null.
        stopTrackUserOnlineTime()
        startTrackUserOnlineTime()
    }

    private fun cancelFuture(future: ScheduledFuture<*>?) {
        if (future != null && !future.isCancelled) {
            // Passing true interrupts the task if it is running at that moment.
            future.cancel(true)
        }
    }

}
