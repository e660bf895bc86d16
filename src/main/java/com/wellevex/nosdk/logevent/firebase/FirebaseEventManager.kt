/*
 * Wraps Firebase Analytics in a process-wide singleton that works only when the Firebase Analytics
 * classes are present. The privacy state is read once from the application context. The
 * FirebaseAnalytics instance is created lazily by the first call that passes a context, and at
 * that point collection is switched off for opted-out users. Event logging is skipped when opted
 * out, but user ID and property calls are forwarded either way. Consent mode comes from the
 * locally stored TCF string.
 */
package com.wellevex.nosdk.logevent.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.wellevex.common.debugview.DebugViewManager
import com.wellevex.common.debugview.LogType
import com.wellevex.common.debugview.ToolsType
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.ClassCheckUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.iabtcf.TCFStringManager
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.manager.PrivacyManager
import org.json.JSONObject

object FirebaseEventManager {

    /**
     * This is checked by class name so the rest can run without the Firebase dependency. When it
     * is false, analytics stays null and every forwarding call does nothing.
     */
    private val firebaseAvailable: Boolean =
        ClassCheckUtils.classIsExist("com.google.firebase.analytics.FirebaseAnalytics")
    private var analytics: FirebaseAnalytics? = null
    /**
     * This value is fixed for the life of the process, so later changes to privacy settings are
     * not picked up here.
     */
    private val optedOut =
        PrivacyManager.isDoNotSell(OmniCommonToolInitProvider.appContext) || PrivacyManager.isOptOut(OmniCommonToolInitProvider.appContext)

    /**
     * The body runs only on the first call with Firebase present, so collection is enabled or
     * disabled exactly once, based on optedOut.
     */
    private fun initAnalytics(context: Context) {
        if (firebaseAvailable && analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context)
            if (optedOut) {
                LogUtils.d("user doNotSell or optOut, init FirebaseLogEventManager with setAnalyticsCollectionEnabled(false)")
                analytics?.setAnalyticsCollectionEnabled(false)
            } else {
                LogUtils.d("user can sell and optIn, init FirebaseLogEventManager normal.")
                analytics?.setAnalyticsCollectionEnabled(true)
            }
        }
    }

    /**
     * Null or blank names are dropped. A null value is passed through, which Firebase treats as
     * clearing the property.
     */
    fun setUserProperty(context: Context, name: String?, value: String?) {
        initAnalytics(context)
        if (name != null && name.isNotBlank()) {
            analytics?.setUserProperty(name, value)
        }
    }

    /**
     * This does not create the analytics instance itself. Consent is applied only if an earlier
     * call, such as setUserId or logEvent, has already initialized it.
     */
    fun updateConsentModeStatus(context: Context) {
        if (!firebaseAvailable) {
            LogUtils.e("ignore updateConsentModeStatus, miss FirebaseAnalytics libs.")
            return
        }
        val tcfString = TCFStringManager.getLocalVendorConsent(context)
        if (tcfString != null) {
            // If vendor 755 is not in the allowed list, all four consent types are denied,
            // whatever the purposes are.
            if (tcfString.allowedVendorIds.contains(755).not()) {
                //Vendors tcf string not contain 755, set all consent denied.

                LogUtils.d("updateConsentModeStatus, tcf string consent vendors not contains 755, to set all consent mode denied.")
                analytics?.setConsent(
                    mapOf(
                        ConsentType.AD_STORAGE to ConsentStatus.DENIED,
                        ConsentType.ANALYTICS_STORAGE to ConsentStatus.DENIED,
                        ConsentType.AD_PERSONALIZATION to ConsentStatus.DENIED,
                        ConsentType.AD_USER_DATA to ConsentStatus.DENIED
                    )
                )
            } else {
                // When the vendor is allowed, purpose 1 controls both storage types, purposes 3
                // and 4 together control ad personalization, and purposes 1 and 7 control ad user
                // data. For example, purposes {1, 7} grant storage and ad user data but deny ad
                // personalization.
                val purposes = tcfString.allowedPurposesIds
                val storage =
                    if (purposes.contains(1)) ConsentStatus.GRANTED else ConsentStatus.DENIED
                val adPersonalization =
                    if (purposes.contains(3) && purposes.contains(4)) ConsentStatus.GRANTED else ConsentStatus.DENIED
                val adUserData =
                    if (purposes.contains(1) && purposes.contains(7)) ConsentStatus.GRANTED else ConsentStatus.DENIED
                val newConsent = mapOf(
                    ConsentType.AD_STORAGE to storage,
                    ConsentType.ANALYTICS_STORAGE to storage,
                    ConsentType.AD_PERSONALIZATION to adPersonalization,
                    ConsentType.AD_USER_DATA to adUserData
                )
                analytics?.setConsent(
                    newConsent
                )
                LogUtils.d("updateConsentModeStatus, tcf string consent vendors contains 755, $newConsent.")
            }
        } else {
            LogUtils.e("ignore updateConsentModeStatus, not found tcfString.")
        }
    }

    fun setUserId(context: Context, userId: String?) {
        initAnalytics(context)
        analytics?.setUserId(userId)
    }

    fun logEvent(context: Context, eventName: String?, jsonString: String?) {
        // Initialization runs before the opt-out check so that collection is disabled even when
        // this event is dropped. A null or blank event name is ignored.
        initAnalytics(context)
        if (optedOut) {
            LogUtils.d("user doNotSell or optOut, ignore firebase logEvent")
            return
        }
        if (eventName != null && eventName.isNotBlank()) {
            if (jsonString == null || jsonString.isBlank()) {
                analytics?.logEvent(eventName, null)
            } else {
                var bundle: Bundle? = null
                try {
                    val jsonObject = JSONObject(jsonString)
                    bundle = Bundle()
                    val keyIterator = jsonObject.keys()
                    while (keyIterator.hasNext()) {
                        val key = keyIterator.next()
                        // Values are converted to strings, so numbers and booleans arrive in
                        // Firebase as text. If parsing fails, the event is still logged, with no
                        // parameters.
                        val value = jsonObject[key].toString()
                        bundle.putString(key, value)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    bundle = null
                }
                analytics?.logEvent(eventName, bundle)
            }
        }
    }

    //Returns the Firebase app instance id, or "" when the Firebase libs are missing
    fun fetchAppInstanceId(context: Context, callback: OnSdkCallback<String>) {
        if (!firebaseAvailable) {
            callback.onSuccess("")
            return
        }
        initAnalytics(context)
        // The result arrives asynchronously when the task completes. A successful null id becomes
        // an empty string, and a failed task reports -1 with the exception message. In debug mode,
        // both outcomes are also written to the debug view.
        analytics?.appInstanceId?.addOnCompleteListener {
            if (it.isSuccessful) {
                val appInstanceId = it.result
                callback.onSuccess(appInstanceId ?: "")
                if (GameConfig.debug) {
                    DebugViewManager.logIgnoreInit(
                        LogType.CHECK_TOOL,
                        ToolsType.FIREBASE_GET_APP_INSTANCE_ID,
                        appInstanceId ?: ""
                    )
                }
            } else {
                val exception = it.exception
                callback.onFailed(-1, exception?.message)
                if (GameConfig.debug) {
                    DebugViewManager.logIgnoreInit(
                        LogType.CHECK_TOOL,
                        ToolsType.FIREBASE_GET_APP_INSTANCE_ID,
                        exception?.message
                    )
                }
            }
        }
    }

    //Returns the Firebase app instance id, or "" when it is unavailable
    fun fetchAppInstanceId(context: Context, callback: (String) -> Unit) {
        if (!firebaseAvailable) {
            callback.invoke("")
            return
        }
        initAnalytics(context)
        // Unlike the OnSdkCallback variant, a failed task is reported as an empty string, so
        // callers see failure and an empty id the same way.
        analytics?.appInstanceId?.addOnCompleteListener {
            if (it.isSuccessful) {
                val appInstanceId = it.result
                callback.invoke(appInstanceId ?: "")
            } else {
                callback.invoke("")
            }
        }
    }
}
