/*
 * Checks that a stored do-not-sell flag in the CCPA law region still lets AppsFlyerLogger start
 * the AppsFlyer SDK, which is then stopped. As a result, the purchase event logged afterward never
 * reaches the analytics backend. The flag and region are set before init, and the main looper is
 * drained before the backend's record is read.
 */
package com.wellevex.nosdk.logevent

import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.SpUtils
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.constants.LawRegions
import com.wellevex.nosdk.logevent.appsflyer.AppsFlyerLogger
import com.wellevex.stubs.analytics.AnalyticsBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// AppsFlyerLogger reads the opt-out once, when it is first used: this class gets a sandbox (class loader) of its own.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.wellevex.nosdk.logevent"])
class AppsFlyerOptedOutTest {

    @Test
    fun anOptedOutUserIsStartedOutsideGdprThenStoppedAndNothingIsLogged() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        SpUtils.putBoolean(app, "omni_user_do_not_sell", true)
        SdkConfigStore.lawRegion = LawRegions.LAW_REGION_CCPA
        // The received list is held statically, so it is emptied before this test's calls.
        AnalyticsBackend.received.clear()

        AppsFlyerLogger.init(app, "dev-key")
        AppsFlyerLogger.logEvent2(app, "af_purchase", mapOf("revenue" to 1))
        shadowOf(Looper.getMainLooper()).idle()

        // Only the start record arrives. The event logged after init is dropped, and the SDK ends
        // up stopped.
        assertEquals(listOf("start"), AnalyticsBackend.received.map { it.name })
        assertTrue(AppsFlyerLib.getInstance().isStopped)
    }
}
