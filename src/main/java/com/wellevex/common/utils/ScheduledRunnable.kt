/*
 * Runs a task on a ScheduledExecutorService after a delay that multiplies after each scheduling
 * until it reaches a cap, in the manner of retry backoff. Builder checks the settings and creates
 * the instance. scheduledRun uses the current delayTime and then enlarges it, and resetDelayTime
 * sets it back. The task receives this instance, so it can reschedule or reset itself from inside
 * its run.
 */
package com.wellevex.common.utils

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ScheduledRunnable private constructor(
    private val runnable: Runnable,
    private val baseScheduledTime: Float,
    private val maxScheduledTime: Long,
    private val scheduledMultiple: Float,
    private val timeUnit: TimeUnit
) {

    var delayTime = baseScheduledTime
        private set


    /**
     * The delay used is the value before growth. With the defaults (base 1, multiple 2, cap 60),
     * successive calls wait 1, 2, 4, 8, 16 and 32, then 60 every time after that, because 32 × 2 =
     * 64 is clamped to 60. If the base already exceeds the cap, the delay never changes.
     */
    fun scheduledRun(executor: ScheduledExecutorService): ScheduledFuture<*> {
        val self = this
        LogUtils.d("ScheduledRunnable => delayTime: $delayTime, timeUnit: $timeUnit")
        val scheduledFuture =
            executor.schedule({ runnable.run(self) }, delayTimeNanos(), TimeUnit.NANOSECONDS)
        if (delayTime < maxScheduledTime) {
            delayTime *= scheduledMultiple
            if (delayTime > maxScheduledTime) {
                delayTime = maxScheduledTime.toFloat()
            }
        }
        return scheduledFuture
    }


    fun resetDelayTime() {
        delayTime = baseScheduledTime
    }

    /**
     * Sets the next delay directly, without the Builder's checks, and later growth continues from
     * this value.
     */
    fun resetDelayTime(delayTime: Float) {
        this.delayTime = delayTime
    }

    val delayTimeMillis: Long
        get() {
            return TimeUnit.NANOSECONDS.toMillis(delayTimeNanos())
        }

    /**
     * Keeps fractional delays by converting to nanoseconds: 1.5 with SECONDS becomes 1.5 ×
     * 1,000,000,000 = 1,500,000,000 ns.
     */
    private fun delayTimeNanos(): Long {
        return (delayTime.toDouble() * timeUnit.toNanos(1)).toLong()
    }


    /**
     * Runs the task at once on the calling thread and leaves delayTime unchanged.
     */
    fun run() {
        runnable.run(this)
    }

    interface Runnable {

        fun run(runnable: ScheduledRunnable)
    }


    class Builder {

        private var runnable: Runnable? = null
        private var baseScheduledTime: Float = 1f
        private var scheduledMultiple: Float = 2f
        private var maxScheduledTime: Long = 60L
        private var timeUnit: TimeUnit = TimeUnit.SECONDS

        fun setBaseScheduledTime(baseScheduledTime: Float): Builder {
            this.baseScheduledTime = baseScheduledTime
            return this
        }

        fun setTimeUnit(timeUnit: TimeUnit): Builder {
            this.timeUnit = timeUnit
            return this
        }

        fun setMaxScheduledTime(maxScheduledTime: Long): Builder {
            this.maxScheduledTime = maxScheduledTime
            return this
        }

        fun setScheduledMultiple(multiple: Float): Builder {
            this.scheduledMultiple = multiple
            return this
        }

        fun setRunnable(runnable: Runnable): Builder {
            this.runnable = runnable
            return this
        }

        /**
         * Throws IllegalArgumentException when no Runnable was set, when the base is not positive,
         * or when the multiple is below 1. Settings that were never set keep 1, 2, 60 and SECONDS.
         */
        fun build(): ScheduledRunnable {
            requireNotNull(runnable) {
                "Runnable must not be null."
            }
            require(baseScheduledTime > 0) {
                "BaseScheduledTime must be greater than 0."
            }
            require(scheduledMultiple >= 1) {
                "ScheduledMultiple must be greater than be 1 or equal to 1."
            }
            return ScheduledRunnable(
                runnable!!,
                baseScheduledTime,
                maxScheduledTime,
                scheduledMultiple,
                timeUnit,
            )
        }
    }
}
