/*
 * Declares suspending lookup of an OrderEntity by id and type, and batch insertion returning one
 * Long per record.
 */
package com.wellevex.nosdk.data.database.dao

import com.wellevex.nosdk.data.database.table.OrderEntity

/**
 * OrderEntity Crud
 */
interface LocalRecordDao {
    suspend fun findByIdAndType(orderId: Int, orderType: String): OrderEntity?

    suspend fun insertAll(records: List<OrderEntity>): List<Long>
}
