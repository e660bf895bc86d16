/*
 * Reports a "remote_push_receive" analytics event when a broadcast carries the "omni-push-sdk"
 * scheme, copying the task and account fields from its extras. All other broadcasts are ignored.
 */
package com.wellevex.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.wellevex.common.utils.AppFrontDeskStateManager
import com.wellevex.push.bi.BiReporter
import com.wellevex.push.utils.FcmPushLog
import java.util.HashMap

class OmniRemotePushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        FcmPushLog.logDebug("OmniRemotePushReceiver onReceiver: " + intent?.action)
        try {
            val bundle = intent?.extras
            if (bundle == null || bundle.getString("scheme") != "omni-push-sdk") {
                FcmPushLog.logDebug("receiver not omni-push-sdk message")
                return
            }
            // Each value is read untyped and turned into a string, and a missing key becomes an
            // empty string. As a result, every reported event carries all four fields.
            val taskID = bundle["taskID"]?.toString() ?: ""
            val taskName = bundle["taskName"]?.toString() ?: ""
            val aid = bundle["aid"]?.toString() ?: ""
            val extra = bundle["extra"]?.toString() ?: ""
            val frontDesk = if (AppFrontDeskStateManager.isFrontDesk) 1 else 0
            val params: MutableMap<String, Any> = HashMap()
            params["taskid"] = taskID
            params["taskname"] = taskName
            params["aid"] = aid
            params["extra"] = extra
            params["is_front_desk"] = frontDesk

            BiReporter.logEventWithParams("remote_push_receive", params, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
