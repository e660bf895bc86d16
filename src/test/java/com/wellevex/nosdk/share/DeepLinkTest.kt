/*
 * Checks deep-link delivery to the listener set through OmniSdkApiManager, running in
 * StartedSkipBoApplication with the SDK base URL pointed at a local StubServer that creates links
 * and answers their info. A link opened by the custom scheme before init reaches the listener only
 * after init finishes, and it arrives as first-install data. A link opened later through the
 * app-link host is delivered without another init and is not first-install data. Another host, an
 * unknown id and the bare host each deliver nothing. An install opened with no link id still
 * receives a link this device fetched earlier, and a listener set afterward is given that link
 * too.
 */
package com.wellevex.nosdk.share

import com.wellevex.nosdk.NosdkServerCalls
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebSettings
import com.unity3d.player.UnityPlayerActivity
import com.wellevex.common.env.EnvApiManager
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.bean.DeepLinkData
import com.wellevex.nosdk.callback.OnDeepLinkListener
import com.wellevex.nosdk.callback.SdkInitCallback
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.skipbo.extendlib.StartedSkipBoApplication
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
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
import java.net.HttpURLConnection
import java.net.URL

/** Deep links: opening the game from a link (its scheme, the app-link host), and the first install's match. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartedSkipBoApplication::class, instrumentedPackages = ["com.wellevex.skipbo.extendlib"])
class DeepLinkTest {
    private val key = "skipbo-gamekey16"
    private lateinit var server: StubServer
    /**
     * Every link the setUp listener receives, in order of delivery.
     */
    private val links = mutableListOf<DeepLinkData>()

    @Before
    fun setUp() {
        server = StubServer()
        // The receiver is null because the field is static. The stored base URL ends without a
        // slash.
        EnvApiManager::class.java.getDeclaredField("omniSdkBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().trimEnd('/'))
        GameConfig.gameKey = key
        NosdkRoutes.registerGame("1001", key, "{\"loginType\":1}")
        // A new process, where the deep-link switch comes with init's config (the sandbox keeps the last test's).
        SdkConfigStore.deepLinkSwitch = 0
        // Set before any activity is opened, so each delivery in a test lands in links.
        OmniSdkApiManager.setDeepLinkListener(object : OnDeepLinkListener {
            override fun onCatchDeepLinkData(data: DeepLinkData) {
                links += data
            }
        })
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls the condition for up to 15 seconds. Callers assert afterward, so a timeout shows up as
     * a failed assertion.
     */
    private fun waitFor(done: () -> Boolean) = NosdkServerCalls.waitFor(15_000, done)

    private fun createLink(extInfo: String): String {
        val body = "{\"gameID\":1001,\"extInfo\":\"$extInfo\",\"templateID\":\"t1\"}"
        // The server's answer wraps its result in an "r" object, and its linkID is the id the app
        // later opens.
        return JSONObject(NosdkServerCalls.post(server, key, "deeplink/url/create", body)).getJSONObject("r").getString("linkID")
    }

    private fun init(activity: UnityPlayerActivity) {
        // Only onSuccess sets this, so a failed init waits out the timeout and then fails the
        // assertion.
        var done = false
        OmniSdkApiManager.init(activity, object : SdkInitCallback {
            override fun onSuccess() {
                done = true
            }

            override fun onFailure(code: Int, msg: String?) = Unit
        })
        waitFor { done }
        assertTrue(done)
    }

    private fun open(link: String) =
        Robolectric.buildActivity(UnityPlayerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun aLinkOpenedBeforeTheInitIsFetchedAfterItAndAnAppLinkAtOnce() {
        val first = createLink("room=7")
        val game = open("skipbo://open?linkID=$first&linkType=1")
        shadowOf(Looper.getMainLooper()).idle()
        // Before init nothing is delivered, even after the main looper drains.
        assertTrue(links.isEmpty())
        init(game)
        waitFor { links.isNotEmpty() }
        assertEquals("room=7", links.single().extInfo)
        assertTrue(links.single().isFirstInstallData)

        val second = createLink("room=8")
        // Opened after init, this app-link URL is delivered without another init call.
        open("https://links.sharehost.example/s/$second")
        waitFor { links.size == 2 }
        assertEquals("room=8", links[1].extInfo)
        assertFalse(links[1].isFirstInstallData)
        // A link on another host is not the SDK's; a link id the server never made is no link.
        open("https://elsewhere.example/s/$second")
        open("https://links.sharehost.example/s/L-unknown")
        // Three info requests in all: the unknown id was looked up, but the other host never was.
        // The sleep and the idle let any late delivery land before links is checked.
        waitFor { server.received.count { it.path == "/deeplink/url/info" } == 3 }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, links.size)
    }

    @Test
    fun theFirstInstallMatchesTheLinkThisDevicesBrowserOpened() {
        // before the install, the player opened a link in this device's browser
        val link = createLink("gift=42")
        val app = RuntimeEnvironment.getApplication()
        // The page request carries this device's default WebView user agent. The install below
        // opens with no link id and still receives this link.
        val page = URL(server.baseUrl() + "link/1001/$link").openConnection() as HttpURLConnection
        page.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(app))
        page.inputStream.use { it.readBytes() }

        init(open("skipbo://open"))
        waitFor { links.isNotEmpty() }
        assertEquals("gift=42", links.single().extInfo)
        assertTrue(links.single().isFirstInstallData)
        // a listener the game sets later is given the install's link too
        val later = mutableListOf<DeepLinkData>()
        OmniSdkApiManager.setDeepLinkListener(object : OnDeepLinkListener {
            override fun onCatchDeepLinkData(data: DeepLinkData) {
                later += data
            }
        })
        // The later listener receives the install's link, while the first listener gets nothing
        // more.
        waitFor { later.isNotEmpty() }
        assertEquals("gift=42", later.single().extInfo)
        assertEquals(1, links.size)
    }

    @Test
    fun anAppLinkToTheBareHostOpensTheGameWithNoLink() {
        // Only the host and root path, with no link id, so opening the game delivers nothing.
        open("https://links.sharehost.example/")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(links.isEmpty())
    }
}
