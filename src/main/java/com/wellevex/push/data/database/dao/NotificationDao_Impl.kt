/*
 * Maps NotificationEntity to the local_notification_entity table with plain SQL. Writes run inside
 * inTransaction: insert and update use Room adapters that bind the 16 fields in one fixed order
 * through bindAll, and the deletes compile a statement in execute. Reads go through query, which
 * binds at most one id and closes the cursor and releases the statement afterwards; readAll turns
 * rows into entities by column name. The single-row lookups take the first entry of readAll's
 * list, so they return null when nothing matches.
 */
package com.wellevex.push.data.database.dao

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import com.wellevex.push.data.database.entity.NotificationEntity

/**
 * Room's implementation of NotificationDao, written by hand like app/database/WordDaoImpl.java. The
 * suspend functions run on the caller's coroutine thread (the callers launch on a worker).
 */
internal class NotificationDao_Impl(private val database: RoomDatabase) : NotificationDao {
    /**
     * The order here must match the values list in bindAll: the insert binds by position, and the
     * update builds its SET clause from this list.
     */
    private val columns = "`notification_id`,`title`,`message`,`trigger_time_millis`,`repeat`," +
            "`repeat_time_millis`,`channel_id`,`channel_name`,`priority`,`extra_info`,`create_timestamp`," +
            "`large_icon_file_path`,`image_file_path`,`sound`,`inexact`,`tag`"

    private val insertionAdapter = object : EntityInsertionAdapter<NotificationEntity>(database) {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `local_notification_entity` ($columns) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: NotificationEntity) = bindAll(statement, entity)
    }

    private val updateAdapter = object : EntityDeletionOrUpdateAdapter<NotificationEntity>(database) {
        // Splitting on commas gives 16 "`column` = ?" pairs, so placeholders 1 to 16 take the
        // values and placeholder 17 takes the WHERE id.
        override fun createQuery() = "UPDATE OR REPLACE `local_notification_entity` SET " +
                columns.split(",").joinToString(",") { "$it = ?" } + " WHERE `notification_id` = ?"

        override fun bind(statement: SupportSQLiteStatement, entity: NotificationEntity) {
            bindAll(statement, entity)
            // Index 17 is the WHERE placeholder after the 16 SET values; it gets the same id that
            // bindAll put at index 1.
            statement.bindLong(17, entity.notificationId.toLong())
        }
    }

    private fun bindAll(statement: SupportSQLiteStatement, entity: NotificationEntity) {
        val values = listOf<Any>(
            entity.notificationId, entity.title, entity.message, entity.triggerTimeMillis, entity.repeat,
            entity.repeatTimeMillis, entity.channelId, entity.channelName, entity.priority, entity.extraInfo,
            entity.createTimestamp, entity.largeIconFilePath, entity.imageFilePath, entity.sound, entity.inexact,
            entity.tag
        )
        // Bind indexes are 1-based, so value i goes to i + 1; booleans become 0 or 1, and Int and
        // Long pass through Number.toLong. Example: repeat, fifth in the list, is bound at 5 as 1
        // when true.
        values.forEachIndexed { i, value ->
            when (value) {
                is String -> statement.bindString(i + 1, value)
                is Boolean -> statement.bindLong(i + 1, if (value) 1 else 0)
                else -> statement.bindLong(i + 1, (value as Number).toLong())
            }
        }
    }

    private fun <T> inTransaction(block: () -> T): T {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            val result = block()
            // Marked successful only when block returns; if it throws, endTransaction in the
            // finally rolls the work back.
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
        }
    }

    private fun <T> query(sql: String, id: Int?, read: (Cursor) -> T): T {
        // The second argument is the number of bound arguments: 0 without an id, 1 with one.
        val statement = RoomSQLiteQuery.acquire(sql, if (id == null) 0 else 1)
        if (id != null) statement.bindLong(1, id.toLong())
        database.assertNotSuspendingTransaction()
        val cursor = database.query(statement, null)
        try {
            return read(cursor)
        } finally {
            // Runs even when read throws; release hands the statement back to Room's pool, so it
            // must not be used afterwards.
            cursor.close()
            statement.release()
        }
    }

    private fun readAll(cursor: Cursor): List<NotificationEntity> {
        // Sized from cursor.count; the list is empty when no row matches.
        val result = ArrayList<NotificationEntity>(cursor.count)
        // Columns are looked up by name: tables migrated from older versions hold them in another order.
        fun c(name: String) = cursor.getColumnIndexOrThrow(name)
        while (cursor.moveToNext()) {
            result.add(
                NotificationEntity(
                    cursor.getInt(c("notification_id")), cursor.getString(c("title")),
                    cursor.getString(c("message")), cursor.getLong(c("trigger_time_millis")),
                    cursor.getInt(c("repeat")) != 0, cursor.getLong(c("repeat_time_millis")),
                    cursor.getString(c("channel_id")), cursor.getString(c("channel_name")),
                    cursor.getInt(c("priority")), cursor.getString(c("extra_info")),
                    cursor.getLong(c("create_timestamp")), cursor.getString(c("large_icon_file_path")),
                    cursor.getString(c("image_file_path")), cursor.getString(c("sound")),
                    cursor.getInt(c("inexact")) != 0, cursor.getString(c("tag"))
                )
            )
        }
        return result
    }

    private fun execute(sql: String, id: Int?) = inTransaction {
        database.compileStatement(sql).use { statement ->
            if (id != null) statement.bindLong(1, id.toLong())
            // Returns the number of rows changed, which becomes execute's result; use closes the
            // statement afterwards.
            statement.executeUpdateDelete()
        }
    }

    override suspend fun insertNotification(notification: NotificationEntity): Long =
        inTransaction { insertionAdapter.insertAndReturnId(notification) }

    override suspend fun updateNotification(notification: NotificationEntity): Int =
        inTransaction { updateAdapter.handle(notification) }

    override suspend fun getAllNotifications(): List<NotificationEntity> =
        query("SELECT * FROM local_notification_entity", null, ::readAll)

    override suspend fun getLatestNotification(): NotificationEntity? =
        query("SELECT * FROM local_notification_entity ORDER BY create_timestamp DESC LIMIT 1", null, ::readAll)
            .firstOrNull()

    override suspend fun getNotificationById(id: Int): NotificationEntity? =
        query("SELECT * FROM local_notification_entity WHERE notification_id = ?", id, ::readAll).firstOrNull()

    override suspend fun deleteAllNotifications() {
        execute("DELETE FROM local_notification_entity", null)
    }

    override suspend fun deleteById(id: Int) {
        execute("DELETE FROM local_notification_entity WHERE notification_id = ?", id)
    }

    override suspend fun countNotifications(): Int =
        query("SELECT COUNT(*) FROM local_notification_entity", null) { if (it.moveToFirst()) it.getInt(0) else 0 }
}
