/*
 * Keeps one session ID per string key in a concurrent map, each ID being a random UUID string
 * paired with its creation time in epoch milliseconds.
 */
package com.wellevex.ad.utils

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object AdSessionIDManager {

    private val map = ConcurrentHashMap<String, AdSessionID>()

    @JvmStatic
    fun getAdSessionID(key: String): AdSessionID? {
        // Returns null until a session has been saved for the key by generateAndSaveAdSessionID or
        // updateAdSessionID.
        return map[key]
    }

    @JvmStatic
    fun generateAndSaveAdSessionID(key: String): AdSessionID {
        val adSessionID = generateAdSessionID()
        map[key] = adSessionID
        return adSessionID
    }

    @JvmStatic
    fun generateAdSessionID(): AdSessionID {
        val sessionID = UUID.randomUUID().toString()
        val createTime = System.currentTimeMillis()
        return AdSessionID(sessionID, createTime)
    }

    @JvmStatic
    fun updateAdSessionID(key: String, adSessionID: AdSessionID) {
        map[key] = adSessionID
    }

    data class AdSessionID(val sessionID: String, val createTime: Long)
}
