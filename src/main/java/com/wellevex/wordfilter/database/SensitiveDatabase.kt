/*
 * Room database, version 1, holding the sensitive and whiteword tables, each with its own DAO.
 */
package com.wellevex.wordfilter.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SensitiveEntity::class,WhiteWordsEntity::class], version = 1)
abstract class SensitiveDatabase : RoomDatabase() {
    abstract fun sensitiveDao() : SensitiveDao
    abstract fun whiteDao() : WhiteWordDao
}
