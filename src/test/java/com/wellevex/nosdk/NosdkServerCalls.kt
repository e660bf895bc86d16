package com.wellevex.nosdk

import android.os.Looper
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.stubs.server.StubServer
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** For tests: the game's own posts to the stand-in SDK server, signed as SdkApiRequests signs them, and a wait. */
object NosdkServerCalls {
    /** Posts [body] to [path] signed with [key] (and with the session [token], if any); the answer's body. */
    fun post(server: StubServer, key: String, path: String, body: String, token: String? = null): String {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Nosdk-Sign", SecurityUtils.HMAC_SHA256(key, body))
        token?.let { c.setRequestProperty("sessionID", it) }
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Lets the main looper work until [done] holds or [timeoutMillis] pass. */
    fun waitFor(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
