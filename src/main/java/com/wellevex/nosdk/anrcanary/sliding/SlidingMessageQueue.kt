package com.wellevex.nosdk.anrcanary.sliding

import android.os.SystemClock
import android.util.Printer
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * The latest main-looper messages, oldest first, at most [capacity] entries. Set as the main looper's message
 * logging, it times each message: one of [HUGE_MS] or more is kept on its own as "Huge", quicker ones in a row
 * are counted together as one "Normal" entry.
 */
class SlidingMessageQueue(private val capacity: Int) : ConcurrentLinkedDeque<SlidingMessageQueue.Entry>(), Printer {

    /** type, message count, cost in ms, the resumed activity, the message or stack. */
    class Entry(var type: String, var count: Int, var costMs: Int, var activity: String?, var stack: String?)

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
                record(Entry("Huge", 1, cost, activity, message))
            } else if (last != null && last.type == "Normal" && last.activity == activity) {
                last.count++
                last.costMs += cost
            } else {
                record(Entry("Normal", 1, cost, activity, null))
            }
        }
    }

    fun record(entry: Entry) {
        addLast(entry)
        while (size > capacity) {
            pollFirst()
        }
    }

    companion object {
        const val HUGE_MS = 1000
    }
}
