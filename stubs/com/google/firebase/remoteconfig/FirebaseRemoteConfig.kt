/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not on Maven Central; the real one
 * needs Google's servers). A small working replacement: in-app defaults (a map or an XML <defaultsMap> resource),
 * fetch of the app's template from a Remote Config server over HTTP (serverUrl; the StubServer answers it),
 * throttled by the minimum fetch interval, activate, typed getters, and config-update listeners told of the keys a
 * fetch changed.
 */
package com.google.firebase.remoteconfig

import android.content.Context
import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val defaults = HashMap<String, String>()
    /**
     * Fetched and active values live only in memory, so each new process serves defaults until it
     * fetches and activates again; Firebase Remote Config keeps activated values on disk across
     * launches.
     */
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()
    private var lastFetchMillis = 0L
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private val listeners = CopyOnWriteArrayList<ConfigUpdateListener>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        synchronized(this) { defaults.forEach { (k, v) -> this.defaults[k] = v.toString() } }
        return Tasks.forResult(null)
    }

    /** Reads an XML resource of <entry><key/><value/></entry> items. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val map = HashMap<String, Any>()
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> tag = parser.name
                XmlResourceParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value" && key != null) map[key] = parser.text
                XmlResourceParser.END_TAG -> tag = null
            }
        }
        parser.close()
        return setDefaultsAsync(map)
    }

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener): ConfigUpdateListenerRegistration {
        listeners.add(listener)
        return ConfigUpdateListenerRegistration { listeners.remove(listener) }
    }

    fun fetch(): Task<Void> = fetch(settings.minimumFetchIntervalInSeconds)

    /** Asks the server again only when the last fetch is older than the interval. */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val source = TaskCompletionSource<Void>()
        if (fetched != null && System.currentTimeMillis() - lastFetchMillis < minimumFetchIntervalInSeconds * 1000) {
            source.setResult(null)
            return source.task
        }
        EXECUTOR.execute {
            try {
                val entries = request()
                val changed = synchronized(this) {
                    fetched = entries
                    lastFetchMillis = System.currentTimeMillis()
                    (entries.keys + active.keys).filter { entries[it] != active[it] }.toSet()
                }
                source.setResult(null)
                // Listeners hear only of changes found by a fetch, and onError is never called;
                // Firebase drives them from a real-time connection to its servers instead.
                if (changed.isNotEmpty()) listeners.forEach { it.onUpdate(ConfigUpdate(changed)) }
            } catch (e: Exception) {
                source.setException(FirebaseRemoteConfigException("fetch failed: ${e.message}"))
            }
        }
        return source.task
    }

    /** Makes the last fetched values active; true when that changed them. */
    fun activate(): Task<Boolean> = synchronized(this) {
        val next = fetched
        val changed = next != null && next != active
        if (next != null) active = next
        Tasks.forResult(changed)
    }

    fun fetchAndActivate(): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        fetch().addOnCompleteListener { task ->
            if (task.isSuccessful) source.setResult(activate().result) else source.setException(task.exception!!)
        }
        return source.task
    }

    fun getValue(key: String): FirebaseRemoteConfigValue = synchronized(this) {
        active[key]?.let { Value(it, VALUE_SOURCE_REMOTE) }
            ?: defaults[key]?.let { Value(it, VALUE_SOURCE_DEFAULT) }
            ?: Value("", VALUE_SOURCE_STATIC)
    }

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = (defaults.keys + active.keys).associateWith { getValue(it) }

    /** Typed getters: a value that does not read as the type gives the type's static default. */
    fun getString(key: String): String = getValue(key).asString()
    /**
     * A remote value that does not parse gives the static default here without trying the in-app
     * default; Firebase tries the in-app default first, so remote "abc" with default "5" gives
     * getLong 0 here and 5 there.
     */
    fun getBoolean(key: String): Boolean = runCatching { getValue(key).asBoolean() }.getOrDefault(false)
    fun getDouble(key: String): Double = runCatching { getValue(key).asDouble() }.getOrDefault(0.0)
    fun getLong(key: String): Long = runCatching { getValue(key).asLong() }.getOrDefault(0L)

    private fun request(): Map<String, String> {
        val url = URL(serverUrl + "v1/projects/" + context.packageName + "/namespaces/firebase:fetch")
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = (settings.fetchTimeoutInSeconds * 1000).toInt()
        c.readTimeout = c.connectTimeout
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("appId", context.packageName).toString().toByteArray()) }
        if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
        val body = JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        val entries = body.optJSONObject("entries") ?: JSONObject()
        return entries.keys().asSequence().associateWith { entries.getString(it) }
    }

    private class Value(private val value: String, private val source: Int) : FirebaseRemoteConfigValue {
        override fun asString() = value
        override fun asLong() = value.trim().toLongOrNull() ?: throw IllegalArgumentException("[$value] is not a long")
        override fun asDouble() = value.trim().toDoubleOrNull() ?: throw IllegalArgumentException("[$value] is not a double")
        override fun asBoolean() = when (value.trim().lowercase()) {
            "1", "true", "t", "yes", "y", "on" -> true
            "0", "false", "f", "no", "n", "off", "" -> false
            else -> throw IllegalArgumentException("[$value] is not a boolean")
        }
        override fun getSource() = source
    }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        /** Where the Remote Config server is; ends in '/'. */
        @JvmStatic
        var serverUrl = "https://firebaseremoteconfig.example/"

        private val EXECUTOR = Executors.newSingleThreadExecutor()
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig =
            instance ?: FirebaseRemoteConfig(FirebaseApp.getInstance().applicationContext).also { instance = it }
    }
}

interface FirebaseRemoteConfigValue {
    fun asString(): String
    fun asLong(): Long
    fun asDouble(): Double
    fun asBoolean(): Boolean
    fun getSource(): Int
}

class FirebaseRemoteConfigSettings private constructor(
    val minimumFetchIntervalInSeconds: Long,
    val fetchTimeoutInSeconds: Long
) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60
        var fetchTimeoutInSeconds: Long = 60
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds, fetchTimeoutInSeconds)
    }
}

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

fun interface ConfigUpdateListenerRegistration {
    fun remove()
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
