/*
 * Creates the SQLite tables for orders, cached product prices and answered popup boxes, and serves
 * them through three DAOs that use raw SQL. Each DAO keeps the database and goes through the
 * private read and write helpers below. Those helpers move the work to Dispatchers.IO, then either
 * run a query with bound arguments or hand over the writable database. Row readers turn each
 * cursor row into an entity by column name. Room's open helper calls createAllTables when the file
 * is first created and onOpen on every open. The three table names live in the companion and are
 * shared by the schema, the tracker and every DAO query.
 */
package com.wellevex.nosdk.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.wellevex.nosdk.data.database.dao.ExtraDao
import com.wellevex.nosdk.data.database.dao.LocalRecordDao
import com.wellevex.nosdk.data.database.dao.TimestampedDao
import com.wellevex.nosdk.data.database.table.OrderEntity
import com.wellevex.nosdk.data.database.table.OrderEntity2
import com.wellevex.nosdk.data.database.table.PopBoxRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Room's implementation of SdkDatabase, written by hand like app.database.WordDaoImpl (Room.databaseBuilder finds
 * it by name), with the DAOs it hands out. Every value goes to SQLite as a bound parameter.
 */
class SdkDatabase_Impl : SdkDatabase() {
    /**
     * Each DAO is built on its first request and then reused, so every call to the same accessor
     * returns one instance bound to this database.
     */
    private val timestampedDao by lazy { TimestampedDaoImpl(this) }
    private val localRecordDao by lazy { LocalRecordDaoImpl(this) }
    private val extraDao by lazy { ExtraDaoImpl(this) }

    override fun localRecordDao(): LocalRecordDao = localRecordDao
    override fun timestampedDao(): TimestampedDao = timestampedDao
    override fun extraDao(): ExtraDao = extraDao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Schema version 1. RoomOpenHelper stores the string passed after the delegate as the
        // schema's identity hash and compares it on later opens.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // Every column is NOT NULL, so the entities default their text to an empty string.
                // The id is AUTOINCREMENT and left out of inserts, so the table assigns it.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `$ORDERS` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sn` TEXT NOT NULL, " +
                        "`accountId` TEXT NOT NULL, `channelId` INTEGER NOT NULL, `channelText` TEXT NOT NULL, " +
                        "`channelProductId` TEXT NOT NULL, `channelGroupId` TEXT NOT NULL, `goodsId` INTEGER NOT NULL, " +
                        "`goodsCount` INTEGER NOT NULL, `gameExtInfo` TEXT NOT NULL, `channelOrderId` TEXT NOT NULL, " +
                        "`channelOrderInfo` TEXT NOT NULL, `price` INTEGER NOT NULL, `priceCurrencyCode` TEXT NOT NULL, " +
                        "`status` INTEGER NOT NULL, `verified` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, " +
                        "`amazonUserId` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL)"
                )
                // Prices are keyed by channel and sku together, so the same sku keeps a separate
                // row per channel.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `$RECORDS` (`channelId` INTEGER NOT NULL, `sku` TEXT NOT NULL, " +
                        "`price` INTEGER NOT NULL, `currency` TEXT NOT NULL, `originalJson` TEXT NOT NULL, " +
                        "`symbolPrice` TEXT NOT NULL, PRIMARY KEY(`channelId`, `sku`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `$POP_BOXES` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`accountId` TEXT NOT NULL, `boxType` INTEGER NOT NULL, `subType` INTEGER NOT NULL, " +
                        "`version` TEXT NOT NULL, `showMailAllow` INTEGER NOT NULL, `defaultMailAllow` INTEGER NOT NULL, " +
                        "`forbidUploadAllowSell` INTEGER NOT NULL)"
                )
            }

            // Drops the same three tables createAllTables makes. IF EXISTS keeps it from failing
            // on a table that was never created.
            override fun dropAllTables(db: SupportSQLiteDatabase) {
                listOf(ORDERS, RECORDS, POP_BOXES).forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {}

            // Runs on every open, not only the first: it keeps the opened database for Room and
            // starts tracking the three tables.
            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                internalInitInvalidationTracker(db)
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase) = RoomOpenHelper.ValidationResult(true, null)
        }, "nosdk_database_1")
        // Builds the platform helper from the configuration's factory with the database name and
        // the callback above, so table creation and onOpen go through the delegate.
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    override fun createInvalidationTracker() =
        InvalidationTracker(this, HashMap(0), HashMap(0), ORDERS, RECORDS, POP_BOXES)

    /**
     * Deletes every row but keeps the tables. SQLite's AUTOINCREMENT counter survives DELETE, so
     * new ids continue above the old ones.
     */
    override fun clearAllTables() {
        listOf(ORDERS, RECORDS, POP_BOXES).forEach { openHelper.writableDatabase.execSQL("DELETE FROM `$it`") }
    }

    companion object {
        const val ORDERS = "nsdk_order"
        const val RECORDS = "local_record"
        const val POP_BOXES = "pop_box_record"
    }
}

/**
 * Runs the query with positional arguments on Dispatchers.IO and maps rows until moveToNext
 * returns false. use closes the cursor even if row throws. No match gives an empty list, which the
 * finders turn into null with firstOrNull.
 */
private suspend fun <T> SdkDatabase.read(sql: String, args: Array<Any>, row: (Cursor) -> T): List<T> =
    withContext(Dispatchers.IO) {
        query(sql, args).use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }
    }

/**
 * The block's Long is the row id for inserts and the changed-row count for updates; updateRecord
 * narrows it back to Int.
 */
private suspend fun SdkDatabase.write(block: (SupportSQLiteDatabase) -> Long): Long =
    withContext(Dispatchers.IO) { block(openHelper.writableDatabase) }

/**
 * A NULL text column reads as an empty string. A column name missing from the result makes
 * getColumnIndexOrThrow throw IllegalArgumentException.
 */
private fun Cursor.str(name: String): String = getString(getColumnIndexOrThrow(name)) ?: ""
private fun Cursor.long(name: String): Long = getLong(getColumnIndexOrThrow(name))
private fun Cursor.int(name: String): Int = getInt(getColumnIndexOrThrow(name))

internal class TimestampedDaoImpl(private val db: SdkDatabase) : TimestampedDao() {
    // Each finder appends its WHERE clause to this prefix and selects whole rows, which order()
    // reads by name.
    private val select = "SELECT * FROM `${SdkDatabase_Impl.ORDERS}` WHERE "

    // With LIMIT 1 and no ORDER BY, several rows with the same channelOrderId give back one of
    // them; no match gives null.
    override suspend fun findByKey(id: String) = db.read("${select}channelOrderId = ? LIMIT 1", arrayOf(id), ::order).firstOrNull()

    override suspend fun findByName(tranId: String) = db.read("${select}sn = ? LIMIT 1", arrayOf(tranId), ::order).firstOrNull()

    /** The newest order of a channel product bought by a channel user (Amazon). */
    override suspend fun findRecord(checkState: Int, orderId: String, status: String) = db.read(
        "${select}channelId = ? AND channelProductId = ? AND amazonUserId = ? ORDER BY id DESC LIMIT 1",
        arrayOf(checkState, orderId, status), ::order
    ).firstOrNull()

    /** The account's orders that the server has (true) or has not (false) verified. */
    override suspend fun listByFlag(push: String, second: Boolean) =
        db.read("${select}accountId = ? AND verified = ?", arrayOf(push, if (second) 1 else 0), ::order)

    // The first argument is matched against accountId. Rows come in no set order, and the list is
    // empty when none match.
    override suspend fun listByStatus(orderId: String, status: Int) =
        db.read("${select}accountId = ? AND status = ?", arrayOf(orderId, status), ::order)

    // The new row id is copied onto the record only when insert returns a positive id, so a record
    // that was not written keeps its old id.
    override suspend fun insertRecord(record: OrderEntity2): Long = db.write {
        it.insert(SdkDatabase_Impl.ORDERS, SQLiteDatabase.CONFLICT_ABORT, values(record))
    }.also { if (it > 0) record.id = it }

    // Rewrites every column but id on the row whose id matches the record's. Returns 0 when no row
    // has that id, for example a record never inserted, whose id is still 0.
    override suspend fun updateRecord(record: OrderEntity2): Int = db.write {
        it.update(SdkDatabase_Impl.ORDERS, SQLiteDatabase.CONFLICT_ABORT, values(record), "id = ?", arrayOf(record.id)).toLong()
    }.toInt()

    // verified goes in as a Boolean, which SQLite stores as 1 or 0; order() reads it back as != 0.
    private fun values(o: OrderEntity2) = ContentValues().apply {
        put("sn", o.sn); put("accountId", o.accountId); put("channelId", o.channelId); put("channelText", o.channelText)
        put("channelProductId", o.channelProductId); put("channelGroupId", o.channelGroupId); put("goodsId", o.goodsId)
        put("goodsCount", o.goodsCount); put("gameExtInfo", o.gameExtInfo); put("channelOrderId", o.channelOrderId)
        put("channelOrderInfo", o.channelOrderInfo); put("price", o.price); put("priceCurrencyCode", o.priceCurrencyCode)
        put("status", o.status); put("verified", o.verified); put("retryCount", o.retryCount)
        put("amazonUserId", o.amazonUserId); put("createTime", o.createTime); put("updateTime", o.updateTime)
    }

    // Reads by column name, so the column order of SELECT * does not matter.
    private fun order(c: Cursor) = OrderEntity2().apply {
        id = c.long("id"); sn = c.str("sn"); accountId = c.str("accountId"); channelId = c.int("channelId")
        channelText = c.str("channelText"); channelProductId = c.str("channelProductId"); channelGroupId = c.str("channelGroupId")
        goodsId = c.long("goodsId"); goodsCount = c.int("goodsCount"); gameExtInfo = c.str("gameExtInfo")
        channelOrderId = c.str("channelOrderId"); channelOrderInfo = c.str("channelOrderInfo"); price = c.long("price")
        priceCurrencyCode = c.str("priceCurrencyCode"); status = c.int("status"); verified = c.int("verified") != 0
        retryCount = c.int("retryCount"); amazonUserId = c.str("amazonUserId"); createTime = c.long("createTime")
        updateTime = c.long("updateTime")
    }
}

internal class LocalRecordDaoImpl(private val db: SdkDatabase) : LocalRecordDao {
    /**
     * The arguments bind to channelId and sku, the table's whole key, so at most one row can
     * match.
     */
    override suspend fun findByIdAndType(orderId: Int, orderType: String) = db.read(
        "SELECT * FROM `${SdkDatabase_Impl.RECORDS}` WHERE channelId = ? AND sku = ? LIMIT 1", arrayOf(orderId, orderType)
    ) { c ->
        OrderEntity().apply {
            channelId = c.int("channelId"); sku = c.str("sku"); price = c.long("price"); currency = c.str("currency")
            originalJson = c.str("originalJson"); symbolPrice = c.str("symbolPrice")
        }
    }.firstOrNull()

    /** A product cached again replaces its older price. */
    override suspend fun insertAll(records: List<OrderEntity>): List<Long> = records.map { r ->
        db.write {
            // Each record is a separate insert, not one transaction, so a failure partway leaves
            // the earlier rows written. With CONFLICT_REPLACE, an existing channel-and-sku row is
            // deleted and rewritten. The result lists one row id per record, in input order.
            it.insert(SdkDatabase_Impl.RECORDS, SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("channelId", r.channelId); put("sku", r.sku); put("price", r.price); put("currency", r.currency)
                put("originalJson", r.originalJson); put("symbolPrice", r.symbolPrice)
            })
        }
    }
}

/**
 * The lookup binds its four arguments to accountId, boxType, subType and version in that order. It
 * returns null when that account has no row for that version.
 */
internal class ExtraDaoImpl(private val db: SdkDatabase) : ExtraDao {
    /** The account's answer to one version of a box type and sub type. */
    override suspend fun querySetting(account: String, count: Int, user: Int, type: String) = db.read(
        "SELECT * FROM `${SdkDatabase_Impl.POP_BOXES}` WHERE accountId = ? AND boxType = ? AND subType = ? AND version = ? LIMIT 1",
        arrayOf(account, count, user, type)
    ) { c ->
        PopBoxRecord().apply {
            id = c.long("id"); accountId = c.str("accountId"); boxType = c.int("boxType"); subType = c.int("subType")
            version = c.str("version"); showMailAllow = c.int("showMailAllow"); defaultMailAllow = c.int("defaultMailAllow")
            forbidUploadAllowSell = c.int("forbidUploadAllowSell")
        }
    }.firstOrNull()

    /**
     * Each call adds a new row whose id the table assigns and returns that row id. The record's
     * own id field is neither written nor updated.
     */
    override suspend fun insertSetting(setting: PopBoxRecord): Long = db.write {
        it.insert(SdkDatabase_Impl.POP_BOXES, SQLiteDatabase.CONFLICT_ABORT, ContentValues().apply {
            put("accountId", setting.accountId); put("boxType", setting.boxType); put("subType", setting.subType)
            put("version", setting.version); put("showMailAllow", setting.showMailAllow)
            put("defaultMailAllow", setting.defaultMailAllow); put("forbidUploadAllowSell", setting.forbidUploadAllowSell)
        })
    }
}
