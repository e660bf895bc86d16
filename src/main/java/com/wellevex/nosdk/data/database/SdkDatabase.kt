/*
 * Declares the Room database's access points, with one DAO each for OrderEntity, OrderEntity2 and
 * PopBoxRecord records.
 */
package com.wellevex.nosdk.data.database

import androidx.room.RoomDatabase
import com.wellevex.nosdk.data.database.dao.ExtraDao
import com.wellevex.nosdk.data.database.dao.LocalRecordDao
import com.wellevex.nosdk.data.database.dao.TimestampedDao

/**
 * SDK数据库
 */
abstract class SdkDatabase : RoomDatabase() {
    abstract fun localRecordDao(): LocalRecordDao
    abstract fun timestampedDao(): TimestampedDao
    abstract fun extraDao(): ExtraDao
}
