/*
 * Checks that CmpManager.needsConsentUpdate asks again when no consent is stored, or when the
 * stored one is over thirteen months older than the server time. storeConsentAt sets ServerTime
 * before storing, so the stored consent is dated by that server time.
 */
package com.wellevex.nosdk.cmp

import com.wellevex.nosdk.net.ServerTime
import com.wellevex.nosdk.utils.CmpConsentUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CmpManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * ServerTime is shared static state, and it is reset so later tests do not inherit the last
     * shifted time.
     */
    @After
    fun tearDown() = ServerTime.setServerTime(0)

    private fun storeConsentAt(time: Long) {
        ServerTime.setServerTime(time)
        val core = JSONObject().put("Version", 2).put("CmpId", 5).put("CmpVersion", 3).put("ConsentScreen", 1)
            .put("ConsentLanguage", "EN").put("VendorListVersion", 120).put("TcfPolicyVersion", 4).put("PublisherCC", "DE")
            .put("VendorConsents", JSONArray("[755]")).put("PurposesConsent", JSONArray("[1]"))
        CmpManager.storeCmpValue(app, JSONObject().put("Core", core).toString())
    }

    @Test
    fun consentIsAskedWhenNoneIsStoredOrItIsOlderThanThirteenMonthsOfServerTime() {
        assertTrue(CmpManager.needsConsentUpdate(app))
        val now = System.currentTimeMillis()
        storeConsentAt(now)
        assertFalse(CmpManager.needsConsentUpdate(app))
        // For example, a consent stored now is still within the limit when the server time is 12
        // months later. One stored 14 months back is past the limit once the server time is set to
        // now.
        ServerTime.setServerTime(Calendar.getInstance().apply { add(Calendar.MONTH, 12) }.timeInMillis)
        assertFalse(CmpManager.needsConsentUpdate(app))

        storeConsentAt(Calendar.getInstance().apply { add(Calendar.MONTH, -14) }.timeInMillis)
        ServerTime.setServerTime(now)
        assertTrue(CmpManager.needsConsentUpdate(app))
    }
}
