package com.wellevex.push.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.wellevex.push.data.database.dao.NotificationDao
import com.wellevex.push.data.database.entity.NotificationEntity

/**
 * The local notifications database. Version 5: the migrations from 1 are in DatabaseHolder.
 */
@Database(entities = [NotificationEntity::class], version = 5)
internal abstract class PushSdkDatabase : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao
}
