/*
 * Drives the cross-promotion manager end to end under Robolectric against a local HTTP server.
 * Each test loads an ad type, shows it in a Robolectric activity and clicks its views. It then
 * checks the listener's event lines, the intents the app started and the JSON the manager posted.
 * setUp points the manager at the server through manifest metadata before onApplicationCreate, so
 * its call order matters. Answers arrive off the test's flow, so every wait goes through waitFor,
 * which idles the main looper until a condition on events or received requests holds.
 * Interstitial, reward and H5 ads appear as ad types 1, 2 and 3.
 */
package com.wellevex.crosspromotion

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.wellevex.common.bi.OmniCommonBIManager
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.crosspromotion.ad.h5.view.H5AdDialog
import com.wellevex.crosspromotion.ad.interstitial.view.InterstitialAdDialog
import com.wellevex.crosspromotion.bean.BaseAdSourceData
import com.wellevex.crosspromotion.bean.RewardAdSourceData
import com.wellevex.crosspromotion.listener.AdListener
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import com.wellevex.nosdk.FacadeTestBase.Companion.KEY

// The BI manager is a process-wide object that keeps the first init's settings: instrumenting this package gives
// the class a sandbox (class loader) of its own, so its BI init does not reach other test classes.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.wellevex.crosspromotion"])
class CrossPromotionManagerTest {

    /**
     * Created in each setUp and stopped in tearDown; its received list records every request the
     * SDK made, which the helpers filter by path.
     */
    private lateinit var server: StubServer
    private lateinit var app: Application
    /**
     * Appended to by the listener and read by waitFor conditions; a copy-on-write list lets a
     * condition iterate while a callback appends from another thread.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val clickedTargets = CopyOnWriteArrayList<Int>()

    /** The game's listener: one line per event. */
    private val listener = object : AdListener {
        override fun onAdLoaded(adSourceData: BaseAdSourceData) {
            // Gives lines such as "loaded 1 InterstitialAdSourceData"; the class name shows which
            // kind of source the loader produced.
            events += "loaded ${adSourceData.adType} ${adSourceData::class.java.simpleName}"
        }

        override fun onAdFailedToLoad(adType: Int, errorCode: Int, msg: String) {
            events += "loadFailed $adType $errorCode"
        }

        override fun onAdClosed(adSourceData: BaseAdSourceData) {
            events += "closed ${adSourceData.adType}"
        }

        override fun onAdShowed(adSourceData: BaseAdSourceData) {
            events += "showed ${adSourceData.adType}"
        }

        override fun onAdFailedToShow(adType: Int, errorCode: Int, msg: String) {
            events += "showFailed $adType $errorCode"
        }

        override fun onAdClicked(adSourceData: BaseAdSourceData) {
            // The click type tells the button apart: the tests expect 2 after the store button and
            // 3 after more games.
            events += "clicked ${adSourceData.adType} ${adSourceData.clickType}"
            clickedTargets += adSourceData.targetGameId
        }
    }

    @Before
    fun setUp() {
        server = StubServer()
        app = RuntimeEnvironment.getApplication()
        // The ad server knows the game by the id and key of the app's manifest.
        NosdkRoutes.registerGame("1001", KEY, "{}")
        // The server's base URL goes into the manifest metadata Robolectric keeps for the app,
        // before onApplicationCreate, so the manager starts with this URL.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData.apply {
            putString("com.wellevex.crosspromotion.baseUrl", server.baseUrl())
        }
        OmniCommonBIManager.init(app)
        CrossPromotionManager.onApplicationCreate(app)
        // The BI logs of the module go to this test's server.
        OmniCommonBIManager.addTagUploadUrl("cross_promotion_sdk", server.baseUrl() + "bi/cps")
        // Sent as "aid" in each ad request body, as the first test checks.
        CrossPromotionManager.setAid("aid-1")
        CrossPromotionManager.setAdListener(listener)
    }

    @After
    fun tearDown() {
        // Runs after every test, including the one that stops the server itself.
        server.stop()
    }

    /**
     * Polls for up to 15 s. Each round runs due main-looper tasks, where listener callbacks can
     * land, then sleeps 20 ms so background work can progress. On timeout it fails and shows the
     * events seen so far.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; events = $events")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Bodies of all requests to one path, in arrival order, parsed as JSON objects.
     */
    private fun requests(path: String) = server.received.filter { it.path == path }.map { JSONObject(it.bodyText()) }

    /**
     * Action uploads chosen by actionType and ad type; for example, actions(2, 1) holds the
     * store-button click of an interstitial, whose body carries adsID and targetGameID.
     */
    private fun actions(actionType: Int, type: Int) =
        requests("/access/ads/set").filter { it.getInt("actionType") == actionType && it.getInt("type") == type }

    private fun loadInterstitial() {
        CrossPromotionManager.loadInterstitialAd(true)
        waitFor("the interstitial") { "loaded 1 InterstitialAdSourceData" in events }
    }

    private fun showInterstitial(activity: Activity): InterstitialAdDialog {
        // The dialog is open when the show returns, so the latest dialog is this ad's; the cast
        // throws if no interstitial dialog opened.
        CrossPromotionManager.showInterstitialAd(activity)
        return ShadowDialog.getLatestDialog() as InterstitialAdDialog
    }

    /**
     * Pops the next activity intent the app started and returns its data URI, or null when none
     * was started.
     */
    private fun nextStartedUrl(): String? = shadowOf(app).nextStartedActivity?.dataString

    @Test
    fun interstitialLoadsSignedShowsUntilTheDelayEndsThenClosesAndReloads() {
        loadInterstitial()
        val request = server.received.first { it.path == "/access/ads/get" }
        // The header is the HMAC-SHA256 of the exact body text under the game key registered in
        // setUp.
        assertEquals(SecurityUtils.HMAC_SHA256(KEY, request.bodyText()), request.headers["Nosdk-sign"]!![0])
        JSONObject(request.bodyText()).also {
            assertEquals(1, it.getInt("type"))
            assertEquals(1001, it.getInt("gameID"))
            assertEquals("aid-1", it.getString("aid"))
            assertTrue(it.getBoolean("needIcon"))
        }
        // The frame, its three buttons and the ad image were fetched before the ad counted as loaded.
        assertEquals(5, server.received.count { it.path.startsWith("/img/") })

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val dialog = showInterstitial(controller.get())
        assertTrue(dialog.isShowing)
        assertTrue("showed 1" in events)
        waitFor("the show upload") { actions(1, 1).isNotEmpty() }
        val close = dialog.findViewById<View>(R.id.iv_close)
        assertEquals(View.INVISIBLE, close.visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.count_down_view).visibility)

        // A paused activity stops the count down (the manager forwards the pause); resumed, it goes on.
        controller.pause()
        // After 5 s of paused looper time close is still hidden, yet it appears 4 s after resume.
        // Without the pause holding the count, close would already show after the 5 s, so the pair
        // of checks proves the pause stopped it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.INVISIBLE, close.visibility)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.VISIBLE, close.visibility)

        // Counted before the close so the wait below can require exactly one new ad request.
        val loads = requests("/access/ads/get").size
        close.performClick()
        assertFalse(dialog.isShowing)
        assertTrue("closed 1" in events)
        // A closed interstitial loads the next one at once.
        waitFor("the reload") { requests("/access/ads/get").size == loads + 1 && events.count { it == "loaded 1 InterstitialAdSourceData" } == 2 }
    }

    @Test
    fun interstitialButtonsOpenTheStoreAndTheMoreGamesPageAndAreReportedToServerAndBi() {
        loadInterstitial()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = showInterstitial(activity)

        dialog.findViewById<View>(R.id.iv_download).performClick()
        // A market link built from the loaded ad's jump URL for target game 1002.
        assertEquals("market://details?id=com.example.game1002", nextStartedUrl())
        assertTrue("clicked 1 2" in events)

        dialog.findViewById<View>(R.id.iv_more_games).performClick()
        assertTrue("clicked 1 3" in events)
        // More games opens an H5 dialog on top, which is now the latest dialog.
        val h5 = ShadowDialog.getLatestDialog() as H5AdDialog
        assertTrue(h5.isShowing)
        assertEquals(server.baseUrl() + "cps/more-games?targetGameId=1002&gameId=1001&platform=android",
            shadowOf(h5.webView).lastLoadedUrl)

        // The test expects three uploads: the store click (2, 1), the more-games click (3, 1) and
        // the show of the H5 page (1, 3).
        waitFor("the action uploads") { actions(2, 1).size == 1 && actions(3, 1).size == 1 && actions(1, 3).size == 1 }
        assertEquals(100201, actions(2, 1)[0].getInt("adsID"))
        assertEquals(1002, actions(2, 1)[0].getInt("targetGameID"))
        waitFor("the BI upload") {
            // All BI bodies are joined because the names may arrive across several uploads. Each
            // name is matched with its quotes, so "ad_get" is not found inside "ad_get_success".
            val bi = server.received.filter { it.path == "/bi/cps" }.joinToString { it.bodyText() }
            listOf("ad_get", "ad_get_success", "ad_loaded", "ad_showed", "ad_clicked", "ad_upload_action",
                "ad_upload_action_success").all { bi.contains("\"$it\"") }
        }
    }

    @Test
    fun aVideoInterstitialNeedsNoDisplayImageAndPlaysInTheYouTubeView() {
        val img = server.baseUrl() + "img/"
        val frame = "{\"containerWidth\":600,\"containerHeight\":520,\"backgroundWidth\":600,\"backgroundHeight\":520," +
            "\"adWidth\":560,\"adHeight\":315,\"closeButtonWidth\":48,\"closeButtonHeight\":48}"
        val template = JSONObject().put("closeButton", img + "48x48/cc3333.png").put("downloadButton", img + "20x7/33aa33.png")
            .put("frame", img + "60x52/202040.png").put("moreGamesButton", img + "20x7/3366cc.png")
            .put("framePosition", frame)
        // adsType 2 with a video id in adsUrl makes a video ad. The template is a JSON string
        // nested in the ad, with framePosition nested again as a string.
        val ad = JSONObject().put("adsID", 9).put("type", 1).put("adsType", 2).put("adsUrl", "video-id-9")
            .put("template", template.toString())
        server.route("/access/ads/get") { StubServer.Answer(200, JSONObject().put("c", 0).put("r", ad).toString()) }
        loadInterstitial()
        // Four images (frame, close, download, more games) against five for an image ad, since no
        // display image is fetched.
        assertEquals(4, server.received.count { it.path.startsWith("/img/") })

        val dialog = showInterstitial(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.youtube_player_view).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.iv_ad_img).visibility)
    }

    @Test
    fun interstitialLoadErrorsAreReportedAsTheLoaderDefinesThem() {
        // The server holds another key for the game: the request's sign is refused (1).
        NosdkRoutes.registerGame("1001", "another-key-1234", "{}")
        CrossPromotionManager.loadInterstitialAd(false)
        waitFor("the refusal") { "loadFailed 1 1" in events }
        events.clear()

        // The server has no ad for the game: any code other than 1 is "no source" (4).
        server.route("/access/ads/get") { StubServer.Answer(200, "{\"a\":\"\",\"c\":2001,\"d\":\"no ad\"}") }
        CrossPromotionManager.loadInterstitialAd(false)
        // A second load while the first runs is refused (5).
        CrossPromotionManager.loadInterstitialAd(false)
        // The busy refusal (5) is reported synchronously, before the first load's answer, so it is
        // the first line after the clear.
        assertEquals("loadFailed 1 5", events[0])
        waitFor("no source") { "loadFailed 1 4" in events }

        // An answer without an ad id is no source either.
        server.route("/access/ads/get") { StubServer.Answer(200, "{\"c\":0,\"r\":{\"type\":1}}") }
        events.clear()
        CrossPromotionManager.loadInterstitialAd(false)
        // Exact equality checks that the load gave one failure and no loaded line.
        waitFor("no ad id") { events == listOf("loadFailed 1 4") }

        // No server: a transport failure (1).
        server.stop()
        CrossPromotionManager.loadInterstitialAd(false)
        waitFor("no server") { "loadFailed 1 1" in events }

        // Nothing loaded: the show fails with 4 and no dialog opens.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CrossPromotionManager.showInterstitialAd(activity)
        // With nothing loaded, the show fails at once with 4, the same code as an empty load.
        assertTrue("showFailed 1 4" in events)
    }

    @Test
    fun h5AdShowsItsPageAndTheBridgeDownloadOpensTheStore() {
        CrossPromotionManager.loadH5Ad()
        waitFor("the H5 ad") { "loaded 3 H5AdSourceData" in events }
        assertEquals(3, requests("/access/ads/get")[0].getInt("type"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CrossPromotionManager.showH5Ad(activity)
        val dialog = ShadowDialog.getLatestDialog() as H5AdDialog
        assertTrue(dialog.isShowing)
        // The H5 page URL carries only the game id and platform, while the more-games page also
        // names a target game.
        assertEquals(server.baseUrl() + "cps/h5?gameId=1001&platform=android", shadowOf(dialog.webView).lastLoadedUrl)
        assertTrue("showed 3" in events)

        // The page calls the native handler through the bridge.
        val bridge = shadowOf(dialog.webView).getJavascriptInterface(BridgeWebView.INTERFACE_NAME) as BridgeWebView.Channel
        bridge.call("callNativeFromWeb",
            "{\"action\":\"download\",\"data\":{\"targetGameId\":42,\"jumpType\":1,\"jumpUrl\":\"com.example.game42\"}}", "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.example.game42", nextStartedUrl())
        // One click reached the listener, with the target id taken from the bridge data.
        assertEquals(listOf(42), clickedTargets)
        waitFor("the click upload") { actions(2, 3).any { it.getInt("targetGameID") == 42 } }

        dialog.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(dialog.isShowing)
        assertTrue("closed 3" in events)
        waitFor("the reload") { events.count { it == "loaded 3 H5AdSourceData" } == 2 }
    }

    @Test
    fun rewardAdSourceIsRequestedAndStored() {
        CrossPromotionManager.loadRewardAd()
        waitFor("the reward ad") { "loaded 2 RewardAdSourceData" in events }
        assertEquals(2, requests("/access/ads/get")[0].getInt("type"))
        // Read straight from the loader; adId and jumpUrl come from the server's default answer.
        val stored: RewardAdSourceData? = CrossPromotionManager.rewardAdLoader.adSourceData
        assertNotNull(stored)
        assertEquals(100202, stored!!.adId)
        assertEquals("com.example.game1002", stored.jumpUrl)
    }
}
