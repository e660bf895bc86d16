/*
 * Holds process-wide mutable push settings that the SDK shares; each stays at its empty, zero,
 * null or false default until assigned.
 */
package com.wellevex.push.config

import android.content.Context
import java.util.Locale

internal object PushConfig {
    // apps info
    var appContext: Context? = null

    var iconResId: Int = 0

    /**
     * 集成应用申请的appid
     *
     */
    var appId = ""

    /**
     * 集成应用申请的app secret密钥
     *
     */
    var appSecret = ""

    /**
     * 推送token
     *
     */
    var deviceToken: String? = null

    /**
     * Taken from the default locale when the object first loads.
     */
    var countryCode: String = Locale.getDefault().country

    var initialized = false

    var debugEnabled = false
}
