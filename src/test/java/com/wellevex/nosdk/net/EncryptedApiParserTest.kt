/*
 * Checks EncryptedApiParser.parse against signed answers from the local server, for game 1001. The
 * plain init answer yields success, its apiPath, its data and a positive server time. A created
 * deep link's info answer is readable with the key in GameConfig; with another key it is still a
 * success but has null data. A request signed with the wrong key parses as a failure carrying the
 * server's SIGN_ERROR code and message, and text that is not JSON parses to null.
 */
package com.wellevex.nosdk.net

import com.wellevex.nosdk.NosdkServerCalls
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedApiParserTest {
    private val key = "0123456789abcdef"
    /**
     * Registers the game with the same key that post signs with by default and that
     * GameConfig.gameKey is set to before parsing.
     */
    private val server = StubServer().also { NosdkRoutes.registerGame("1001", key, "{\"loginType\":1}") }

    @After
    fun tearDown() = server.stop()

    /** Posts a body signed the way SdkApiRequests signs it. */
    private fun post(path: String, body: String, signKey: String = key): String =
        NosdkServerCalls.post(server, signKey, path, body)

    @Test
    fun readsPlainAndEncryptedAnswers() {
        // The unreadable case below shows that parse depends on GameConfig.gameKey, so the key is
        // set before the first parse.
        GameConfig.gameKey = key
        val init = EncryptedApiParser.parse(post("login/init/info", "{\"gameID\":1001,\"checkAge\":true}"))!!
        assertTrue(init.isSuccess)
        assertEquals("login/init/info", init.apiPath)
        assertEquals(1, init.data!!.getInt("loginType"))
        assertTrue(init.serverTime > 0)

        val created = EncryptedApiParser.parse(post("deeplink/url/create",
            "{\"gameID\":1001,\"extInfo\":\"room=7\",\"templateID\":\"t1\",\"shareImage\":\"img\"}"))!!
        // The id returned by create is passed back to info, which returns the extInfo and
        // templateID given at creation; the templateID comes back as actionID.
        val linkId = created.data!!.getString("linkID")
        val info = EncryptedApiParser.parse(post("deeplink/url/info", "{\"gameID\":1001,\"linkID\":\"$linkId\"}"))!!
        assertEquals("room=7", info.data!!.getString("extInfo"))
        assertEquals("t1", info.data!!.getString("actionID"))

        // Another key cannot read the payload: the answer stays a success without data.
        GameConfig.gameKey = "fedcba9876543210"
        // Only the reading key changed. The request is still signed with the registered key, so
        // the server answers normally.
        val unreadable = EncryptedApiParser.parse(post("deeplink/url/info", "{\"gameID\":1001,\"linkID\":\"$linkId\"}"))!!
        assertTrue(unreadable.isSuccess)
        assertNull(unreadable.data)
    }

    @Test
    fun aWrongSignatureIsAFailureWithTheServersCode() {
        val answer = EncryptedApiParser.parse(post("login/init/info", "{\"gameID\":1001}", signKey = "wrong"))!!
        assertFalse(answer.isSuccess)
        assertEquals(NosdkRoutes.SIGN_ERROR, answer.code)
        assertEquals("sign error", answer.msg)
        // Unparseable text gives null, not a failure object.
        assertNull(EncryptedApiParser.parse("not json"))
    }
}
