/*
 * Formats the current time as "yyyy-MM-dd HH:mm:ss" with one shared formatter set to the US locale
 * and the "UTC-0" zone ID.
 */
package com.wellevex.ad.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic

class TimeUtils {

    companion object {

        private val sTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            this.timeZone = TimeZone.getTimeZone("UTC-0")
        }

        @JvmStatic
        fun getCurrentFormatTime(): String {
            // SimpleDateFormat is not thread-safe, so calls share it under a lock.
            return synchronized(sTimeFormat) { sTimeFormat.format(Date()) }
        }
    }
}
