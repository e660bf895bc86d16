/*
 * Exercises the SDK database through SdkDatabaseHolder: the timestamped order DAO, the pop-box
 * settings table and the local price records. Orders are inserted with timestamps, found by serial
 * or by channel order id, updated, and then listed by account with a status or a flag. Settings
 * and price rows are looked up by their key columns.
 */
package com.wellevex.nosdk.data

import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.data.database.SdkDatabaseHolder
import com.wellevex.nosdk.data.database.table.OrderEntity
import com.wellevex.nosdk.data.database.table.OrderEntity2
import com.wellevex.nosdk.data.database.table.PopBoxRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric

@RunWith(RobolectricTestRunner::class)
class SdkDatabaseTest {

    @Before
    fun setUp() {
        // Robolectric does not start content providers on its own, so this runs before getDatabase
        // is called.
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
    }

    private fun order(sn: String, account: String) = OrderEntity2().apply {
        this.sn = sn; accountId = account; channelId = 8; channelProductId = "gem_100"; goodsId = 7
        // channelOrderId is GPA. plus the serial, and channelOrderInfo is a JSON token, so each
        // order can be found by either key.
        goodsCount = 1; channelOrderId = "GPA.$sn"; channelOrderInfo = "{\"token\":\"$sn\"}"
    }

    @Test
    fun ordersAreStoredFoundAndUpdated() = runBlocking {
        val dao = SdkDatabaseHolder.getDatabase()!!.timestampedDao()
        val first = order("sn-1", "acc")
        // The insert returns a positive row id and fills createTime on the entity passed in.
        assertTrue(dao.insertWithTimestamps(first) > 0)
        assertTrue(first.createTime > 0)
        dao.insertWithTimestamps(order("sn-2", "acc"))
        dao.insertWithTimestamps(order("sn-3", "other"))

        val found = dao.findByName("sn-1")!!
        assertEquals("gem_100", found.channelProductId)
        // getTokenBytes gives the bytes of channelOrderInfo as stored.
        assertEquals("{\"token\":\"sn-1\"}", String(found.getTokenBytes()))
        assertEquals("sn-2", dao.findByKey("GPA.sn-2")!!.sdkOrderId)
        assertNull(dao.findByName("missing"))

        found.status = 3
        found.verified = true
        // updateTime is zeroed so the later check proves that updateWithTimestamp sets it, while
        // createTime stays as inserted.
        found.updateTime = 0
        assertEquals(1, dao.updateWithTimestamp(found))
        val again = dao.findByName("sn-1")!!
        assertEquals(3, again.status)
        assertEquals(first.createTime, again.createTime)
        assertTrue(again.updateTime > 0)
        assertEquals(listOf("sn-1"), dao.listByStatus("acc", 3).map { it.sn })
        // After the update sn-1 is verified and sn-3 belongs to other, so only sn-2 of acc is
        // still unflagged.
        assertEquals(listOf("sn-2"), dao.listByFlag("acc", false).map { it.sn })
        assertEquals(0, dao.listByFlag("nobody", false).size)
    }

    @Test
    fun popBoxAnswersAndPriceCacheAreKeptPerKey() = runBlocking {
        val db = SdkDatabaseHolder.getDatabase()!!
        db.extraDao().insertSetting(PopBoxRecord().apply {
            accountId = "acc"; boxType = 1; subType = 2; version = "v3"; forbidUploadAllowSell = 1
        })
        // A setting is found only when account, box type, sub type and version all match.
        assertEquals(1, db.extraDao().querySetting("acc", 1, 2, "v3")!!.forbidUploadAllowSell)
        assertNull(db.extraDao().querySetting("acc", 1, 2, "v4"))
        assertNull(db.extraDao().querySetting("other", 1, 2, "v3"))

        val records = db.localRecordDao()
        records.insertAll(listOf(OrderEntity().apply { channelId = 16; sku = "gem"; price = 990000; currency = "USD" }))
        records.insertAll(listOf(OrderEntity().apply { channelId = 16; sku = "gem"; price = 1990000; currency = "EUR" }))
        // There are two rows for channel 16 and sku gem, and the lookup returns the later one,
        // 1990000 in EUR. Another channel finds nothing.
        val cached = records.findByIdAndType(16, "gem")
        assertNotNull(cached)
        assertEquals(1990000L, cached!!.price)
        assertEquals("EUR", cached.currency)
        assertNull(records.findByIdAndType(8, "gem"))
    }
}
