/*
 * Declares suspending lookup and insertion of PopBoxRecord settings, found by account, count, user
 * and type.
 */
package com.wellevex.nosdk.data.database.dao

import com.wellevex.nosdk.data.database.table.PopBoxRecord

interface ExtraDao {
    suspend fun querySetting(account: String, count: Int, user: Int, type: String): PopBoxRecord?

    suspend fun insertSetting(setting: PopBoxRecord): Long
}
