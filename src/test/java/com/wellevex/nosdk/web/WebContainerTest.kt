/*
 * Tests WebContainerActivity, the JS bridge intercept rules and the file chooser. The screen is
 * opened with a WebOptions parcel placed under "options" inside a Bundle under "data". Its
 * WebViewClient is then given other schemes, page links and bridge URLs. Bridge calls reach
 * WebServerService through its static webCallback, and the screen's close reaches it the same way.
 * JsBridgeUrlInterceptor is tested alone, with rules parsed from JSON. Because isBound and
 * webCallback are static, tearDown resets them so they do not outlive a test.
 */
package com.wellevex.nosdk.web

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.WebOptions
import com.wellevex.nosdk.web.activity.WebContainerActivity
import com.wellevex.nosdk.web.bean.InterceptConfig
import com.wellevex.nosdk.web.jsbridge.JsBridgeUrlInterceptor
import com.wellevex.nosdk.web.service.WebServerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The web container screen, and the intercept rules of the JS bridge. */
@RunWith(RobolectricTestRunner::class)
class WebContainerTest {

    @After
    fun tearDown() {
        // The static fields stay set across tests unless they are reset here.
        WebServerService.isBound = false
        WebServerService.webCallback = null
    }

    @Test
    fun webContainerOpensThePageAndHandsBridgeCallsAndItsCloseToTheBoundService() {
        // With this WebOptions the screen starts with the bottom bar shown, but with back and
        // refresh disabled.
        val options = WebOptions(url = "https://page.example/index.html?lang=en", enableRefreshButton = false)
        val intent = Intent(RuntimeEnvironment.getApplication(), WebContainerActivity::class.java)
            .putExtra("data", Bundle().apply { putParcelable("options", options) })
        // setup() takes the activity through create, start and resume, so the page has loaded by
        // the time it returns.
        val controller = Robolectric.buildActivity(WebContainerActivity::class.java, intent).setup()
        val screen = controller.get()
        val web = screen.findViewById<WebView>(R.id.webview)
        // The URL from the options is loaded unchanged, with its query kept.
        assertEquals("https://page.example/index.html?lang=en", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.bottom_bar).visibility)
        assertFalse(screen.findViewById<View>(R.id.iv_back).isEnabled)
        assertFalse(screen.findViewById<View>(R.id.iv_refresh).isEnabled)

        val service = Robolectric.buildService(WebServerService::class.java).create().get()
        // The service is bound by hand. The onUnbind call at the end must clear isBound again.
        service.onBind(Intent())
        val calls = mutableListOf<Pair<String, Map<String, String>?>>()
        var closed = 0
        // The callback records each bridge call with its parsed parameters and counts each close.
        WebServerService.webCallback = object : WebServerService.WebCallback {
            override fun onIntercept(url: String, params: MutableMap<String, String>?) {
                calls += url to params
            }

            override fun onWebClose() {
                closed++
            }
        }
        val client = shadowOf(web).webViewClient
        // Another scheme is dropped; a page link loads in the same view.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"))
        assertEquals("https://page.example/index.html?lang=en", shadowOf(web).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(web, "https://page.example/next.html"))
        assertEquals("https://page.example/next.html", shadowOf(web).lastLoadedUrl)

        // A bridge URL's query becomes the parameter map: "action=buy&close=1" gives {action=buy,
        // close=1}. Because close is 1, the screen starts finishing.
        assertTrue(client.shouldOverrideUrlLoading(web, "omnisdk-jsbridge://call?action=buy&close=1"))
        assertEquals("omnisdk-jsbridge://call?action=buy&close=1", calls.single().first)
        assertEquals(mapOf("action" to "buy", "close" to "1"), calls.single().second)
        assertTrue(screen.isFinishing)
        // onWebClose runs only once the activity is destroyed, and then exactly once.
        controller.destroy()
        assertEquals(1, closed)

        service.onUnbind(Intent())
        assertFalse(WebServerService.isBound)
    }

    @Test
    fun interceptRulesRedirectAndHandTheNavigatedDataOn() {
        val calls = mutableListOf<Map<String, String>>()
        val interceptor = JsBridgeUrlInterceptor(object : WebEventListener {
            override fun onIntercept(url: Uri, args: MutableMap<String, String>) {
                calls += args
            }

            override fun close() = Unit
        })
        // Two rules for the page: the first redirects one URL to another, and the second hands the
        // data of a navigation on to the listener.
        interceptor.configure("https://shop.example/home", InterceptConfig.parseJson(
            """[{"action":"redirect","url":"https://pay.example/old","redirect_url":"https://pay.example/new"},
               {"action":"transfer_dynamic_data","url":"https://pay.example/done"}]"""))
        // The WebView needs an activity context, so a plain activity is built first.
        val web = WebView(Robolectric.buildActivity(Activity::class.java).setup().get())

        // The rule URL matches even with "?x=1" added. The redirect target is loaded and true is
        // returned, and the listener gets no call.
        assertTrue(interceptor.shouldOverrideUrl(web, Uri.parse("https://pay.example/old?x=1")))
        assertEquals("https://pay.example/new", shadowOf(web).lastLoadedUrl)
        assertTrue(calls.isEmpty())

        // The data rule returns false, so navigation goes on. The listener gets the action, and
        // the query becomes JSON: "?order=9" gives {"order":"9"}.
        assertFalse(interceptor.shouldOverrideUrl(web, Uri.parse("https://pay.example/done?order=9")))
        assertEquals("transfer_dynamic_data", calls.single()["action"])
        assertEquals("{\"order\":\"9\"}", calls.single()["data"])
        // A URL that no rule matches is left alone.
        assertFalse(interceptor.shouldOverrideUrl(web, Uri.parse("https://other.example/old")))
    }

    @Test
    fun severalPickedFilesAllReachThePage() {
        val options = WebOptions(url = "https://page.example/upload.html", enableRefreshButton = false)
        val intent = Intent(RuntimeEnvironment.getApplication(), WebContainerActivity::class.java)
            .putExtra("data", Bundle().apply { putParcelable("options", options) })
        val screen = Robolectric.buildActivity(WebContainerActivity::class.java, intent).setup().get()
        val web = screen.findViewById<WebView>(R.id.webview)
        var picked: List<Uri>? = null
        // The chooser callback turns the array of picked URIs into a list, so that order and count
        // can be compared.
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, { picked = it?.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        })
        // The screen starts the chooser for a result; its intent is what the result is sent back
        // against.
        val chooser = shadowOf(screen).nextStartedActivityForResult
        val first = Uri.parse("content://media/images/1")
        val second = Uri.parse("content://media/images/2")
        // Several picks come back as ClipData items rather than as the intent's data URI: here two
        // items, in order.
        val result = Intent().apply { clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) } }
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, result)
        assertEquals(listOf(first, second), picked)
    }
}
