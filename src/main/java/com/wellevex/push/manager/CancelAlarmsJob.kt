/*
 * Cancels the system alarm of every stored notification and then empties the notification table.
 * The caller supplies the intent, flags and AlarmManager used to rebuild each PendingIntent, and
 * these must match the ones used when the alarms were set for cancel() to find them. If the
 * database is null, nothing is cancelled or deleted.
 */
package com.wellevex.push.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.wellevex.push.data.database.DatabaseHolder

class CancelAlarmsJob(private val context: Context, private val intent: Intent, private val flags: Int, private val alarmManager: AlarmManager) {
    // Cancel the system alarm of every stored notification, then clear the stored notifications
    suspend fun run() {
        val notificationDao = DatabaseHolder.database?.notificationDao()
        val allNotifications = notificationDao?.getAllNotifications()
        allNotifications?.forEach {
            val pendingIntent = PendingIntent.getBroadcast(context, it.notificationId, intent, flags)
            alarmManager.cancel(pendingIntent)
        }
        DatabaseHolder.database?.notificationDao()?.deleteAllNotifications()
    }
}
