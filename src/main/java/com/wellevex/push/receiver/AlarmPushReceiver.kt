/*
 * Shows a locally scheduled notification when an alarm broadcast carries a "push_id". It reports
 * receipt, loads the stored notification for that id from the database in a coroutine, and builds
 * a NotificationParam with a launch PendingIntent. After showing the notification, it reports
 * "push_show" or "push_fail" depending on whether notifications and the channel are enabled. It
 * then either reschedules the same id through AlarmScheduler or deletes the record. A single
 * params map is shared by every BiReporter event, with "code" and "msg" added only on failure.
 */
package com.wellevex.push.receiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.wellevex.common.utils.AppFrontDeskStateManager
import com.wellevex.push.R
import com.wellevex.push.bean.NotificationParam
import com.wellevex.push.bi.BiReporter
import com.wellevex.push.data.database.DatabaseHolder
import com.wellevex.push.manager.AlarmScheduler
import com.wellevex.push.utils.FcmPushLog
import com.wellevex.push.utils.NotificationHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.HashMap

class AlarmPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // This is null when the intent has no extras, and the check below treats that the same as
        // a missing key.
        val hasPushId = intent.extras?.containsKey("push_id")

        // Defaults to 0 when absent, so "push_receive" is reported with push_id "0" before the
        // missing-id failure is reported.
        val pushId = intent.getIntExtra("push_id", 0)
        FcmPushLog.logError("AlarmPushReceiver#onReceive() notificationId = $pushId")

        val params: MutableMap<String, Any> = HashMap()
        params["push_id"] = pushId.toString()
        params["event_type"] = "local"
        params["is_front_desk"] = if (AppFrontDeskStateManager.isFrontDesk) 1 else 0
        BiReporter.logEventWithParams("push_receive", params, false)

        // Failure codes used in this receiver: 1 for a missing id, 2 for no stored record, 0 for
        // no launch intent, and 3 for notifications turned off.
        if (hasPushId != true) {
            params["code"] = 1
            params["msg"] = "push id is null"
            BiReporter.logEventWithParams("push_fail", params, true)
            return
        }

        // The database query runs in a coroutine, and onReceive returns without waiting for it.
        GlobalScope.launch {
            val notification = DatabaseHolder.database?.notificationDao()
                ?.getNotificationById(pushId)

            // A missing record is reported and nothing else happens: no notification, no
            // rescheduling and no deletion.
            if (notification == null) {
                params["code"] = 2
                params["msg"] = "push not exist"
                BiReporter.logEventWithParams("push_fail", params, true)
            }

            notification?.let {
                val notificationParam = NotificationParam()
                notificationParam.notificationId = pushId
                notificationParam.title = notification.title
                notificationParam.messageContentText = notification.message
                notificationParam.priority = notification.priority
                notificationParam.largeIconFilePath = notification.largeIconFilePath
                notificationParam.imageFilePath = notification.imageFilePath
                notificationParam.pushChannelId = notification.channelId
                notificationParam.sound = notification.sound

                val packageManager = context.packageManager
                val launchIntent = packageManager?.getLaunchIntentForPackage(context.packageName)

                if (launchIntent == null) {
                    val msg = "The launch intent for package[" + context.packageName + "] is null."
                    FcmPushLog.logError(msg)
                    params["code"] = 0
                    params["msg"] = "launch intent is null"
                    BiReporter.logEventWithParams("push_fail", params, true)
                    // Leaving here also skips both rescheduling and deletion, so the stored record
                    // stays as it is.
                    return@launch
                }
                launchIntent.putExtra("push_type", "push_local")
                launchIntent.putExtra("scheme", "omni-push-sdk")
                launchIntent.putExtra("extra_info", notification.extraInfo)

                // push_id is put into the launch intent as a String, although it arrived as an Int
                // extra.
                launchIntent.putExtra("push_id", pushId.toString())

                val flag =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
                    else PendingIntent.FLAG_ONE_SHOT

                val pendingIntent = PendingIntent.getActivity(
                    context,
                    pushId,
                    launchIntent,
                    flag
                )
                notificationParam.pendingIntent = pendingIntent

                NotificationHelper.showNotification(context, notificationParam)

                // A blank stored channel id is checked against the default channel string resource
                // instead.
                val channelId = if (notification.channelId.isNotBlank()) {
                    notification.channelId
                } else {
                    context.getString(R.string.default_notification_channel_id)
                }

                // The notification has already been posted, so this check only decides which event
                // is reported. On API 26 and later, a channel with importance NONE counts as
                // disabled even when app notifications are on.
                var notifyEnabled =
                    NotificationManagerCompat.from(context).areNotificationsEnabled()
                if (notifyEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val notificationManager =
                            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                        notifyEnabled = notificationManager?.let {
                            val channel = it.getNotificationChannel(channelId)
                            channel.importance != NotificationManager.IMPORTANCE_NONE
                        } ?: false
                    }
                }
                FcmPushLog.logDebug("NotificationUtils.areNotificationsEnabled($channelId) = $notifyEnabled")

                if (notifyEnabled) {
                    BiReporter.logEventWithParams("push_show", params, true)
                } else {
                    params["code"] = 3
                    params["msg"] = "not push permission"
                    BiReporter.logEventWithParams("push_fail", params, true)
                }

                if (notification.repeat) {
                    FcmPushLog.logDebug(
                        "The notification[$pushId] is repeat, add to the alarm."
                    )
                    // The same pushId is rescheduled repeatTimeMillis after now, so the database
                    // row is kept for the next firing. For example, a repeatTimeMillis of 86400000
                    // fires again one day later.
                    AlarmScheduler.scheduleAlarm(
                        context,
                        pushId,
                        System.currentTimeMillis() + notification.repeatTimeMillis,
                        notification.inexact
                    )
                } else {
                    FcmPushLog.logDebug(
                        "The notification[$pushId] is not repeat, delete from db."
                    )
                    DatabaseHolder.database?.notificationDao()?.deleteById(pushId)
                }
            }

        }
    }

}
