/*
 * A single daemon watchdog thread, started by monitorAdInitDone, pings the main looper every 5 s.
 * updateAdCurrentInfo swaps in the fields of the ad last shown, which onAnr reads on the watchdog
 * thread when it appends the stall time to the persisted list and sends the sdk_adanr event.
 */
package com.wellevex.ad.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.SpUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches the main thread for ANRs once the ads are initialized: a watchdog posts to the main thread
 * and, when the post has not run within 5 s, records the time in "anr_record_time_list" (read by the
 * ad config request) and reports the ad that was last on screen.
 */
object AnrUtils {
    private const val KEY_ANR_TIMES = "anr_record_time_list"
    private const val ANR_TIMEOUT_MS = 5000L
    private const val MAX_RECORDS = 100

    /**
     * Volatile because the map is written by ad callbacks and read on the watchdog thread; since
     * it is replaced whole each time, the watchdog sees one complete snapshot.
     */
    @Volatile
    private var currentAdInfo: Map<String, Any> = emptyMap()
    private var watchdog: Thread? = null

    @JvmStatic
    @Synchronized
    fun monitorAdInitDone() {
        // Together with @Synchronized, this check makes repeat calls return without starting a
        // second watchdog.
        if (watchdog != null) return
        val mainHandler = Handler(Looper.getMainLooper())
        watchdog = Thread({
            while (true) {
                // A fresh flag each round, so a post from an earlier round that runs late cannot
                // mark this round as answered.
                val answered = AtomicBoolean(false)
                mainHandler.post { answered.set(true) }
                try {
                    Thread.sleep(ANR_TIMEOUT_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                if (!answered.get()) {
                    onAnr()
                    // After one report, the watchdog waits in 5 s steps until the blocked post
                    // finally runs, so one stall is reported once rather than every 5 s.
                    while (!answered.get()) {
                        try {
                            Thread.sleep(ANR_TIMEOUT_MS)
                        } catch (e: InterruptedException) {
                            return@Thread
                        }
                    }
                }
            }
        }, "WellevexAdAnrWatchdog").apply {
            // A daemon thread never keeps the process alive on its own.
            isDaemon = true
            start()
        }
    }

    @JvmStatic
    fun updateAdCurrentInfo(context: Context, mediation: String, adSource: String?, adType: String, creativeId: String?) {
        currentAdInfo = mapOf(
            "mediation" to mediation,
            "adsource" to (adSource ?: ""),
            "adtype" to adType,
            "creativeid" to (creativeId ?: ""),
        )
    }

    private fun onAnr() {
        // Without an app context nothing is recorded or reported.
        val context = OmniCommonToolInitProvider.getAppContext() ?: return
        val times = try {
            // A missing key reads as "[]", and stored text that cannot be parsed starts a new
            // list.
            JSON.parseArray(SpUtils.getString(context, KEY_ANR_TIMES, "[]"), Long::class.java) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf<Long>()
        }
        times.add(System.currentTimeMillis())
        // takeLast keeps the newest 100 times: with 100 already stored, adding one drops the
        // oldest.
        SpUtils.putString(context, KEY_ANR_TIMES, JSON.toJSONString(times.takeLast(MAX_RECORDS)))
        LogUtils.e("ANR while showing ads, last ad: $currentAdInfo")
        BILogTrack.log("sdk_adanr", HashMap(currentAdInfo))
    }
}
