/*
 * Room row for one local notification with its trigger time and repeat settings; notification_id
 * is the primary key, so saving the same id again through the DAO replaces the earlier row.
 */
package com.wellevex.push.data.database.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fields without a ColumnInfo name (title, message, repeat, priority) use their property names as
 * column names, and Room stores the Boolean fields as INTEGER 0 or 1, which matches the inexact
 * default of 0 added by the 4-to-5 migration.
 */
@Entity(tableName = "local_notification_entity")
@Keep
internal data class NotificationEntity(
    @PrimaryKey
    @ColumnInfo(name = "notification_id")
    val notificationId: Int,
    val title: String,
    val message: String,
    @ColumnInfo(name = "trigger_time_millis")
    val triggerTimeMillis: Long,
    val repeat: Boolean,
    @ColumnInfo(name = "repeat_time_millis")
    val repeatTimeMillis: Long,
    @ColumnInfo(name = "channel_id")
    val channelId: String,
    @ColumnInfo(name = "channel_name")
    val channelName: String,
    val priority: Int,
    @ColumnInfo(name = "extra_info")
    val extraInfo: String,
    @ColumnInfo(name = "create_timestamp")
    val createTimestamp: Long,
    @ColumnInfo(name = "large_icon_file_path")
    val largeIconFilePath: String,
    @ColumnInfo(name = "image_file_path")
    val imageFilePath: String,
    @ColumnInfo(name = "sound")
    val sound: String,
    @ColumnInfo(name = "inexact")
    val inexact: Boolean,
    @ColumnInfo(name = "tag")
    val tag: String
)
