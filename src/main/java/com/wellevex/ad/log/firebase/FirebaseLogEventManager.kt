/*
 * Forwards events to Firebase Analytics when that library is present. init must be called first to
 * obtain the instance; before that, or without the library, both logEvent overloads do nothing.
 */
package com.wellevex.ad.log.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.wellevex.ad.config.OptOutConfig
import com.wellevex.ad.utils.ClassCheckUtils
import com.wellevex.ad.utils.LogUtils

object FirebaseLogEventManager {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    @JvmStatic
    fun init(context: Context) {

        if (ClassCheckUtils.classIsExist("com.google.firebase.analytics.FirebaseAnalytics")) {

            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        }
        LogUtils.d("The FirebaseAnalytics lib is exist: ${firebaseAnalytics != null}")
    }

    @JvmStatic
    fun logEvent(event: String) {
        // Unlike the three-argument overload, this one reads no opt-out setting and sends no
        // parameters.
        firebaseAnalytics?.logEvent(event, null)
    }

    @JvmStatic
    fun logEvent(context: Context?, event: String, param: Bundle?) {
        if (context != null) {
            // A null context skips the whole block, so the event is dropped rather than sent
            // unchecked.
            if (OptOutConfig.isOptOut(context) || OptOutConfig.isDoNotSell(context)) {
                LogUtils.d("Disable firebase's logevent because of optout.")
                return
            }

            firebaseAnalytics?.logEvent(event, param)
        }

    }
}
