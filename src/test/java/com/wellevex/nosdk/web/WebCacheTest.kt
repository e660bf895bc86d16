/*
 * Tests WebResourceCache against a StubServer. preload asks the server for a page's config,
 * passing page, version and protocol in the URL. It then idles the main looper until one of the
 * two callbacks has run, and returns either the config or the failure code. serve asks the cache
 * for one request under the MD5 of the page URL with its query cut off, and reads the body as
 * text. Because the cache is reached through static calls, tearDown clears every cached resource
 * before stopping the server, so one test's files never reach the next.
 */
package com.wellevex.nosdk.web

import android.os.Looper
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.web.cache.PreloadConfig
import com.wellevex.nosdk.web.cache.WebResourceCache
import com.wellevex.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

/** The web cache: a page's files preloaded from its config and zip, served from the cache, cleared. */
@RunWith(RobolectricTestRunner::class)
class WebCacheTest {
    /**
     * A fresh server for each test instance; tearDown stops it.
     */
    private val server = StubServer()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The provider is set up before each test, ahead of any cache call.
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
    }

    @After
    fun tearDown() {
        WebResourceCache.clearAllWebResource(context)
        server.stop()
    }

    /**
     * The first part of the pair is the config on success; the second is the code on failure.
     * Whichever callback runs leaves the other part null.
     */
    private fun preload(page: String, version: String, protocol: String): Pair<PreloadConfig?, Int?> {
        var done: Pair<PreloadConfig?, Int?>? = null
        // The page is URL-encoded because it may carry its own query: a raw "?lang=en" would
        // otherwise split off as an extra parameter of the config request.
        val url = server.baseUrl() + "webres/config?page=" + URLEncoder.encode(page, "UTF-8") + "&version=$version&protocol=$protocol"
        WebResourceCache.preloadWeb(context, url, object : OnSdkCallback<PreloadConfig> {
            override fun onSuccess(result: PreloadConfig) {
                done = result to null
            }

            override fun onFailed(code: Int, msg: String?) {
                done = null to code
            }
        })
        // The loop waits up to ten seconds, idling the main looper every 20 ms so that a callback
        // posted there can run.
        val deadline = System.currentTimeMillis() + 10000
        while (done == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // If neither callback ran before the deadline, done is still null and this throws, which
        // fails the test.
        return done!!
    }

    private fun serve(page: String, request: String): String? {
        // The key drops the page's query, so "index.html?lang=en" and the bare "index.html" share
        // one key. A null response means the cache holds nothing for the request.
        val response = WebResourceCache.interceptRequest(SecurityUtils.MD5(page.substringBefore("?")), page, request) ?: return null
        // use closes the response stream once the bytes are read.
        return response.data.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    @Test
    fun preloadedFilesAreServedFromTheCacheUntilItIsCleared() {
        val page = "https://game.example/shop/index.html?lang=en"
        val (config, failure) = preload(page, "2", "1")
        assertNull(failure)
        assertEquals("2", config!!.version)

        // Protocol 1: the page itself is index.html, other requests go by file name.
        assertTrue(serve(page, page)!!.contains("$page v2"))
        // Another file of the page is found by its file name and holds the version that was
        // preloaded.
        assertEquals("var pageVersion = '2';", serve(page, "https://game.example/shop/app.js"))
        assertTrue(WebResourceCache.isUrlLoaded(page))
        // A file the zip did not hold gives null, not an empty response.
        assertNull(serve(page, "https://game.example/shop/missing.css"))

        WebResourceCache.clearAllWebResource(context)
        // After clearing, both the page and its loaded flag are gone.
        assertNull(serve(page, page))
        assertFalse(WebResourceCache.isUrlLoaded(page))
    }

    @Test
    fun protocolTwoServesFilesByTheirUrlWithTheirHeaders() {
        val page = "https://game.example/pass/index.html"
        preload(page, "5", "2")
        // The request carries a query the page URL lacks, yet it is still served, with the
        // server's header and MIME type.
        val response = WebResourceCache.interceptRequest(SecurityUtils.MD5(page), page, "$page?from=menu")!!
        assertEquals("5", response.responseHeaders["X-Page-Version"])
        assertEquals("text/html", response.mimeType)
        // Here too the query on app.js does not stop the match.
        assertEquals("var pageVersion = '5';", serve(page, "https://game.example/pass/app.js?v=1"))

        // A config the server can't give is a failure, not a preload.
        assertTrue(preload("", "1", "1").second != null)
    }
}
