/*
 * Tests OmniWebActivity, the WebView screen the game opens, with a stub server for the answers
 * that depend on the account. open() starts the screen from the game activity and builds the
 * started intent by hand. Tests then play the page side through the WebView's bridge channel.
 * pageCalls sends an action with a fresh callback id and waits for native's _reply. Messages with
 * other actions are expected in jsCalls, the game's listener, and the close callback's values
 * collect in closes.
 */
package com.wellevex.nosdk.web

import com.wellevex.nosdk.NosdkServerCalls
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.web.activity.OmniWebActivity
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** OmniWeb: a page opened from the game, its JS bridge, the game's call into the page, and web pay. */
@RunWith(RobolectricTestRunner::class)
class OmniWebTest {
    private val key = "0123456789abcdef"
    private val server = StubServer().also { NosdkRoutes.registerGame("1001", key, "{}") }
    private lateinit var game: Activity
    private lateinit var controller: ActivityController<OmniWebActivity>
    private lateinit var web: OmniWebView
    /**
     * Every message that openWeb's trailing lambda receives, in order.
     */
    private val jsCalls = mutableListOf<String>()
    /**
     * Every value the close callback receives, null included.
     */
    private val closes = mutableListOf<String?>()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        GameConfig.gameId = 1001
        GameConfig.gameKey = key
        EnvApiManager::class.java.getDeclaredField("omniSdkBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().removeSuffix("/"))
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        LanguageUtils.initLanguage(game)
    }

    @After
    fun tearDown() {
        // The first test destroys its own controller, so tearDown only destroys one that exists
        // and is still alive.
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.destroy()
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(options: OmniWebOptions) {
        OmniWebActivity.openWeb(game, OmniUrl("https://page.example/p.html", false, true), options,
            object : OnSdkSingleCallback<String?> {
                override fun onCallback(value: String?) {
                    closes += value
                }
            }) { jsCalls += it }
        // openWeb only starts an intent. Idling lets Robolectric record it, and the activity is
        // then built from that intent.
        idle()
        controller = Robolectric.buildActivity(OmniWebActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        web = controller.get().findViewById(R.id.webview)
    }

    /** The page calls a native handler through the bridge; the answer the page's callback gets. */
    private var nextCall = 0

    private fun pageCalls(data: String): JSONObject? {
        // A fresh id per call stops a reply from an earlier call from matching this one.
        val id = "cb_" + (++nextCall)
        web.Channel().call("callNativeFromWeb", data, id)
        val deadline = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < deadline) {
            idle()
            val js = shadowOf(web).lastEvaluatedJavascript
            if (js != null && js.startsWith("window.WebViewJavascriptBridge._reply(\"$id\"")) {
                // The reply's second argument is a JSON string literal, and wrapping it as {"v":
                // ...} lets JSONObject unescape it. For `_reply("cb_1", "{\"code\":0}")` the
                // quoted part is `"{\"code\":0}"`, v becomes {"code":0}, and that string is
                // parsed.
                val quoted = js.substringAfter("\"$id\", ").removeSuffix(")")
                return JSONObject(JSONObject("{\"v\":$quoted}").getString("v"))
            }
            Thread.sleep(20)
        }
        // Returns null after 10 seconds without the reply, so a caller's !! fails at that point.
        return null
    }

    private fun guestToken(): JSONObject {
        val body = "{\"gameID\":1001,\"guestUid\":\"g-1\"}"
        // Logs guest g-1 in on the server and returns the response's "r" object with the token and
        // account id.
        return JSONObject(NosdkServerCalls.post(server, key, "login/guest/login", body)).getJSONObject("r")
    }

    @Test
    fun aPageAsksTheGameThroughTheBridgeAndItsCloseReachesTheGame() {
        val account = guestToken()
        UserDataStore.getInstance().setUser(User().apply {
            token = account.getString("noToken"); accountId = account.getString("aid"); globalId = "g"; loginChannel = 0
        })
        open(OmniWebOptions())
        // The page URL gains a platform=android query.
        assertEquals("https://page.example/p.html?platform=android", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.operation_bar).visibility)

        val login = pageCalls("{\"action\":\"login_info\"}")!!
        assertEquals(0, login.getInt("code"))
        assertEquals(account.getString("aid"), login.getJSONObject("data").getString("aid"))
        assertEquals(1001, login.getJSONObject("data").getInt("gameId"))
        assertEquals(1001, pageCalls("{\"action\":\"common_info\"}")!!.getJSONObject("data").getInt("gameID"))
        // device_info is checked only for a safeAreaTop field.
        assertTrue(pageCalls("{\"action\":\"device_info\"}")!!.getJSONObject("data").has("safeAreaTop"))
        val auth = pageCalls("{\"action\":\"get_web_auth_token\",\"data\":{\"flag\":\"shop\"}}")!!
        // The auth token joins "wat-", the account id and the flag the page sent.
        assertEquals("wat-" + account.getString("aid") + "-shop", auth.getJSONObject("data").getString("webAuthToken"))
        // A site the page links to gets no account.
        web.loadUrl("https://elsewhere.example/")
        // After the WebView loads a different host, both account actions answer with code 1000 and
        // no account.
        assertEquals(1000, pageCalls("{\"action\":\"login_info\"}")!!.getInt("code"))
        assertEquals(1000, pageCalls("{\"action\":\"get_web_auth_token\",\"data\":{\"flag\":\"shop\"}}")!!.getInt("code"))

        // Another action goes to the game's listener; the game's call reaches the page's handler.
        web.Channel().call("callNativeFromWeb", "{\"action\":\"reward\",\"data\":{\"id\":3}}", "")
        idle()
        // single also proves that none of the bridge actions above were forwarded to the game.
        assertEquals("{\"action\":\"reward\",\"data\":{\"id\":3}}", jsCalls.single())
        var answer: String? = null
        OmniWebActivity.callJs("{\"score\":9}", object : OnSdkCallback<String> {
            override fun onSuccess(result: String) {
                answer = result
            }

            override fun onFailed(code: Int, msg: String?) = Unit
        })
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.WebViewJavascriptBridge._handle(\"callFunctionInJs\", \"{\\\"score\\\":9}\""))
        // The test answers as the page, using the callback id taken from the last quoted argument,
        // and "ok" then reaches onSuccess.
        web.Channel().reply(js.substringAfterLast(", \"").removeSuffix("\")"), "ok")
        idle()
        assertEquals("ok", answer)

        web.Channel().call("callNativeFromWeb", "{\"action\":\"close\"}", "")
        idle()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        // Close finishes the screen. After destroy, the game's close callback has been called
        // exactly once, with null.
        assertEquals(listOf<String?>(null), closes)
    }

    @Test
    fun webPayShowsThePayBarAndTheGameGetsThePayment() {
        // With no current user, login_info below answers with code 1000.
        UserDataStore.getInstance().setUser(null)
        open(OmniWebOptions(type = OmniWebType.PAY, orientation = OmniWebOrientation.PORTRAIT))
        val screen = controller.get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pay_container).visibility)
        // The pay type shows the pay bar with the default "Recharge" title and hides the operation
        // bar.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.operation_bar).visibility)
        assertEquals("Recharge", screen.findViewById<TextView>(R.id.pay_title).text.toString())
        assertEquals(1000, pageCalls("{\"action\":\"login_info\"}")!!.getInt("code"))

        web.Channel().call("callNativeFromWeb", "{\"action\":\"set_pay_title\",\"data\":{\"title\":\"Gems\"}}", "")
        web.Channel().call("callNativeFromWeb", "{\"action\":\"pay\",\"data\":{\"success\":true,\"code\":0}}", "")
        idle()
        assertEquals("Gems", screen.findViewById<TextView>(R.id.pay_title).text.toString())
        // set_pay_title only changes the title. single shows the pay message is the one thing
        // forwarded to the game, unchanged.
        assertEquals("{\"action\":\"pay\",\"data\":{\"success\":true,\"code\":0}}", jsCalls.single())
        screen.findViewById<View>(R.id.pay_close).performClick()
        // The pay bar's close view finishes the screen.
        assertTrue(screen.isFinishing)
    }
}
