package com.wellevex.push.manager

import com.wellevex.push.data.database.DatabaseHolder

/**
 * Removes the stored row of one local notification; its system alarm is cancelled by the caller.
 */
class DeleteAlarmJob(private val notificationId: Int) {
    suspend fun run() {
        DatabaseHolder.database?.notificationDao()?.deleteById(notificationId)
    }
}
