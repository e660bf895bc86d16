package com.wellevex.nosdk.anrcanary.sliding

import android.os.SystemClock
import android.util.Printer
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * The latest main-looper messages, oldest first, at most [capacity] entries. Set as the main looper's message
 * logging, it times each message: one of [HUGE_MS] or more is kept on its own as "Huge", quicker ones in a row
 * are counted together as one "Normal" entry.
 */
class SlidingMessageQueue(private val capacity: Int) : ConcurrentLinkedDeque<SlidingMessageQueue.M>(), Printer {

    /** t: type, c: message count, w: cost in ms, a: the resumed activity, s: the message or stack. */
    class M(var t: String, var c: Int, var w: Int, var a: String?, var s: String?)

    @Volatile
    var activity: String? = null
    private var start = 0L
    private var dispatching: String? = null

    override fun println(x: String) {
        if (x.startsWith(">>>>> Dispatching")) {
            start = SystemClock.uptimeMillis()
            dispatching = x
        } else if (x.startsWith("<<<<< Finished")) {
            val message = dispatching ?: return
            dispatching = null
            val cost = (SystemClock.uptimeMillis() - start).toInt()
            val last = peekLast()
            if (cost >= HUGE_MS) {
                record(M("Huge", 1, cost, activity, message))
            } else if (last != null && last.t == "Normal" && last.a == activity) {
                last.c++
                last.w += cost
            } else {
                record(M("Normal", 1, cost, activity, null))
            }
        }
    }

    fun record(m: M) {
        addLast(m)
        while (size > capacity) {
            pollFirst()
        }
    }

    companion object {
        const val HUGE_MS = 1000
    }
}
