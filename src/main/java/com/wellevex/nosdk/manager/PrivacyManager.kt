/*
 * Keeps two privacy flags (do-not-sell and opt-out) in local preferences: fetchCustomInfo
 * refreshes them from a server response, and the two readers return whatever value was last
 * stored.
 */
package com.wellevex.nosdk.manager

import android.content.Context
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.crop.ContactsReporter
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

object PrivacyManager {

    @JvmStatic
    public fun isDoNotSell(context: Context?): Boolean {
        // Reads the flag that the fetchCustomInfo success callback writes, so it reflects the
        // latest successful fetch.
        return SpUtils.getBoolean(context, "omni_user_do_not_sell")
    }

    @JvmStatic
    public fun isOptOut(context: Context?): Boolean {
        return SpUtils.getBoolean(context, "omni_user_opt_out")
    }

    /** Fetches the user's privacy flags and phone info from the server and stores them locally. */
    @JvmStatic
    public fun fetchCustomInfo(context: Context?, user: User) {
        LogUtils.d("call fetchCustomInfo")
        // The request reports back through the callback, so the stored flags change only after
        // onSuccess runs, not when this method returns.
        SdkApiRequests.getCustomInfo(user, object : SdkApiRequests.ResultCallback {
            override fun onSuccess2(data: JSONObject?) {
                LogUtils.d("fetchCustomInfo success, $data")
                // Only an exact 1 counts as true; null data, a missing key or a value such as 2
                // gives false.
                val isDoNotSell = data != null && data.optInt("doNotSell", 0) == 1
                val isOptOut = data != null && data.optInt("optOut", 0) == 1
                SpUtils.putBoolean(context, "omni_user_opt_out", isOptOut)
                SpUtils.putBoolean(context, "omni_user_do_not_sell", isDoNotSell)

                // A missing phoneInfo object is passed on as null.
                ContactsReporter.reportPhoneInfo(context, data?.optJSONObject("phoneInfo"))
            }

            // A failed request leaves the stored flags at their previous values.
            override fun onFailure(code: Int, msg: String?) {
                LogUtils.d("fetchCustomInfo failed, code = $code, msg = $msg")
            }

        })
    }
}
