/*
 * Schedules local notifications as system alarms that fire a broadcast to AlarmPushReceiver, and
 * keeps a database row for each so it can be found and cancelled later. decodeByteArrayContent may
 * replace a param's title and message with UTF-8 text. Its changes reach the stored row only if it
 * runs before scheduleLocalNotification, which copies title and message when it builds the entity.
 * scheduleLocalNotification then works on a coroutine: it caps stored rows at 300 by evicting one,
 * inserts the new row, and calls scheduleAlarm, deleting the row again if that returns nonzero.
 * The notification id is the PendingIntent request code in every call, and that is what ties a
 * stored row to its alarm.
 */
package com.wellevex.push.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.wellevex.push.bean.NotificationParam
import com.wellevex.push.bi.BiReporter
import com.wellevex.push.config.PushConfig
import com.wellevex.push.data.database.DatabaseHolder
import com.wellevex.push.data.database.entity.NotificationEntity
import com.wellevex.push.receiver.AlarmPushReceiver
import com.wellevex.push.utils.FcmPushLog
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds only its companion, so every method is reached through AlarmScheduler or LocalAlarmHelper.
 */
class AlarmScheduler {
    @Suppress("DEPRECATION")
    companion object LocalAlarmHelper {
        /**
         * Does nothing unless isByteArrayPushContent is set. Each field falls back to its plain
         * string when its byte array is null or empty, or when the try block throws, so a flagged
         * param with no arrays keeps its title and message unchanged.
         */
        fun decodeByteArrayContent(param: NotificationParam) {
            if (param.isByteArrayPushContent) {
                FcmPushLog.logDebug("handleByteArrayContent: pushId = ${param.notificationId}")
                // Decode the notification title and message from their byte arrays
                val decodedTitle = param.run {
                    try {
                        val byteArrayTitle = titleByteArray
                        if (byteArrayTitle != null && byteArrayTitle.isNotEmpty()) {
                            String(byteArrayTitle, Charsets.UTF_8)
                        } else title
                    } catch (e: Exception) {
                        e.printStackTrace()
                        title
                    }
                }

                val decodedMessage = param.run {
                    try {
                        val byteArrayMessage = messageContentTextByteArray
                        if (byteArrayMessage != null && byteArrayMessage.isNotEmpty()) {
                            String(byteArrayMessage, Charsets.UTF_8)
                        } else messageContentText
                    } catch (e: Exception) {
                        e.printStackTrace()
                        messageContentText
                    }
                }

                // These logs run before the assignments below, so they print the old value
                // followed by the decoded one.
                FcmPushLog.logDebug("title [${param.title}] => $decodedTitle")
                FcmPushLog.logDebug("content [${param.messageContentText}] => $decodedMessage")

                param.title = decodedTitle
                param.messageContentText = decodedMessage
            }
        }

        /**
         * Returns at once, because the database work and the alarm run later on GlobalScope;
         * callers get no result, and failures show only in logs, Sentry and BI events. The trigger
         * time is fixed now: with delayMillis 60000 at time T it is T+60000, and that same value
         * goes to both the row and the alarm.
         */
        fun scheduleLocalNotification(
            context: Context,
            param: NotificationParam,
            delayMillis: Long,
            repeatTimeMillis: Long,
            repeat: Boolean
        ) {
            val pushId = param.notificationId
            val alarmTimeMillis = System.currentTimeMillis() + delayMillis
            // TextUtils.isEmpty treats null and "" alike, so either one falls back to the default
            // string resource; the channel name is handled the same way.
            val channelId = if (TextUtils.isEmpty(param.pushChannelId)) {
                context.getString(com.wellevex.push.R.string.default_notification_channel_id)
            } else param.pushChannelId
            val channelName = if (TextUtils.isEmpty(param.pushChannelName)) {
                context.getString(com.wellevex.push.R.string.default_notification_channel_name)
            } else param.pushChannelName

            // repeat and repeatTimeMillis are stored in the row but are not passed to
            // scheduleAlarm, which sets a single alarm.
            val notificationEntity = param.run {
                NotificationEntity(
                    notificationId = notificationId,
                    title = title,
                    message = messageContentText,
                    triggerTimeMillis = alarmTimeMillis,
                    repeat = repeat,
                    repeatTimeMillis = repeatTimeMillis,
                    channelId = channelId,
                    channelName = channelName,
                    priority = priority,
                    extraInfo = extraInfo,
                    createTimestamp = System.currentTimeMillis(),
                    largeIconFilePath = largeIconFilePath,
                    imageFilePath = imageFilePath,
                    sound = sound,
                    inexact = isInexactAlarm,
                    "default",
                )
            }
            GlobalScope.launch {
                // If DatabaseHolder.database is null, every dao call below is skipped: the count
                // reads as 0 and nothing is stored, but scheduleAlarm still runs.
                val notificationDao = DatabaseHolder.database?.notificationDao()
                // Count the exist db alarm object
                val existDbCount = notificationDao?.countNotifications() ?: 0
                // Keep at most 300 stored alarms
                if (existDbCount >= 300) {
                    // Check first that the db exist this notification id, and remove in db/system
                    val mayRemove = notificationDao?.getNotificationById(param.notificationId)
                    // If the incoming id is already stored, its old alarm and row are removed and
                    // the insert below adds the new row, so the count does not grow.
                    if (mayRemove != null) {
                        // The request code and receiver class must equal those in scheduleAlarm, or
                        // cancel() misses the scheduled PendingIntent. Extras are not compared
                        // when matching.
                        val removeAlarmIntent = PendingIntent.getBroadcast(
                            context, param.notificationId,
                            Intent(context, AlarmPushReceiver::class.java),
                            if (Build.VERSION.SDK_INT > 23) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            else PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        mAlarmManager.cancel(removeAlarmIntent)

                        // Remove in db
                        DatabaseHolder.database?.notificationDao()?.deleteById(param.notificationId)
                        val logMessage = "Local notification count is 300, db exist the notificationId=" +
                                "${param.notificationId}, remove the system alarm."
                        Log.e("FcmPushSdk", logMessage)
                    } else {
                        // Not in db, but delete the first alarm in db
                        val removeType = notificationDao?.getLatestNotification()
                        if (removeType != null) {
                            val removeId = removeType.notificationId
                            // Remove in system
                            val removeAlarmIntent = PendingIntent.getBroadcast(
                                context, removeId,
                                Intent(context, AlarmPushReceiver::class.java),
                                if (Build.VERSION.SDK_INT > 23) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                else PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            mAlarmManager.cancel(removeAlarmIntent)

                            // This delete runs in its own coroutine and may finish after the
                            // insert below. removeId is a stored id and param.notificationId is
                            // not, so the two calls touch different rows.
                            GlobalScope.launch {
                                // Remove in db
                                DatabaseHolder.database?.notificationDao()?.deleteById(removeId)
                            }
                        }
                        // removeType prints as the evicted entity, or as null when the dao
                        // returned none.
                        val logMessage = "Local notification count is 300, touch the maximum limit of concurrent alarms. " +
                                "Remove the first alarm: $removeType."
                        Log.e("FcmPushSdk", logMessage)
                    }
                }

                // The row goes in before the alarm is set, and the failure branch below takes it
                // out again.
                notificationDao?.insertNotification(notificationEntity)

                FcmPushLog.logDebug("Insert notification to database success.")
                // push_id is sent as a string; code and msg are added only on failure.
                val biInfo = hashMapOf<String, Any>(
                    "push_id" to "$pushId",
                    "event_type" to "local"
                )

                // scheduleAlarm returns 2 for exceptions inside its own try. This catch handles
                // throws outside that try, such as from getBroadcast, the AlarmManager cast, the
                // dao delete or BiReporter. It reports code 2 and leaves the stored row in place.
                try {
                    val alarmSetResult =
                        scheduleAlarm(context, pushId, alarmTimeMillis, param.isInexactAlarm)
                    // The codes match scheduleAlarm: 1 for a denied exact-alarm permission, 2 for an
                    // exception. Any other value reports an empty message.
                    if (alarmSetResult != 0) {
                        Log.e("FcmPushSdk", "set alarm fail, delete from db, $notificationEntity")

                        // Delete from db because the alarm was not set.
                        notificationDao?.deleteById(pushId)
                        biInfo["code"] = alarmSetResult

                        when (alarmSetResult) {
                            1 -> biInfo["msg"] = "not exact alarm permission"
                            2 -> biInfo["msg"] = "exception"
                            else -> biInfo["msg"] = ""
                        }
                        BiReporter.logEventWithParams("push_add_fail", biInfo, false)
                    } else {
                        BiReporter.logEventWithParams("push_add_succ", biInfo, false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                    val sentryTags = hashMapOf<String, String>()
                    // The tag holds the count read before any eviction, not the current count.
                    sentryTags["OMNI-AlarmDbCount"] = existDbCount.toString()
                    // The Sentry event is sent only when PushConfig.initialized is true, but the
                    // BI failure event below is sent in every case.
                    if (PushConfig.initialized) {
                        val event = SentryEvent()
                        event.throwable = e
                        event.level = SentryLevel.INFO
                        event.tags = sentryTags
                        Sentry.captureEvent(event)
                    }

                    biInfo["code"] = 2
                    biInfo["msg"] = "exception"
                    BiReporter.logEventWithParams("push_add_fail", biInfo, false)
                }
            }
        }

        /**
         * @return 0: OK, 1: not exact alarm permission, 2: exception
         */
        fun scheduleAlarm(context: Context, pushId: Int, time: Long, isInexactAlarm: Boolean): Int {
            // The push_id extra is the only data the alarm carries to AlarmPushReceiver.
            val alarmIntent = Intent(context, AlarmPushReceiver::class.java).also {
                it.putExtra("push_id", pushId)
            }

            // With pushId as the request code there is one PendingIntent per id.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and AlarmManager
            // replaces any alarm already set with an equal PendingIntent, so scheduling the same
            // id again moves its alarm instead of adding a second one. FLAG_IMMUTABLE is added
            // only above API 23.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context, pushId, alarmIntent,
                    if (Build.VERSION.SDK_INT > 23) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    else PendingIntent.FLAG_UPDATE_CURRENT
                )
            val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            try {
                FcmPushLog.logDebug("add the alarm, id=$pushId, triggerTimeMillis=$time, inexact=$isInexactAlarm")
                // An inexact alarm uses set, which lets the system defer delivery and does not
                // consult the exact-alarm permission check below.
                if (isInexactAlarm) {
                    mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
                } else {
                    // From API 31 on, the exact-alarm permission is checked first, and a denial
                    // returns 1 before any alarm is set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!mAlarmManager.canScheduleExactAlarms()) {
                            Log.e("FcmPushSdk", "API Level is ${Build.VERSION.SDK_INT}, and SCHEDULE_EXACT_ALARM permission is denied.")
                            return 1
                        }
                        mAlarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP, time, pendingIntent)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mAlarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP, time, pendingIntent)
                    } else {
                        // Below API 23, setExactAndAllowWhileIdle is unavailable, so setExact is
                        // used.
                        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent)
                    }
                }
                return 0
            } catch (e: Exception) {
                // Unlike the caller's catch, this Sentry event carries no tags.
                e.printStackTrace()
                if (PushConfig.initialized) {
                    val event = SentryEvent()
                    event.throwable = e
                    event.level = SentryLevel.INFO
                    event.tags = null
                    Sentry.captureEvent(event)
                }
                return 2
            }
        }
    }
}
