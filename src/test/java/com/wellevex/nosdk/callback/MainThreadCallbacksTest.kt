/*
 * Checks that the MainThread wrappers for the login and transfer account callbacks post each call
 * to the game thread registered with ThreadHelper, in call order. A HandlerThread named game
 * registers itself as that thread before any call. The wrapped callbacks record the name of the
 * thread they run on. Because the handler is kept in a static field, the After method clears it by
 * reflection once the thread has quit.
 */
package com.wellevex.nosdk.callback

import android.os.Handler
import android.os.HandlerThread
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.game.MainThreadSdkLoginCallback
import com.wellevex.nosdk.callback.game.MainThreadTransferAccountListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainThreadCallbacksTest {

    @Test
    fun callbacksArriveOnTheGameThread() {
        val game = HandlerThread("game").apply { start() }
        val ready = CountDownLatch(1)
        // initGameMainHandler takes the looper of the thread it runs on, so it is posted onto the
        // game thread, and the latch waits for that.
        Handler(game.looper).post { ThreadHelper.initGameMainHandler(); ready.countDown() }
        assertTrue(ready.await(5, TimeUnit.SECONDS))

        // Synchronized because the callbacks add from the game thread while the test thread reads.
        val calls = Collections.synchronizedList(mutableListOf<String>())
        val done = CountDownLatch(3)
        val login = MainThreadSdkLoginCallback(object : SdkLoginCallback {
            override fun onSuccess(user: User?) { calls.add("login ${user?.accountId} on ${Thread.currentThread().name}"); done.countDown() }
            override fun onFailure(code: Int, message: String?) { calls.add("fail $code $message on ${Thread.currentThread().name}"); done.countDown() }
        })
        login.onSuccess(User().apply { accountId = "a-1" })
        login.onFailure(10006, null)
        MainThreadTransferAccountListener(object : OnTransferAccountListener {
            override fun onTransferAccount(account: String?) { calls.add("transfer $account on ${Thread.currentThread().name}"); done.countDown() }
        }).onTransferAccount("acc-2")

        assertTrue(done.await(5, TimeUnit.SECONDS))
        // One looper runs the posts in order, so the list follows the call order.
        assertEquals(listOf("login a-1 on game", "fail 10006 null on game", "transfer acc-2 on game"), calls)
        game.quitSafely()
    }

    /** The game handler is process-wide: later tests must not post to the stopped thread. */
    @After
    fun forgetGameThread() {
        ThreadHelper::class.java.getDeclaredField("sGameMainHandler").apply { isAccessible = true }.set(null, null)
    }
}
