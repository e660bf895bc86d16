/*
 * Checks FacebookShareManager's link share, game request and Messenger share. It reads the intents
 * the manager starts from a Robolectric activity and hands results back to the fragment the
 * manager adds under a known tag. A link share reports an error while no app resolves the Facebook
 * platform action; once one does, it reports success with the post id or a cancel. A game request
 * puts its recipients in the "to" extra and reports the request id and recipients. A Messenger
 * share starts a chooser that wraps a send intent for the Messenger package. Each outcome reaches
 * the listener as a type number and is recorded as text in events.
 */
package com.wellevex.nosdk.share

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import com.facebook.share.internal.FacebookDialogBase
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.bean.FacebookGameRequestContent
import com.wellevex.nosdk.callback.OnFacebookShareListener
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.share.facebook.FacebookShareManager
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sharing through the Facebook stand-in: link, game request, Messenger. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val key = "0123456789abcdef"
    private val server = StubServer().also { NosdkRoutes.registerGame("1001", key, "{}") }
    private lateinit var activity: Activity
    /**
     * Listener callbacks are recorded as text. Data maps are sorted so their order is fixed in the
     * assertions.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        GameConfig.gameId = 1001
        GameConfig.gameKey = key
        EnvApiManager::class.java.getDeclaredField("omniSdkBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().removeSuffix("/"))
        // A set-up Activity is needed because the manager starts activities for result from it and
        // adds fragments to its fragment manager.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Plays the system: hands the started app's answer to the fragment that started it. */
    private fun answer(tag: String, resultCode: Int, data: Intent?) {
        // Takes the next activity started for result, so the request code passed on is the one the
        // share used. Each call takes one.
        val started = shadowOf(activity).nextStartedActivityForResult
        // Calls onActivityResult directly on the tagged fragment, in place of the system's result
        // delivery.
        activity.fragmentManager.findFragmentByTag(tag).onActivityResult(started.requestCode, resultCode, data)
    }

    @Test
    fun facebookLinkMessengerAndGameRequestsReportWhatTheFacebookAppAnswers() {
        FacebookShareManager.setShareListener(object : OnFacebookShareListener {
            override fun onCancel(type: Int) {
                events += "cancel $type"
            }

            override fun onSuccess(type: Int, data: Map<String, Any>?) {
                events += "success $type ${data?.toSortedMap()}"
            }

            override fun onError(type: Int, message: String?) {
                events += "error $type $message"
            }
        })
        // Without the Facebook app the share is an error.
        FacebookShareManager.shareLink(activity, "https://game.example/invite")
        // The error message names the missing package.
        assertEquals("error 2 com.facebook.katana is not installed", events.removeAt(0))

        // Registers an activity for the Facebook platform action in the katana package, so the
        // next shares find the app.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(FacebookDialogBase.ACTION).setPackage("com.facebook.katana"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.facebook.katana"; name = "Platform" } })
        FacebookShareManager.shareLink(activity, "https://game.example/invite")
        // The postId extra comes back as post_id in the success data.
        answer("fb-share-fragment", Activity.RESULT_OK, Intent().putExtra("postId", "p-1"))
        FacebookShareManager.shareLink(activity, "https://game.example/invite")
        // A canceled result with no data reports a cancel of the same type 2.
        answer("fb-share-fragment", Activity.RESULT_CANCELED, null)
        assertEquals(listOf("success 2 {post_id=p-1}", "cancel 2"), events)
        events.clear()

        val request = FacebookGameRequestContent().apply { message = "Play with me"; recipients = listOf("u-2", "u-3") }
        FacebookShareManager.sendGameRequest(activity, request)
        // The started intent is read before any answer. The recipients travel as a string list in
        // "to".
        val sent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf("u-2", "u-3"), sent.intent.getStringArrayListExtra("to"))
        activity.fragmentManager.findFragmentByTag("fb-share-fragment").onActivityResult(sent.requestCode, Activity.RESULT_OK,
            Intent().putExtra("request", "r-9").putStringArrayListExtra("to", arrayListOf("u-2")))
        assertEquals("success 3 {request_id=r-9, request_recipients=[u-2]}", events.removeAt(0))

        // Messenger: a link sent through Messenger's share screen.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.orca" })
        FacebookShareManager.shareToMessenger(activity, "https://game.example/invite")
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val send = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.facebook.orca", send.`package`)
        assertEquals("https://game.example/invite", send.getStringExtra(Intent.EXTRA_TEXT))
        // A result with no data still reports success, with null data.
        activity.fragmentManager.findFragmentByTag("messenger-share-fragment").onActivityResult(chooser.requestCode, Activity.RESULT_OK, null)
        assertEquals("success 5 null", events.removeAt(0))
    }
}
