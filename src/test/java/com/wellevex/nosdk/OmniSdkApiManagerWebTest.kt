/*
 * Drives the SDK facade from the game's activity and checks it against the test server: web pay,
 * the OmniWeb page bridge in both directions, resource preloading and cache clearing, word filter
 * init and log upload. Web screens are not run by the SDK itself. openedPage takes the Intent the
 * SDK started from the game's activity and builds that activity with Robolectric. It keeps the
 * controller in page so tearDown can destroy the screen if a test did not. The bridge is driven by
 * calling the web view's Channel with the JSON a page would send, then reading back the JavaScript
 * the view last evaluated.
 */
package com.wellevex.nosdk

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.ProductInfo
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.callback.OnUploadLogListener
import com.wellevex.nosdk.callback.OnWordFilterListener
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.logan.LoganManager
import com.wellevex.nosdk.manager.WebPayManager
import com.wellevex.nosdk.view.dialog.LogUploadDialog
import com.wellevex.nosdk.web.OmniUrl
import com.wellevex.nosdk.web.OmniWebOptions
import com.wellevex.nosdk.web.OmniWebType
import com.wellevex.nosdk.web.OmniWebView
import com.wellevex.nosdk.web.activity.OmniWebActivity
import com.wellevex.nosdk.web.cache.PreloadConfig
import com.wellevex.nosdk.web.cache.WebResourceCache
import com.wellevex.skipbo.extendlib.StartedSkipBoApplication
import com.wellevex.stubs.billing.PlayStore
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.WordFilterDicts
import com.wellevex.wordfilter.network.WFRequestUrl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder
import java.util.concurrent.CompletableFuture

/** The game's web, word filter and log calls through the facade, from the game's activity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own, apart from OmniSdkApiManagerTest's and DeepLinkTest's: the facade stays initialized in a sandbox.
@Config(application = StartedSkipBoApplication::class, instrumentedPackages = ["com.wellevex.skipbo"])
class OmniSdkApiManagerWebTest : FacadeTestBase() {
    /**
     * Controller of the OmniWeb screen the current test opened; null until openedPage runs.
     */
    private var page: ActivityController<OmniWebActivity>? = null

    @After
    fun tearDown() {
        // Skips a screen the test already destroyed, as the pay and OmniWeb tests do to reach
        // their close callbacks.
        page?.let { if (!it.get().isDestroyed) it.destroy() }
    }

    /** The OmniWeb screen the SDK started, created; its web view. */
    private fun openedPage(): OmniWebView {
        // The screen may be started after the SDK call returns, so this waits until an Intent is
        // queued on the game activity before taking it.
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val started: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(OmniWebActivity::class.java.name, started.component?.className)
        // setup() takes the screen through create, start and resume with the SDK's own Intent, so
        // it reads the same extras it would get on a device.
        page = Robolectric.buildActivity(OmniWebActivity::class.java, started).setup()
        return page!!.get().findViewById(R.id.webview)
    }

    @Test
    fun webPayOpensThePayPageAndItsResultReachesTheGame() {
        // The server's game config turns web pay on and gives the pay URL; its existing query
        // from=game must survive when the SDK appends its own parameters.
        NosdkRoutes.registerGame("1001", KEY, "{\"loginType\":1,\"webPay\":{\"isOpen\":true,\"payUrl\":\"https://pay.example/buy?from=game\"}}")
        login()
        // A store product for goods 4, so the product query has a price and a currency to send.
        PlayStore.addInApp("goods_4", "Gold", 990_000, "USD")
        // the product query asks the server whether web pay is open for the store's currency
        val products = result<Any?> { f ->
            sdk.queryProductInfo(intArrayOf(4), object : OnQueryProductInfoCallback {
                override fun onSuccess(products: MutableList<ProductInfo>?) { f.complete(products) }
                override fun onFailure(code: Int, message: String?) { f.complete("failed $code") }
            })
        }
        // The message shows the failure text if the callback completed with one.
        assertTrue(products.toString(), products is List<*>)
        // the query's web pay check runs on after the products came: the game pays once it has its answer
        until { WebPayManager.hadCheckWebPay }
        val paid = CompletableFuture<Any?>()
        // extInfo holds a space so the URL check can see it form-encoded as a+b.
        sdk.pay(PaymentParams().apply { goodsId = 4; goodsCount = 1; serverId = "s1"; extInfo = "a b" }, object : SdkPaymentCallback {
            override fun onPaymentSuccess(goodsInfo: Bundle?) { paid.complete(goodsInfo) }
            override fun onPaymentFailure(goodsInfo: Bundle?, errorCode: Int, errorMessage: String?) { paid.complete("failed $errorCode") }
        })
        val web = openedPage()
        val data = page!!.get().intent.getBundleExtra("data")!!
        assertEquals(OmniWebType.PAY, data.getParcelable<OmniWebOptions>("option")!!.type)
        val url = data.getParcelable<OmniUrl>("url")!!.url
        // sign comes right after the page's own query, and goods and extInfo follow it. No server
        // order is created, because the web page takes the place of that request.
        assertTrue(url, url.startsWith("https://pay.example/buy?from=game&sign=") && url.contains("&goodsId=4&") && url.contains("&extInfo=a+b&"))
        assertTrue(server.received.none { it.path == "/payment/create/order" })

        // The page reports a paid order W7 through the bridge's pay action, with an empty callback
        // id because it expects no reply.
        web.Channel().call("callNativeFromWeb", "{\"action\":\"pay\",\"data\":{\"success\":true,\"code\":0,\"orderNum\":\"W7\",\"price\":990000}}", "")
        idle()
        // The screen is closed through its button and destroyed before the test reads the game's
        // payment result.
        page!!.get().findViewById<View>(R.id.pay_close).performClick()
        page!!.destroy()
        // paid is completed from the SDK's callback, so result waits on it; the bundle carries the
        // page's order number and price.
        val bundle = result<Any?> { f -> paid.whenComplete { v, _ -> f.complete(v) } } as Bundle
        assertEquals("W7", bundle.getString("sdk_order_id"))
        assertEquals(990000L, bundle.getLong("price"))
    }

    @Test
    fun omniWebAnswersThePageAndCarriesTheGamesCallsAndItsClose() {
        val user = login()
        val jsCalls = mutableListOf<String>()
        val closes = mutableListOf<String?>()
        // Records the actions the SDK passes on to the game as raw JSON.
        sdk.setOmniWebJsBridgeCallListener { jsCalls += it }
        sdk.openOmniWeb(activity, OmniUrl("https://page.example/p.html"), OmniWebOptions(),
            object : OnSdkSingleCallback<String?> { override fun onCallback(value: String?) { closes += value } })
        val web = openedPage()

        // the page asks for the player; another action goes to the game
        web.Channel().call("callNativeFromWeb", "{\"action\":\"login_info\"}", "cb_1")
        // A request with callback id cb_1 is answered by evaluating _reply with that id. The
        // answer may come after the call returns, so the test waits for it.
        until { shadowOf(web).lastEvaluatedJavascript?.startsWith("window.WebViewJavascriptBridge._reply(\"cb_1\"") == true }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains(user.accountId))
        // With an empty callback id the reward action gets no reply; the game's listener receives
        // the JSON unchanged.
        web.Channel().call("callNativeFromWeb", "{\"action\":\"reward\"}", "")
        idle()
        assertEquals(listOf("{\"action\":\"reward\"}"), jsCalls)

        // the game calls the page's function and gets its answer
        val answer = CompletableFuture<Any?>()
        // The SDK calls the page's callFunctionInJs handler and passes a callback id as the last
        // quoted argument.
        sdk.callOmniWebJsFunction("{\"score\":9}", sdkCallback<String>(answer))
        idle()
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.WebViewJavascriptBridge._handle(\"callFunctionInJs\""))
        // Takes the id from the evaluated script: the text after the last ", \"" with the closing
        // \") removed, so a script ending in , "cb_x") yields cb_x. Replying with that id
        // completes the game's callback with ok.
        web.Channel().reply(js.substringAfterLast(", \"").removeSuffix("\")"), "ok")
        assertEquals("ok", result<Any?> { f -> answer.whenComplete { v, _ -> f.complete(v) } })

        // The close action finishes the screen; the game's close callback comes after destroy,
        // with a null value.
        web.Channel().call("callNativeFromWeb", "{\"action\":\"close\"}", "")
        idle()
        assertTrue(page!!.get().isFinishing)
        page!!.destroy()
        idle()
        assertEquals(listOf<String?>(null), closes)
        // With the page gone, a JS function call fails with code -1.
        assertEquals("failed -1", result<Any?> { sdk.callOmniWebJsFunction("{}", sdkCallback<String>(it)) })
    }

    @Test
    fun preloadedPagesAreServedFromTheCacheUntilTheGameClearsIt() {
        val pageUrl = "https://game.example/shop/index.html"
        // Config request for version 3 of the page on the test server; the page URL is URL-encoded
        // because it is a query value.
        val configUrl = server.baseUrl() + "webres/config?page=" + URLEncoder.encode(pageUrl, "UTF-8") + "&version=3&protocol=1"
        // Preloading fetches the config, then stores the page's resources in WebResourceCache.
        val config = result<Any?> { sdk.preloadOmniWebResource(activity, configUrl, sdkCallback<PreloadConfig>(it)) }
        assertEquals("3", (config as PreloadConfig).version)
        // Cache entries are keyed by the MD5 of the page URL.
        val key = SecurityUtils.MD5(pageUrl)
        // The cached body is the version 3 page; use closes the stream after reading.
        assertTrue(WebResourceCache.interceptRequest(key, pageUrl, pageUrl)!!.data.use { String(it.readBytes()) }.contains("v3"))
        sdk.clearWebViewCache(activity)
        idle()
        // After clearing, the same request is no longer intercepted, so a web view would load the
        // page from the network.
        assertNull(WebResourceCache.interceptRequest(key, pageUrl, pageUrl))
    }

    @Test
    fun wordFilterInitGivesTheListsAndTheServersUpdatesReachTheGame() {
        // The word filter client keeps its own base URL, given here without the trailing slash.
        WFRequestUrl.baseUrl = server.baseUrl().trimEnd('/')
        // Publishes version 2 of the black2 list with one word; the test expects the listener to
        // report it as 1/2/alpha after init.
        WordFilterDicts.of(server).publish("black2", 2, listOf("alpha"))
        assertEquals("ok", init())
        val changes = mutableListOf<String>()
        val lists = result<String> { f ->
            sdk.initWordFilter(activity, object : OnWordFilterListener {
                override fun onInitCompleted(result: String) { f.complete(result) }
                override fun onDataChanged(start: Int, count: Int, value: String) { changes += "$start/$count/$value" }
            })
        }
        // The init result is a JSON object of list names; black_words maps to blackword.
        assertEquals("blackword", JSONObject(lists).getString("black_words"))
        until { changes.contains("1/2/alpha") }
        val check = server.received.first { it.path == "/filter/version/check" }
        // The version check body is signed with the game key by HMAC-SHA256 and sent in the
        // Nosdk-Sign header.
        assertEquals(SecurityUtils.HMAC_SHA256(KEY, check.bodyText()), check.headers["Nosdk-Sign"]?.first())
    }

    /**
     * Uploads the last days of logs and maps the outcome to ok or failed with the code; progress
     * is ignored.
     */
    private fun uploadLogs(days: Int): String = result { f ->
        sdk.uploadLogan(days, object : OnUploadLogListener {
            override fun onUploadSuccess() { f.complete("ok") }
            override fun onUploadFailed(code: Int, msg: String?) { f.complete("failed $code") }
            override fun onUpdateProgress(total: Long, upload: Long) = Unit
        })
    }

    @Test
    fun logsUploadForTheGameAndTheUploadScreenOpens() {
        assertEquals("ok", init())
        // Writes a known line at level 2 so the upload body can be searched for it.
        LoganManager.writeLogWithLevel("deck shuffled", 2)
        assertEquals("ok", uploadLogs(3))
        assertTrue(server.received.single { it.path == "/gate/upload/log" }.bodyText().contains("deck shuffled"))
        // 8 days is refused with INVALID_RECENT_DAYS, while 3 is accepted.
        assertEquals("failed ${OnUploadLogListener.INVALID_RECENT_DAYS}", uploadLogs(8))

        // Shows the upload dialog on the game activity; idle lets it appear before the check.
        sdk.showLoganUploadView(activity)
        idle()
        assertTrue(ShadowDialog.getLatestDialog() is LogUploadDialog)
    }
}
