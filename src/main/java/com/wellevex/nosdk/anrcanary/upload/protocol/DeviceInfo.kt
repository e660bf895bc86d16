/*
 * Build constants and the current orientation are read at construction; the three memory values
 * are taken from the given fastjson object.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.alibaba.fastjson.JSONObject

/**
 * The device; the memory figures come from the ANR's json (total_memory, free_memory, low_memory).
 */
class DeviceInfo(context: Context, json: JSONObject) {
    val manufacturer: String = Build.MANUFACTURER
    val brand: String = Build.BRAND
    val model: String = Build.MODEL
    val archs: List<String> = Build.SUPPORTED_ABIS.toList()
    /**
     * Any orientation other than landscape, including undefined, reports portrait.
     */
    val orientation: String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
    /**
     * fastjson returns null for absent keys here, so missing memory fields stay null.
     */
    val memorySize: Long? = json.getLong("total_memory")
    val freeMemory: Long? = json.getLong("free_memory")
    val lowMemory: Boolean? = json.getBoolean("low_memory")
}
