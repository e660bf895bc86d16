/*
 * A process-wide key-value store backed by a ConcurrentHashMap, with the whitelist flag kept under
 * the key "whitelist".
 */
package com.wellevex.common.utils

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

/**
 * 全局的键值数据存储
 */
object GlobalDataManager {
    private val map = ConcurrentHashMap<String, Any>()

    @JvmStatic // 存入值
    fun put(key: String, value: Any) {
        map[key] = value
    }

    @JvmStatic // 取出值
    fun get(key: String): Any? {
        return map[key]
    }

    @JvmStatic // 判断是否是白名单
    fun isWhitelist(): Boolean {
        // Returns true only when the stored value is Boolean true; a missing key or any other
        // value gives false.
        return map["whitelist"] == true
    }

    @JvmStatic // 设置是否是白名单
    fun setWhitelist(whitelist: Boolean) {
        map["whitelist"] = whitelist
    }
}
