/*
 * A key-value map held in the companion and shared across the whole process; no method removes
 * entries, so put can only add or replace them.
 */
package com.wellevex.common.utils

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

/**
 * 内存中的键值缓存
 */
class MemoryCache {

    companion object {

        const val KEY_SDK_STEP = "sdk_step"

        /**
         * ConcurrentHashMap rejects null keys and values, and the non-null parameters match that.
         */
        private val map = ConcurrentHashMap<String, Any>()

        @JvmStatic // 取出值
        fun get(key: String): Any? {
            return map[key]
        }

        @JvmStatic // 存入值
        fun put(key: String, value: Any) {
            map[key] = value
        }
    }
}
