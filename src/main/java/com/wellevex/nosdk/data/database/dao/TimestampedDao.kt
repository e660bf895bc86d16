/*
 * Declares suspending queries and writes for OrderEntity2 records, plus two concrete wrappers that
 * stamp times before delegating. insertWithTimestamps sets both createTime and updateTime and then
 * calls insertRecord. updateWithTimestamp refreshes only updateTime and then calls updateRecord.
 * Callers who want stamped times must go through these wrappers rather than the abstract writes.
 */
package com.wellevex.nosdk.data.database.dao

import com.wellevex.nosdk.data.database.table.OrderEntity2

/**
 * OrderEntity2 Crud
 */
abstract class TimestampedDao {
    abstract suspend fun findByKey(id: String): OrderEntity2?


    abstract suspend fun insertRecord(record: OrderEntity2): Long

    abstract suspend fun findRecord(
        checkState: Int,
        orderId: String,
        status: String
    ): OrderEntity2?

    abstract suspend fun findByName(tranId: String): OrderEntity2?

    abstract suspend fun listByFlag(push: String, second: Boolean): List<OrderEntity2>

    abstract suspend fun listByStatus(orderId: String, status: Int): List<OrderEntity2>


    /**
     * 带时间戳插入数据
     */
    suspend fun insertWithTimestamps(record: OrderEntity2): Long {
        record.apply {
            // Each time is read by its own call, so the two values can differ by a millisecond.
            createTime = System.currentTimeMillis()
            updateTime = System.currentTimeMillis()
        }
        return insertRecord(record)
    }

    /**
     * 带时间戳更新数据
     */
    suspend fun updateWithTimestamp(record: OrderEntity2): Int {
        // The caller's record object is changed in place, so it carries the new updateTime after
        // the call.
        record.updateTime = System.currentTimeMillis()
        return updateRecord(record)
    }

    abstract suspend fun updateRecord(record: OrderEntity2): Int
}
