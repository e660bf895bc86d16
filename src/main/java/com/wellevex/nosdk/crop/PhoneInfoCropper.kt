package com.wellevex.nosdk.crop

import android.content.Context
import org.json.JSONObject

/**
 * Hands the phone info of the user's custom info to the contacts module: given, it is reported; absent, the
 * reported one is cleared.
 */
object PhoneInfoCropper {
    @JvmStatic
    fun handlePhoneInfo(context: Context?, phoneInfo: JSONObject?) {
        if (phoneInfo != null) {
            ContactsReporter.reportPhoneInfo(context, phoneInfo)
        } else {
            ContactsReporter.clearPhoneInfo(context)
        }
    }
}
