package com.wellevex.wordfilter.database

import androidx.room.Database
import androidx.room.RoomDatabase
import app.database.WordDao

/**
 * Version 2 holds one `words` table keyed by (word, type); a version 1 database is moved to it by
 * WordFilterMigrations.MIGRATION_1_2. Room.databaseBuilder opens it through the hand-written
 * WordDatabase_Impl.
 */
@Database(entities = [WordEntity::class], version = 2)
abstract class WordDatabase : RoomDatabase() {
    abstract fun wordDao(): WordDao
}
