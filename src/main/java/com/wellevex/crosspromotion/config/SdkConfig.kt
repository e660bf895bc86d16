/*
 * Holds process-wide mutable settings that AdApi reads when building and signing each request.
 */
package com.wellevex.crosspromotion.config

import android.content.Context

internal object SdkConfig {
    var gameId: Int = 0
    var signKey = ""
    var aid = ""
    var udid = ""
    var scale = 0.5F
    var context: Context? = null
}
