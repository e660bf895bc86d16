/*
 * Wraps Firebase Remote Config so that every public call first checks whether ClassCheckUtils
 * found the FirebaseRemoteConfig class, and falls back to an error log, a failure callback or a
 * zero-like value when it did not. init must run first: it takes the shared remoteConfig instance,
 * applies XML defaults and fetch settings, and registers a real-time update listener. Until then
 * remoteConfig is null, so fetch, activate and fetchAndActivate do nothing and never call back,
 * and the getters return their defaults. Each async call finishes in a private handler that logs
 * every active key, reports a JSON string to the callback and, on success, sends a BI event.
 * Values downloaded by fetch reach the getters only after activate.
 */
package com.wellevex.nosdk.config

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.wellevex.common.utils.ClassCheckUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ResourceUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.OnFirebaseRemoteConfigFetchAndActivateCallback
import com.wellevex.nosdk.callback.OnFirebaseRemoteConfigUpdateCallback

import java.util.HashMap

class RemoteConfigManager {

    /**
     * Evaluated once, when the manager is constructed; a false value makes init, the fetch calls
     * and the getters return before any Firebase call.
     */
    private val remoteConfigAvailable = ClassCheckUtils.classIsExist("com.google.firebase.remoteconfig.FirebaseRemoteConfig")

    private var remoteConfig: FirebaseRemoteConfig? = null
    /**
     * Set before any Firebase setup, so a second init is refused even while the first one's async
     * work is still running; it stays false when the library check fails, which lets init be tried
     * again.
     */
    private var initialized = false

    /**
     * The listener registered in init calls the init argument it captured, which is the same
     * object stored here.
     */
    private var updateCallback: OnFirebaseRemoteConfigUpdateCallback? = null

    fun init(
        context: Context,
        minimumFetchIntervalInSeconds: Long,
        fetchTimeoutInSeconds: Long,
        updateCallback: OnFirebaseRemoteConfigUpdateCallback?
    ) {
        if (!remoteConfigAvailable) {
            LogUtils.e("Call FirebaseRemoteConfig, miss FirebaseRemoteConfig libs.")
            return
        }

        if (initialized) {
            LogUtils.e("FirebaseRemoteConfig has been init.")
            return
        }

        LogUtils.d("Call FirebaseRemoteConfig Init")
        initialized = true

        // Get Remote Config instance.
        remoteConfig = Firebase.remoteConfig

        // Set default Remote Config parameter values from the bundled XML resource, if present.
        val remoteConfigDefaultResId =
            ResourceUtils.getResId(context.applicationContext, "xml", "remote_config_defaults")
        LogUtils.d("The remoteConfigDefaultResId = $remoteConfigDefaultResId")
        // Only a positive resource id is applied; otherwise no XML defaults are set and keys
        // without a fetched value fall back to Firebase's static defaults.
        if (remoteConfigDefaultResId > 0) {
            remoteConfig?.setDefaultsAsync(remoteConfigDefaultResId)
        }

        LogUtils.d("The firebase remoteConfig minimumFetchIntervalInSeconds=$minimumFetchIntervalInSeconds s")
        LogUtils.d("The firebase remoteConfig fetchTimeoutInSeconds=$fetchTimeoutInSeconds s")
        // These settings govern later fetches; fetch below passes its own interval, which replaces
        // the minimum interval for that one request.
        remoteConfig?.setConfigSettingsAsync(
            remoteConfigSettings {
                this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds
                this.fetchTimeoutInSeconds = fetchTimeoutInSeconds
            }
        )
        this.updateCallback = updateCallback
        // Real-time updates report the changed keys, e.g.
        // {"success":true,"configUpdate":["k1"],"msg":"success"}; the new values still need
        // activate before the getters return them. Errors send success false, an empty key list
        // and the exception message, or an empty string when there is none.
        remoteConfig?.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                LogUtils.d("RemoteConfig update, configUpdateKeys = ${configUpdate.updatedKeys}")
                val map = JSONObject()
                map["success"] = true
                map["configUpdate"] = configUpdate.updatedKeys
                map["msg"] = "success"
                updateCallback?.onUpdate(map.toJSONString())
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                LogUtils.d("RemoteConfig update error, message = ${error.message}")
                val map = JSONObject()
                map["success"] = false
                map["configUpdate"] = emptyList<String>()
                map["msg"] = error.message ?: ""
                updateCallback?.onError(map.toJSONString())
            }

        })
    }

    /**
     * Downloads values without activating them, treating a cached copy older than the given number
     * of seconds as stale, so 0 always asks the backend. The result is reported through
     * onFetchComplete.
     */
    fun fetch(
        minimumFetchIntervalInSeconds: Int,
        callback: OnFirebaseRemoteConfigFetchAndActivateCallback?
    ) {
        if (!remoteConfigAvailable) {
            LogUtils.e("Call FirebaseRemoteConfig, miss FirebaseRemoteConfig libs.")
            callback?.onFailed("miss FirebaseRemoteConfig libs")
            return
        }
        remoteConfig?.fetch(minimumFetchIntervalInSeconds.toLong())
            ?.addOnCompleteListener {
                // The completion lambda has no receiver, so this is the enclosing manager, whose
                // remoteConfig the handler reads to log all keys.
                onFetchComplete(callback, this, it)
            }
    }

    /**
     * Makes the most recently fetched values active so the getters return them; onActivateComplete
     * reports whether anything changed.
     */
    fun activate(
        callback: OnFirebaseRemoteConfigFetchAndActivateCallback?
    ) {
        if (!remoteConfigAvailable) {
            LogUtils.e("Call FirebaseRemoteConfig, miss FirebaseRemoteConfig libs.")
            callback?.onFailed("miss FirebaseRemoteConfig libs")
            return
        }
        remoteConfig?.activate()
            ?.addOnCompleteListener {
                onActivateComplete(callback, this, it)
            }
    }

    /**
     * Fetches with the interval set in init and then activates in one task; the outcome goes
     * through onFetchAndActivateComplete.
     */
    fun fetchAndActivate(callback: OnFirebaseRemoteConfigFetchAndActivateCallback?) {
        if (!remoteConfigAvailable) {
            LogUtils.e("Call FirebaseRemoteConfig, miss FirebaseRemoteConfig libs.")
            callback?.onFailed("miss FirebaseRemoteConfig libs")
            return
        }
        remoteConfig?.fetchAndActivate()
            ?.addOnCompleteListener {
                onFetchAndActivateComplete(callback, this, it)
            }
    }

    /**
     * Parses a JSON object string such as {"a":1,"b":"x"} with fastjson into a map and sets it as
     * in-app defaults. Any exception thrown while parsing or casting is swallowed, so invalid
     * input leaves the defaults unchanged.
     */
    fun setDefaultsFromJson(json: String) {
        if (!remoteConfigAvailable) {
            LogUtils.e("Call FirebaseRemoteConfig, miss FirebaseRemoteConfig libs.")
            return
        }
        try {
            val jsonMap = JSON.parseObject(json, HashMap::class.java)
            remoteConfig?.setDefaultsAsync(jsonMap as Map<String, Any>)
        } catch (ignore: java.lang.Exception) {
            // ignore
        }

    }

    /**
     * Returns the active value or else the in-app default, and an empty string when the key has
     * neither, the library is missing or init has not run. getValue is read twice, once only for
     * the log.
     */
    fun getString(configName: String): String {
        if (!remoteConfigAvailable) {
            return ""
        }
        LogUtils.d("Call getString, configName = $configName")
        LogUtils.d(
            "Call getString, result = " + (remoteConfig?.getValue(configName)?.asString() ?: "")
        )
        return remoteConfig?.getValue(configName)?.asString() ?: ""
    }

    /**
     * asBoolean throws IllegalArgumentException for a string it cannot read as a boolean, and the
     * catch turns that into false. The catch covers the log line too, because that line also
     * converts the value.
     */
    fun getBoolean(configName: String): Boolean {
        if (!remoteConfigAvailable) {
            return false
        }
        try {
            LogUtils.d("Call getBoolean, configName = $configName")
            LogUtils.d(
                "Call getBoolean, result = " + (remoteConfig?.getValue(configName)
                    ?.asBoolean() ?: "")
            )
            return remoteConfig?.getValue(configName)?.asBoolean() ?: false
        } catch (e: IllegalArgumentException) {
            return false
        }
    }

    /**
     * A value such as "abc" makes asLong throw, so the result is 0; a key with no value also reads
     * as 0.
     */
    fun getLong(configName: String): Long {
        if (!remoteConfigAvailable) {
            return 0L
        }
        try {
            LogUtils.d("Call getLong, configName = $configName")
            LogUtils.d(
                "Call getLong, result = " + (remoteConfig?.getValue(configName)?.asLong() ?: "")
            )
            return remoteConfig?.getValue(configName)?.asLong() ?: 0L
        } catch (e: IllegalArgumentException) {
            return 0L
        }

    }

    /**
     * Non-numeric strings make asDouble throw and yield 0.0, the same as a missing library or an
     * uninitialized manager.
     */
    fun getDouble(configName: String): Double {
        if (!remoteConfigAvailable) {
            return 0.0
        }
        try {
            LogUtils.d("Call getDouble, configName = $configName")
            LogUtils.d(
                ("Call getDouble, result = " + (remoteConfig?.getValue(configName)?.asDouble()
                    ?: ""))
            )
            return remoteConfig?.getValue(configName)?.asDouble() ?: 0.0
        } catch (e: IllegalArgumentException) {
            return 0.0
        }

    }

    /**
     * Fetch only downloads, so the logged key/value pairs are still the active ones, and success
     * has no changed flag: onSuccess gets {"success":true,"msg":"success"} and the BI event always
     * carries code 1. On failure, onFailed gets the exception message, or "fetch fail" when there
     * is none.
     */
    private fun onFetchComplete(
        callback: OnFirebaseRemoteConfigFetchAndActivateCallback?,
        configManager: RemoteConfigManager,
        task: Task<Void>
    ) {
        if (task.isSuccessful) {
            LogUtils.e(("RemoteConfig fetch success, update = ${task.result}"))
            val allKeyValueMap = configManager.remoteConfig?.all
            allKeyValueMap?.entries?.forEach {
                LogUtils.d("key = ${it.key}, value = ${it.value.asString()}")
            }
            val map = JSONObject()
            map["success"] = true
            map["msg"] = "success"
            callback?.onSuccess(map.toJSONString())
            val logMap = mutableMapOf<String, Any>()
            logMap["code"] = 1
            logMap["msg"] = "success"
            BiLogger.logSdkEventWithParams("remoteconfig_fetch_suc", logMap)
        } else {
            LogUtils.e("RemoteConfig fetch fail", task.exception)
            callback?.onFailed(task.exception?.message ?: "fetch fail")
        }
    }

    /**
     * task.result tells whether activation replaced the active set; it is copied to "changed", and
     * the BI code becomes 1 for true and 0 for false. For example, activating the same fetched
     * values a second time gives changed false and code 0.
     */
    private fun onActivateComplete(
        callback: OnFirebaseRemoteConfigFetchAndActivateCallback?,
        configManager: RemoteConfigManager,
        task: Task<Boolean>
    ) {
        if (task.isSuccessful) {
            val updated = task.result
            LogUtils.e("RemoteConfig activate success, update = $updated")
            val allKeyValueMap = configManager.remoteConfig?.all
            allKeyValueMap?.entries?.forEach {
                LogUtils.d("key = ${it.key}, value = ${it.value.asString()}")
            }
            val map = JSONObject()
            map["success"] = true
            map["msg"] = "success"
            map["changed"] = updated
            callback?.onSuccess(map.toJSONString())
            val logMap = mutableMapOf<String, Any>()
            logMap["code"] = if (updated) 1 else 0
            logMap["msg"] = "success"
            BiLogger.logSdkEventWithParams("remoteconfig_activate_suc", logMap)
        } else {
            LogUtils.e("RemoteConfig activate fail", task.exception)
            callback?.onFailed(task.exception?.message ?: "activate fail")
        }
    }

    /**
     * Same result shape and BI code rule as onActivateComplete, under its own event name, with
     * "fetchAndActivate fail" as the fallback failure message.
     */
    private fun onFetchAndActivateComplete(
        callback: OnFirebaseRemoteConfigFetchAndActivateCallback?,
        configManager: RemoteConfigManager,
        task: Task<Boolean>
    ) {
        if (task.isSuccessful) {
            val updated = task.result
            LogUtils.e("RemoteConfig fetchAndActivate success, update = $updated")
            val allKeyValueMap = configManager.remoteConfig?.all
            allKeyValueMap?.entries?.forEach {
                LogUtils.d("key = ${it.key}, value = ${it.value.asString()}")
            }
            val map = JSONObject()
            map["success"] = true
            map["msg"] = "success"
            map["changed"] = updated
            callback?.onSuccess(map.toJSONString())
            val logMap = mutableMapOf<String, Any>()
            logMap["code"] = if (updated) 1 else 0
            logMap["msg"] = "success"
            BiLogger.logSdkEventWithParams("remoteconfig_fetch_and_activate_suc", logMap)
        } else {
            LogUtils.e("RemoteConfig fetchAndActivate fail", task.exception)
            callback?.onFailed(task.exception?.message ?: "fetchAndActivate fail")
        }
    }
}
