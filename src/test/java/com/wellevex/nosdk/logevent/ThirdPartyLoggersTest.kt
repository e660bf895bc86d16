/*
 * Checks the consent gates of three analytics loggers against AnalyticsBackend's record of what
 * each service received. In a GDPR region, AppsFlyer holds events until updateConsentMode, then
 * sends start followed by the held event. Firebase maps the stored TCF vendor and purpose consent
 * onto four consent kinds, and without vendor 755 it drops events and gives an empty instance id.
 * Facebook drops events and turns off auto-logging and advertiser-id collection once the opt-out
 * flag is stored. Consent is stored through CmpConsentUtils.storeCmpValue as a CMP page's JSON
 * answer.
 */
package com.wellevex.nosdk.logevent

import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.SpUtils
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.constants.LawRegions
import com.wellevex.nosdk.logevent.appsflyer.AppsFlyerLogger
import com.wellevex.nosdk.logevent.facebook.FacebookEventManager
import com.wellevex.nosdk.logevent.firebase.FirebaseEventManager
import com.wellevex.nosdk.utils.CmpConsentUtils
import com.wellevex.stubs.analytics.AnalyticsBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: AppsFlyer starts once a process, and consent that other tests store (CmpManager) lets it start at once.
@Config(instrumentedPackages = ["com.wellevex.nosdk.logevent.appsflyer", "com.wellevex.nosdk.logevent.firebase"])
class ThirdPartyLoggersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        AnalyticsBackend.received.clear()
    }

    /**
     * Filters the shared record by service name, so each assertion sees only one logger's traffic.
     */
    private fun sent(service: String) = AnalyticsBackend.received.filter { it.service == service }

    /** Stores the consent a CMP page answered: the vendors and purposes given. */
    private fun consent(vendors: String, purposes: String) {
        // The other Core fields are fixed, so only the vendor and purpose lists change between
        // calls.
        val core = JSONObject().put("Version", 2).put("CmpId", 5).put("CmpVersion", 3).put("ConsentScreen", 1)
            .put("ConsentLanguage", "EN").put("VendorListVersion", 120).put("TcfPolicyVersion", 4).put("PublisherCC", "DE")
            .put("VendorConsents", JSONArray(vendors)).put("PurposesConsent", JSONArray(purposes))
        CmpConsentUtils.storeCmpValue(app, JSONObject().put("Core", core).toString())
    }

    @Test
    fun appsFlyerWaitsForConsentInGdprRegionsAndThenSendsWhatWasLogged() {
        SdkConfigStore.lawRegion = LawRegions.LAW_REGION_GDPR
        AppsFlyerLogger.init(app, "dev-key")
        AppsFlyerLogger.logEvent2(app, "af_tutorial_completion", mapOf("step" to 3))
        // Nothing is sent before consent is evaluated. The next assertion shows the event was held
        // rather than dropped.
        assertTrue(sent("appsflyer").isEmpty())

        // No consent was stored in this test, yet this call starts the SDK and flushes the held
        // event. The start record carries tcfDataCollection set to true.
        AppsFlyerLogger.updateConsentMode(app)
        assertEquals(listOf("start", "af_tutorial_completion"), sent("appsflyer").map { it.name })
        val start = sent("appsflyer")[0].params
        assertEquals("dev-key", start["devKey"])
        assertEquals(true, start["tcfDataCollection"])
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), start["uid"])
        assertEquals(3, sent("appsflyer")[1].params["step"])
    }

    @Test
    fun firebaseConsentFollowsTheTcfVendorAndPurposes() {
        // Vendor 755 with purposes 1 and 3 yields the mixed consent map asserted below: both
        // storage kinds are granted, and personalization and user data are denied.
        consent("[755]", "[1,3]")
        FirebaseEventManager.setUserId(app, "u1")
        FirebaseEventManager.updateConsentModeStatus(app)
        // Event params arrive as strings, which is why the number 3 is compared as "3". The user
        // id set above rides along as _uid.
        FirebaseEventManager.logEvent(app, "level_up", "{\"level\":3}")
        val event = sent("firebase").single()
        assertEquals("level_up", event.name)
        assertEquals("3", event.params["level"])
        assertEquals("u1", event.params["_uid"])
        assertEquals("{AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_PERSONALIZATION=DENIED, AD_USER_DATA=DENIED}",
            event.params["_consent"].toString())
        val ids = mutableListOf<String>()
        // The first fetch happens under consent and yields a 32-character id.
        FirebaseEventManager.fetchAppInstanceId(app) { ids.add(it) }

        // Without vendor 755 every kind is denied: nothing is collected and there is no instance id.
        consent("[1]", "[1,3,4,7]")
        // Consent is re-read from storage here. After that, the null-params event leaves the
        // firebase count at one, and the fetch yields an empty string.
        FirebaseEventManager.updateConsentModeStatus(app)
        FirebaseEventManager.logEvent(app, "level_up", null)
        FirebaseEventManager.fetchAppInstanceId(app) { ids.add(it) }
        // Drains the main looper so that any fetch callback posted to it has run before the ids
        // are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sent("firebase").size)
        assertEquals(2, ids.size)
        assertTrue(ids[0].length == 32)
        assertEquals("", ids[1])
    }

    @Test
    fun facebookEventsAreSentUnlessTheUserOptedOut() {
        // JSON values are flattened to strings: the number 3 becomes "3", and the array keeps its
        // JSON text.
        FacebookEventManager(app).logEventWithJson("fb_mobile_level_achieved", "{\"level\":3,\"tags\":[\"a\"]}")
        val event = sent("facebook").single()
        assertEquals("3", event.params["level"])
        assertEquals("[\"a\"]", event.params["tags"])

        // The flag is stored before a new manager is constructed. Events through that manager are
        // not sent, and setAutoLogEnabled returns false and leaves both Facebook SDK switches off.
        SpUtils.putBoolean(app, "omni_user_opt_out", true)
        val optedOut = FacebookEventManager(app)
        optedOut.logEventWithJson("fb_mobile_level_achieved", "{\"level\":4}")
        optedOut.logEvent("fb_mobile_tutorial_completion")
        assertEquals(1, sent("facebook").size)
        assertFalse(optedOut.setAutoLogEnabled(app, true))
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled())
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled())
    }
}
