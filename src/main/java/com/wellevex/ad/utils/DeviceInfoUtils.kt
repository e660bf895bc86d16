package com.wellevex.ad.utils

import android.app.ActivityManager
import android.content.Context
import java.io.File

/**
 * Device facts sent with the ad config request and BI: memory in bytes and the CPU's name.
 */
object DeviceInfoUtils {

    /** MemTotal of /proc/meminfo, in bytes; 0 where it cannot be read. */
    @JvmStatic
    fun getTotalMemorySize(): Long = try {
        File("/proc/meminfo").useLines { lines ->
            lines.firstOrNull { it.startsWith("MemTotal:") }
                ?.split(Regex("\\s+"))?.getOrNull(1)?.toLong()?.times(1024) ?: 0L
        }
    } catch (e: Exception) {
        0L
    }

    /** The "Hardware" line of /proc/cpuinfo, or null where there is none. */
    @JvmStatic
    fun getCpuName(): String? = try {
        File("/proc/cpuinfo").useLines { lines ->
            lines.firstOrNull { it.startsWith("Hardware") }?.substringAfter(":")?.trim()
        }
    } catch (e: Exception) {
        null
    }

    /** The memory still available to apps, in bytes. */
    @JvmStatic
    fun getAvailableMemory(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        return info.availMem
    }
}
