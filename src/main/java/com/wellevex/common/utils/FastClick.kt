package com.wellevex.common.utils

import android.os.SystemClock

/**
 * Tells a repeated tap from a new one: a call within [MIN_INTERVAL] ms of the last accepted call is
 * fast, and only accepted calls start a new interval.
 */
object FastClick {
    private const val MIN_INTERVAL = 1000L
    private var lastClickTime = -MIN_INTERVAL

    @JvmStatic
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < MIN_INTERVAL) {
            return true
        }
        lastClickTime = now
        return false
    }
}
