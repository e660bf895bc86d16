package com.wellevex.nosdk.cmp

import android.widget.Button
import com.wellevex.nosdk.FacadeTestBase
import com.wellevex.nosdk.R
import com.wellevex.nosdk.view.dialog.CmpHomeDialog
import com.wellevex.nosdk.web.OmniWebView
import com.wellevex.stubs.analytics.AnalyticsBackend
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.skipbo.extendlib.StartedSkipBoApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CompletableFuture

/** The consent a player gives on the login's CMP page reaches the analytics SDKs. */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: AppsFlyer starts once a process, and this app start is the first.
@Config(application = StartedSkipBoApplication::class, instrumentedPackages = ["com.wellevex.nosdk.logevent.appsflyer"])
class AnalyticsConsentTest : FacadeTestBase() {

    @Test
    fun consentOnTheLoginsCmpPageStartsAppsFlyerAndSetsFirebasesConsent() {
        NosdkRoutes.registerGame("1001", KEY, "{\"loginType\":1,\"lawRegion\":1,\"cmp\":{\"cmpSwitch\":1,\"cmpPageUrl\":\"https://cmp.example/home_\"}}")
        assertEquals("ok", init())
        sdk.login(loginCallback(CompletableFuture()))
        until { ShadowDialog.getLatestDialog() is CmpHomeDialog }
        // in a GDPR region AppsFlyer waits for the player's consent
        assertTrue(AnalyticsBackend.received.none { it.service == "appsflyer" })

        val home = ShadowDialog.getLatestDialog() as CmpHomeDialog
        val page = home.findViewById<OmniWebView>(R.id.cmp_webview)
        home.findViewById<Button>(R.id.cmp_agree_consent).performClick()
        val ask = shadowOf(page).lastEvaluatedJavascript
        // the page answers with the player's choice: purpose 1, and not Google's vendor 755
        val core = JSONObject().put("Version", 2).put("CmpId", 5).put("CmpVersion", 3).put("ConsentScreen", 1)
            .put("ConsentLanguage", "EN").put("VendorListVersion", 120).put("TcfPolicyVersion", 4)
            .put("IsServiceSpecific", true).put("PublisherCC", "DE")
            .put("PurposesConsent", JSONArray("[1]")).put("VendorConsents", JSONArray("[1]"))
        page.Channel().reply(ask.substringAfterLast(", \"").removeSuffix("\")"), JSONObject().put("data", JSONObject().put("Core", core)).toString())
        idle()

        assertEquals("start", AnalyticsBackend.received.first { it.service == "appsflyer" }.name)
        // Firebase's analytics storage is denied: no app instance id
        assertEquals("", result<Any?> { sdk.getFirebaseAppInstanceId(activity, sdkCallback<String>(it)) })
    }
}
