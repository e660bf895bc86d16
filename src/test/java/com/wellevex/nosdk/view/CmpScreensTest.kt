/*
 * Walks the consent flow that CmpManager opens: the home dialog's web page, the manage dialog it
 * leads to, and the agree button. Page messages are faked by calling the WebView's bridge channel
 * the way page script would. Native calls into the page are read back from the last JavaScript
 * Robolectric saw evaluated. On agree, native asks the page for its consent, and the test answers
 * that request itself with a TCF core record. The listener then fires and the CMP id lands in
 * default shared preferences.
 */
package com.wellevex.nosdk.view

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.CmpConfig
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.callback.OnAgreePrivacyListener
import com.wellevex.nosdk.cmp.CmpManager
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.view.dialog.CmpHomeDialog
import com.wellevex.nosdk.view.dialog.CmpManageDialog
import com.wellevex.nosdk.web.OmniWebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The CMP consent pages: the home page, its manage page, and the consent the page answers with on agree. */
@RunWith(RobolectricTestRunner::class)
class CmpScreensTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun page(dialog: android.app.Dialog): OmniWebView = dialog.findViewById(R.id.cmp_webview)

    /**
     * Feeds a message to the native "callNativeFromWeb" handler as if the page sent it, then
     * drains the main looper so that any dialog it opens is showing.
     */
    private fun pageSends(web: OmniWebView, message: String) {
        web.Channel().call("callNativeFromWeb", message, "")
        idle()
    }

    @Test
    fun theHomePageOpensTheManagePageAndAgreeStoresThePagesConsent() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LanguageUtils.initLanguage(activity)
        var agreed = 0
        val config = CmpConfig().apply { cmpSwitch = 1; cmpPageUrl = "https://cmp.example/home_"; cmpConsentPageUrl = "https://cmp.example/consent_" }
        CmpManager.showCmpDialog(config, activity, object : OnAgreePrivacyListener {
            override fun onAgree(popBox: PopBoxBean?) {
                agreed++
            }
        }, false)
        // The home dialog appears only after posted work. The loop idles and sleeps until it is
        // the latest dialog or 10 seconds pass, and the cast below fails if it never came.
        val deadline = System.currentTimeMillis() + 10000
        while (ShadowDialog.getLatestDialog() !is CmpHomeDialog && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        val home = ShadowDialog.getLatestDialog() as CmpHomeDialog
        val homePage = page(home)
        // The loaded URL is the configured prefix, the language code, ".html" and the platform and
        // orientation query. The language is "en" here, from the test activity.
        assertEquals("https://cmp.example/home_en.html?platform=android&orientation=portrait", shadowOf(homePage).lastLoadedUrl)

        pageSends(homePage, "{\"action\":\"cmp_click_manage\"}")
        val manage = ShadowDialog.getLatestDialog() as CmpManageDialog
        assertEquals("https://cmp.example/consent_en.html?platform=android&orientation=portrait", shadowOf(page(manage)).lastLoadedUrl)
        pageSends(page(manage), "{\"action\":\"cmp_click_accept_all\",\"data\":{\"choice\":\"all\"}}")
        assertFalse(manage.isShowing)
        // The manage page's choice is what the home page now reads.
        homePage.Channel().call("callNativeFromWeb", "{\"action\":\"get_cmp_info\"}", "cb_1")
        idle()
        // The stored choice comes back serialised inside a JS string argument, hence the escaped
        // quotes.
        assertTrue(shadowOf(homePage).lastEvaluatedJavascript.contains("{\\\"data\\\":{\\\"choice\\\":\\\"all\\\"}}"))

        home.findViewById<Button>(R.id.cmp_agree_consent).performClick()
        // Agree does not finish at once: native first calls the page's "callFunctionInJs" handler
        // with get_cmp_info and waits for the page's reply.
        val ask = shadowOf(homePage).lastEvaluatedJavascript
        assertTrue(ask, ask.startsWith("window.WebViewJavascriptBridge._handle(\"callFunctionInJs\", \"{\\\"action\\\": \\\"get_cmp_info\\\"}\""))
        val core = JSONObject().put("Version", 2).put("CmpId", 5).put("CmpVersion", 3).put("ConsentScreen", 1)
            .put("ConsentLanguage", "EN").put("VendorListVersion", 120).put("TcfPolicyVersion", 4)
            .put("IsServiceSpecific", true).put("PublisherCC", "DE")
            .put("PurposesConsent", JSONArray("[1,3]")).put("VendorConsents", JSONArray("[755]"))
        // The callback id is the last quoted argument, so the step takes the text after the final
        // `, "` and strips the closing `")`.
        homePage.Channel().reply(ask.substringAfterLast(", \"").removeSuffix("\")"),
            JSONObject().put("data", JSONObject().put("Core", core)).toString())
        idle()
        assertEquals(1, agreed)
        assertFalse(home.isShowing)
        // CmpId 5 from the reply is written under the IAB TCF key IABTCF_CmpSdkID. The default 0
        // would mean nothing was stored.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(activity).getInt("IABTCF_CmpSdkID", 0))
    }
}
