/*
 * Wraps Firebase Remote Config so that callers work whether or not its classes are present at
 * runtime. A class check runs once, when the object is first used, and gates every method. Without
 * the library, init only logs, fetchAndActivate reports failure through the callback, and each
 * getter returns a fixed fallback. Call init before fetchAndActivate so that the XML defaults and
 * the minimum fetch interval are set. The getters then read whatever values are active.
 */
package com.wellevex.ad.config

import android.content.Context
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.wellevex.ad.listener.OnFirebaseRemoteConfigFetchCallback
import com.wellevex.ad.utils.ClassCheckUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.ResourceUtils

object FirebaseRemoteConfig {

    /**
     * Evaluated once during object initialization and cached for the process, so a missing library
     * is never checked again.
     */
    private val libsIsExist = ClassCheckUtils.classIsExist("com.google.firebase.remoteconfig.FirebaseRemoteConfig")

    /**
     * Initialize firebase remote config
     *
     * @param context
     * @param minimumFetchIntervalInSeconds
     */
    @JvmStatic
    fun init(context: Context, minimumFetchIntervalInSeconds: Long) {
        if (!libsIsExist) {
            LogUtils.e("Call FirebaseRemoteConfig, miss FirebaseRemoteConfig libs.")
            return
        }
        val remoteConfig = Firebase.remoteConfig
        // The resource is looked up by name at runtime. A result of 0 or less means the app has no
        // such XML resource, and the defaults step is then skipped.
        val remoteConfigDefaultResId = ResourceUtils.getResId(context.applicationContext, "xml", "remote_config_defaults")
        LogUtils.d("The remoteConfigDefaultResId = $remoteConfigDefaultResId")
        if (remoteConfigDefaultResId > 0) {
            // This call and setConfigSettingsAsync both return tasks that init does not wait for.
            remoteConfig.setDefaultsAsync(remoteConfigDefaultResId)
        }
        LogUtils.d("The firebase remoteConfig minimumFetchIntervalInSeconds=$minimumFetchIntervalInSeconds s")
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds
        })
    }

    @JvmStatic
    fun fetchAndActivate(callback: OnFirebaseRemoteConfigFetchCallback) {
        if (!libsIsExist) {
            LogUtils.e("Call FirebaseRemoteConfig, miss FirebaseRemoteConfig libs.")
            callback.onFailed("miss FirebaseRemoteConfig libs")
            return
        }
        // The listener runs when the fetch finishes. task.result is true only when this call
        // activated newly fetched values.
        Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val configUpdate = task.result
                LogUtils.e("RemoteConfig fetchAndActivate success, update = $configUpdate")
                // Logs every active key and value, defaults included, before the callback is
                // notified.
                val remoteConfig = Firebase.remoteConfig.all
                remoteConfig.forEach {
                    LogUtils.d("key = ${it.key}, value = ${it.value.asString()}")
                }
                callback.onSuccess(configUpdate)
            } else {
                LogUtils.e("RemoteConfig fetchAndActivate fail", task.exception)
                // Uses a generic message when the failed task carries no exception.
                callback.onFailed(task.exception?.message ?: "fetchAndActivate fail")
            }
        }
    }

    /**
     * 获取String参数，返回结果为“”时，没有设置
     *
     * @param configName 从firebase控制台设置的参数名称
     * @return 返回String参数结果
     */
    @JvmStatic
    fun getString(configName: String): String {
        // Each getter returns its type's fallback here without touching Firebase. Callers
        // therefore see the same value that the doc comment gives for an unset parameter.
        if (!libsIsExist) {
            return ""
        }
        return Firebase.remoteConfig.getString(configName)
    }

    /**
     * 获取Boolean参数，返回结果为false时，没有设置
     *
     * @param configName 从firebase控制台设置的参数名称
     * @return 返回Boolean参数结果
     */
    @JvmStatic
    fun getBoolean(configName: String): Boolean {
        if (!libsIsExist) {
            return false
        }
        return Firebase.remoteConfig.getBoolean(configName)
    }

    /**
     * 获取Double参数，返回结果为0.0时，没有设置
     *
     * @param configName 从firebase控制台设置的参数名称
     * @return 返回Double参数结果
     */
    @JvmStatic
    fun getDouble(configName: String): Double {
        if (!libsIsExist) {
            return 0.0
        }
        return Firebase.remoteConfig.getDouble(configName)
    }

    /**
     * 获取Long参数，返回结果为0L时，没有设置
     *
     * @param configName 从firebase控制台设置的参数名称
     * @return 返回Long参数结果
     */
    @JvmStatic
    fun getLong(configName: String): Long {
        if (!libsIsExist) {
            return 0L
        }
        return Firebase.remoteConfig.getLong(configName)
    }
}
