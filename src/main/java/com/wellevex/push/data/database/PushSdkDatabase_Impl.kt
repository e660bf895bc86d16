/*
 * Builds the SQLite open helper for the notifications database: a RoomOpenHelper at schema version
 * 5 creates the single local_notification_entity table on a fresh install and hands each opened
 * database to Room's invalidation tracker. The notification DAO is built on first use and then
 * reused for this database instance.
 */
package com.wellevex.push.data.database

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.wellevex.push.data.database.dao.NotificationDao
import com.wellevex.push.data.database.dao.NotificationDao_Impl

/**
 * Room's implementation of PushSdkDatabase, written by hand (the build runs no annotation processor).
 * Room.databaseBuilder finds it by its name.
 */
internal class PushSdkDatabase_Impl : PushSdkDatabase() {
    /**
     * Lazy, so one NotificationDao_Impl is made per database instance, on the first
     * notificationDao call.
     */
    private val notificationDao by lazy { NotificationDao_Impl(this) }

    override fun notificationDao(): NotificationDao = notificationDao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // The delegate's version must equal the @Database version 5; the two strings are the
        // identity hash Room records when it creates the file and compares on each open.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(5) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // notification_id is the primary key, which is what lets the DAO's INSERT OR
                // REPLACE overwrite a notification with the same id.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `local_notification_entity` (`notification_id` INTEGER NOT NULL, " +
                            "`title` TEXT NOT NULL, `message` TEXT NOT NULL, `trigger_time_millis` INTEGER NOT NULL, " +
                            "`repeat` INTEGER NOT NULL, `repeat_time_millis` INTEGER NOT NULL, `channel_id` TEXT NOT NULL, " +
                            "`channel_name` TEXT NOT NULL, `priority` INTEGER NOT NULL, `extra_info` TEXT NOT NULL, " +
                            "`create_timestamp` INTEGER NOT NULL, `large_icon_file_path` TEXT NOT NULL, " +
                            "`image_file_path` TEXT NOT NULL, `sound` TEXT NOT NULL, `inexact` INTEGER NOT NULL, " +
                            "`tag` TEXT NOT NULL, PRIMARY KEY(`notification_id`))"
                )
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                // Used when Room drops the schema instead of migrating it.
                db.execSQL("DROP TABLE IF EXISTS `local_notification_entity`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Keeps the open database for Room and starts the invalidation tracker, which
                // watches only local_notification_entity.
                mDatabase = db
                internalInitInvalidationTracker(db)
            }
        }, "push-sdk-database-5", "push-sdk-database-5")
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, "local_notification_entity")

    override fun clearAllTables() {
        // Empties the table but keeps it, inside one transaction.
        runInTransaction { openHelper.writableDatabase.execSQL("DELETE FROM `local_notification_entity`") }
    }
}
