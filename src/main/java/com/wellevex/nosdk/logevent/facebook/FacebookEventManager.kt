/*
 * Sends app events and SDK switches to the Facebook SDK, based on one privacy check made when the
 * manager is built. If the user is marked do-not-sell or has opted out, construction turns off
 * automatic event logging and advertiser ID collection and leaves the logger null. After that,
 * every call only writes a debug log and returns. Otherwise, calls pass straight through to the
 * SDK. The JSON variant turns its input into a string Bundle and goes through the Bundle path.
 */
package com.wellevex.nosdk.logevent.facebook

import android.content.Context
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.manager.PrivacyManager
import org.json.JSONObject

class FacebookEventManager(context: Context) {

    //doNotSell或者是optOut时为true
    private val optedOut = PrivacyManager.isDoNotSell(context) || PrivacyManager.isOptOut(context)

    /**
     * This must stay declared after optedOut, because Kotlin runs property initializers in order.
     * The opted-out branch also changes global FacebookSdk settings as a side effect of
     * constructing this class.
     */
    private val logger: AppEventsLogger? =
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, init FacebookAppEventManager with setAutoLogAppEventsEnabled(false), setAdvertiserIDCollectionEnabled(false)")
            FacebookSdk.setAutoLogAppEventsEnabled(false)
            FacebookSdk.setAdvertiserIDCollectionEnabled(false)//默认关闭advertiserId的获取
            null
        } else {
            LogUtils.d("user can sell and optIn, init FacebookAppEventManager normal.")
            AppEventsLogger.newLogger(context)
        }

    /**
     * Returns whether the setting was applied: false when opted out, true after passing it to
     * FacebookSdk.
     */
    fun setAutoLogEnabled(context: Context?, enabled: Boolean): Boolean {
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, ignore setAutoLogAppEventsEnabled($enabled)")
            return false
        } else {
            FacebookSdk.setAutoLogAppEventsEnabled(enabled)
            return true
        }

    }

    fun logEvent(eventName: String?) {
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, ignore fb logEvent")
            return
        }
        logger?.logEvent(eventName)
    }


    fun logEventWithBundle(eventName: String?, bundle: Bundle?) {
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, ignore fb logEvent")
            return
        }

        logger?.logEvent(eventName, bundle)
    }

    fun logEventWithJson(eventName: String?, jsonString: String?) {
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, ignore fb logEvent")
            return
        }
        // A null or blank payload sends the event with no parameters.
        if (jsonString == null || jsonString.isBlank()) {
            logEvent(eventName)
            return
        }
        var bundle: Bundle? = null
        try {
            val jsonObject = JSONObject(jsonString)
            bundle = Bundle()
            val keyIterator = jsonObject.keys()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next()
                // Every value is stored as its string form. For example, {"level":3,"ok":true}
                // gives level="3" and ok="true". Nested objects become JSON text.
                val value = jsonObject.get(key).toString()
                bundle.putString(key, value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Invalid JSON still sends the event, but with no parameters.
            bundle = null
        }
        logEventWithBundle(eventName, bundle)
    }

    fun setAdvertiserIdCollectionEnabled(context: Context?, enabled: Boolean): Boolean {
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, ignore setAdvertiserIDCollectionEnabled($enabled)")
            return false
        } else {
            FacebookSdk.setAdvertiserIDCollectionEnabled(enabled)
            return true
        }
    }
}
