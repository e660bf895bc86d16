/*
 * Tests ImageLoaderManager against a local HTTP server of generated images. show fills an
 * ImageView later, so awaitDrawable idles the main looper until a drawable is set. setUp drops the
 * manager's cached loader and calls checkInit, so each test uses a loader built for its own
 * context.
 */
package com.wellevex.imageloader

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.ImageView
import com.wellevex.imageloader.options.ImageViewShowOptions
import com.wellevex.imageloader.transform.impl.CircleBitmapTransformation
import com.wellevex.stubs.server.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageLoaderManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer()
        // Each test is a fresh process: the loader of an earlier test's application is dropped.
        ImageLoaderManager::class.java.getDeclaredField("loader").apply { isAccessible = true }.set(ImageLoaderManager, null)
        ImageLoaderManager.checkInit(context)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun showDownloadsCachesAndCircleCropsTheImage() {
        val url = server.baseUrl() + "img/40x20/cc2200.png"
        val view = ImageView(context)
        ImageLoaderManager.show(url, view,
            ImageViewShowOptions.Builder().setBitmapTransformation(CircleBitmapTransformation()).build())

        val bitmap = (awaitDrawable(view) as BitmapDrawable).bitmap
        // The circle crop gives a 20 by 20 square, while the bitmap loaded without it is 40 wide.
        assertEquals(20, bitmap.width)
        assertEquals(20, bitmap.height)

        // Kept on disk under the app's image cache and in memory: asking again fetches nothing.
        val path = runBlocking { ImageLoaderManager.downloadImage(url) }!!
        // The file lies under the directory that getDir names for the cache, and it is not empty.
        assertTrue(path.startsWith(context.getDir("wellevex_img_cache", 0).path))
        assertTrue(File(path).length() > 0)
        assertEquals(40, runBlocking { ImageLoaderManager.loadImage(url) }!!.width)
        val plain = ImageView(context)
        ImageLoaderManager.show(url, plain)
        assertEquals(40, (awaitDrawable(plain) as BitmapDrawable).bitmap.width)
        // One request in all: the two shows, downloadImage and loadImage all used the first fetch.
        assertEquals(1, server.received.size)
    }

    @Test
    fun failedLoadShowsTheErrorImage() {
        val view = ImageView(context)
        ImageLoaderManager.show(server.baseUrl() + "img/missing", view,
            ImageViewShowOptions.Builder().setErrorResId(android.R.drawable.ic_delete).build())

        // The failed load leaves the error resource on the view, identified through the drawable's
        // shadow.
        assertEquals(android.R.drawable.ic_delete, shadowOf(awaitDrawable(view)).createdFromResId)
        // single() throws unless exactly one request was made, so the failed URL was fetched once.
        assertNotNull(server.received.single())
    }

    /**
     * Runs due main-looper tasks and returns the first drawable set on the view, throwing after 10
     * s.
     */
    private fun awaitDrawable(view: ImageView): Drawable {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            view.drawable?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing shown")
    }
}
