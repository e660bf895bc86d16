/*
 * Supplies the Room migrations that take the local_notification_entity table from schema version 1
 * to 5 by adding columns, and holds the shared database instance. Each migration adds NOT NULL
 * columns with defaults so that existing rows stay valid. Each migration also catches exceptions
 * from its SQL, so a failing statement only prints a stack trace and does not abort the upgrade.
 */
package com.wellevex.push.data.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.wellevex.push.utils.FcmPushLog

internal object DatabaseHolder {

    @JvmField
    val migration1To2: Migration = Migration1To2()

    @JvmField
    val migration2To3: Migration = Migration2To3()

    @JvmField
    val migration3To4: Migration = Migration3To4()

    @JvmField
    val migration4To5: Migration = Migration4To5()

    /**
     * Stays null until it is assigned outside this object, so callers must handle the null case.
     */
    @JvmField
    var database: PushSdkDatabase? = null

    private class Migration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            FcmPushLog.logDebug("migrate db version " + database.version + " => 2")
            try {
                database.execSQL("ALTER TABLE `local_notification_entity` ADD COLUMN `extra_info` TEXT NOT NULL DEFAULT ''")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private class Migration2To3 : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            FcmPushLog.logDebug("migrate db version " + database.version + " => 3")
            try {
                // The default is the clock value at the moment of migration, so every row that
                // existed before version 3 gets the same create_timestamp, which affects ordering
                // in getLatestNotification.
                database.execSQL("ALTER TABLE `local_notification_entity` ADD COLUMN `create_timestamp` INTEGER NOT NULL DEFAULT ${System.currentTimeMillis()}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private class Migration3To4 : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            FcmPushLog.logDebug("migrate db version " + database.version + " => 4")
            // The three ALTER statements share one try block, so if the first or second throws,
            // the later columns are not added in this step.
            try {
                // large_icon_file_path
                database.execSQL("ALTER TABLE `local_notification_entity` ADD COLUMN `large_icon_file_path` TEXT NOT NULL DEFAULT ''")
                // image_file_path
                database.execSQL("ALTER TABLE `local_notification_entity` ADD COLUMN `image_file_path` TEXT NOT NULL DEFAULT ''")
                // sound
                database.execSQL("ALTER TABLE `local_notification_entity` ADD COLUMN `sound` TEXT NOT NULL DEFAULT ''")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private class Migration4To5 : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            FcmPushLog.logDebug("migrate db version " + database.version + " => 5")
            try {
                // inexact
                database.execSQL("ALTER TABLE `local_notification_entity` ADD COLUMN `inexact` INTEGER NOT NULL DEFAULT 0")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
