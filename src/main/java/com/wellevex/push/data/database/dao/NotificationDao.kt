/*
 * Room data access for stored local notifications keyed by notification_id: insert, update, read
 * all or one, fetch the newest by creation time, delete, and count.
 */
package com.wellevex.push.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.wellevex.push.data.database.entity.NotificationEntity

@Dao
internal interface NotificationDao {
    /**
     * REPLACE makes an insert with an existing notification_id overwrite that row; the returned
     * Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotification(notification: NotificationEntity): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateNotification(notification: NotificationEntity): Int

    @Query("SELECT * FROM local_notification_entity")
    suspend fun getAllNotifications(): List<NotificationEntity>

    /**
     * When several rows share the newest create_timestamp, as after the version 3 migration, the
     * row returned among them is not fixed.
     */
    @Query("SELECT * FROM local_notification_entity ORDER BY create_timestamp DESC LIMIT 1")
    suspend fun getLatestNotification(): NotificationEntity?

    @Query("SELECT * FROM local_notification_entity WHERE notification_id = :id")
    suspend fun getNotificationById(id: Int): NotificationEntity?

    @Query("DELETE FROM local_notification_entity")
    suspend fun deleteAllNotifications()

    @Query("DELETE FROM local_notification_entity WHERE notification_id = :id")
    suspend fun deleteById(id: Int)

    @Query("SELECT COUNT(*) FROM local_notification_entity")
    suspend fun countNotifications(): Int
}
