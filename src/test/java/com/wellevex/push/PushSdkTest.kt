/*
 * Exercises the push SDK manager end to end under Robolectric: account registration and token
 * rebinding, tag calls and their request signing, remote FCM messages, local notifications armed
 * through AlarmManager, channels and notification settings. setUp starts the manifest's providers,
 * points the push server URL and the push BI upload at a local StubServer, registers game 1001
 * with the test key, and turns every SDK listener callback into a string in a queue. Each test
 * then drives the SDK and waits, while idling the main looper, on those queues, on the server's
 * recorded requests or on shadow alarms, notifications and database rows. tearDown stops the
 * server after every test.
 */
package com.wellevex.push

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.provider.FirebaseInitProvider
import com.wellevex.common.bi.OmniCommonBIManager
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.push.bean.Message
import com.wellevex.push.bean.NotificationParam
import com.wellevex.push.constant.EventType
import com.wellevex.push.data.database.DatabaseHolder
import com.wellevex.push.listener.OnPushSdkListener
import com.wellevex.push.listener.OnReceiveMessageListener
import com.wellevex.push.receiver.OmniRemotePushReceiver
import com.wellevex.push.service.FcmService
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import com.wellevex.nosdk.FacadeTestBase.Companion.KEY

@RunWith(RobolectricTestRunner::class)
class PushSdkTest {
    private lateinit var app: Application
    private lateinit var server: StubServer
    /**
     * Holds "TYPE ok" or "TYPE failed: msg" strings from the SDK listener in arrival order; next()
     * takes them one at a time.
     */
    private val events = LinkedBlockingQueue<String>()
    /**
     * Filled only after listenToMessages() has registered the receive listener.
     */
    private val messages = LinkedBlockingQueue<Message>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Android creates the manifest's providers at start.
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // The server records every request it gets in `received`, which requests() filters by
        // path.
        server = StubServer()
        // The push server knows the game by the id and key of the app's manifest.
        NosdkRoutes.registerGame("1001", KEY, "{}")
        // The push server and the push BI upload go to the stand-in server.
        EnvApiManager::class.java.getDeclaredField("pushBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().trimEnd('/'))
        OmniCommonBIManager.init(app)
        OmniPushSdkManager.onAppCreate(app)
        // Push BI logs tagged push_sdk are uploaded to /bi/push on the local server, where
        // biEvent() reads them.
        OmniCommonBIManager.addTagUploadUrl("push_sdk", server.baseUrl() + "bi/push")
        // Callbacks become plain strings, so tests compare exact text such as "ADD_TAGS ok" or
        // "REMOVE_TAGS failed: tags is null.".
        OmniPushSdkManager.setPushSdkListener(object : OnPushSdkListener {
            override fun onEventFailed(eventType: EventType, msg: String) {
                events.add("$eventType failed: $msg")
            }

            override fun onEventSuccess(eventType: EventType) {
                events.add("$eventType ok")
            }
        })
        // Exact alarms are allowed by default; withoutExactAlarmPermissionNothingIsArmedOrKept
        // turns this off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The game's activity is the launcher (the launch intent of a notification).
        val launcher = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Polls check every 20 ms and idles the main looper between polls, so work posted to the main
     * thread can run. The check is tried before the deadline, so a check that already holds
     * returns at once; after 15 s it throws an AssertionError naming what.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun <T> next(queue: LinkedBlockingQueue<T>): T {
        var item: T? = null
        // poll() does not block, so the looper keeps being idled while waiting; each call removes
        // one item, so successive calls see callbacks in order.
        waitUntil("a callback") { item = queue.poll(); item != null }
        return item!!
    }

    /**
     * All recorded requests whose path matches exactly, oldest first.
     */
    private fun requests(path: String) = server.received.filter { it.path == path }

    /**
     * Parses the newest request on that path; last() throws if none has arrived.
     */
    private fun body(path: String) = JSONObject(requests(path).last().bodyText())

    /** The push BI event of this type that reached the BI upload, with these params. */
    private fun biEvent(type: String, vararg params: Pair<String, String>): JSONObject {
        var found: JSONObject? = null
        waitUntil("BI $type ${params.toList()}") {
            // Each upload body is a JSON array of logs; all uploads so far are flattened and
            // searched. optString gives "" for a missing key, so a param like "aid" to "" matches
            // a log whose aid is empty or absent.
            found = requests("/bi/push").flatMap { r -> JSONArray(r.bodyText()).let { a -> List(a.length()) { a.getJSONObject(it) } } }
                .firstOrNull { log -> log.optString("log_type") == type && params.all { log.optString(it.first) == it.second } }
            found != null
        }
        return found!!
    }

    /**
     * Reads the stored notification row on the IO dispatcher; null once the row is deleted.
     */
    private fun row(id: Int) = runBlocking(Dispatchers.IO) { DatabaseHolder.database!!.notificationDao().getNotificationById(id) }

    /**
     * Re-fetched on every access, so each read sees the current shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Every field carries the id: param(7) gives title "Daily bonus 7" and extraInfo {"day":7},
     * which later arrives as the message's gameData.
     */
    private fun param(id: Int) = NotificationParam().apply {
        notificationId = id
        title = "Daily bonus $id"
        messageContentText = "Come back"
        extraInfo = "{\"day\":$id}"
    }

    /**
     * Set after a remote message arrives in one test, to check that game data waiting without a
     * listener is still delivered.
     */
    private fun listenToMessages() = OmniPushSdkManager.setOnReceiveMessageListener(object : OnReceiveMessageListener {
        override fun onReceiveMessage(message: Message) {
            messages.add(message)
        }
    })

    @Test
    fun registrationSendsTheSignedTokenAndNewTokensRebind() {
        OmniPushSdkManager.registerPushAccountId("acc-1")
        assertEquals("REGISTER_PUSH ok", next(events))
        // single() also asserts that registration made exactly one token request.
        val set = requests("/access/token/set").single()
        val sent = JSONObject(set.bodyText())
        // The token sent is the one FirebaseMessaging's token task holds.
        assertEquals(FirebaseMessaging.getInstance().token.result, sent.getString("token"))
        assertEquals("acc-1", sent.getString("aid"))
        assertEquals(1001, sent.getInt("gameID"))
        // Signed with the game key from the meta-data, over the body as sent.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY.toByteArray(), "HmacSHA256")) }
        // The expected sign is lowercase hex of HMAC-SHA256 over the raw body bytes; %02x gives
        // two digits per byte, e.g. 10 becomes "0a" and -1 becomes "ff".
        val sign = mac.doFinal(set.body).joinToString("") { "%02x".format(it) }
        assertEquals(sign, set.headers["Nosdk-Sign"]?.get(0))

        // FCM hands a new token to the app's service: it is bound to the registered account.
        Robolectric.buildService(FcmService::class.java,
            Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2")).create().startCommand(0, 1)
        // The new token causes a second token request, for the account registered above.
        waitUntil("the new token") { requests("/access/token/set").size == 2 }
        // body() reads the newest request, so this checks the rebinding, not the first
        // registration.
        assertEquals("token-2", body("/access/token/set").getString("token"))
        assertEquals("acc-1", body("/access/token/set").getString("aid"))

        OmniPushSdkManager.unregisterPushAccountId("acc-1")
        assertEquals("UNREGISTER_PUSH ok", next(events))
        // The clear request names the account being unregistered.
        assertEquals("acc-1", body("/access/token/clear").getString("aid"))
    }

    @Test
    fun tagsAreAddedRemovedAndReset() {
        OmniPushSdkManager.addTagsWithAccount("acc-1", listOf("vip", "lvl10"))
        assertEquals("ADD_TAGS ok", next(events))
        // Tags are joined with commas in the order given; add sends the account as "aids", while
        // clear sends "aid".
        assertEquals("vip,lvl10", body("/access/tagmap/add").getString("tags"))
        assertEquals("acc-1", body("/access/tagmap/add").getString("aids"))
        OmniPushSdkManager.removeTagsWithAccount("acc-1", listOf("vip"))
        assertEquals("REMOVE_TAGS ok", next(events))
        assertEquals("vip", body("/access/tagmap/del").getString("tags"))
        OmniPushSdkManager.resetTagsWithAccount("acc-1")
        assertEquals("RESET_TAGS ok", next(events))
        assertEquals("acc-1", body("/access/tagmap/clear").getString("aid"))

        // No tags: refused without a request.
        OmniPushSdkManager.removeTagsWithAccount("acc-1", emptyList())
        assertEquals("REMOVE_TAGS failed: tags is null.", next(events))
        // The count stays at 1 from the earlier remove call.
        assertEquals(1, requests("/access/tagmap/del").size)
    }

    @Test
    fun withoutTheGamesKeyTheRequestIsRefused() {
        // initConfig replaces the manifest's game id and key; with an empty key no sign header
        // reaches the server, which answers with the error the callback reports.
        OmniPushSdkManager.initConfig(1001, "")
        OmniPushSdkManager.addTagsWithAccount("acc-1", listOf("vip"))
        assertEquals("ADD_TAGS failed: missing Nosdk-Sign", next(events))
        // signed with a key the server does not hold for the game
        OmniPushSdkManager.initConfig(1001, "another-key-1234")
        OmniPushSdkManager.addTagsWithAccount("acc-1", listOf("vip"))
        assertEquals("ADD_TAGS failed: sign error", next(events))
    }

    @Test
    fun remoteMessageHandsOverGameDataShowsANotificationAndTheTapIsReported() {
        // FCM delivers the message to the app's service; no listener yet, so the game data waits.
        OmniPushSdkManager.onReceiveMessageListener = null
        // The scheme marks the message for this SDK; the notification title and body come from the
        // gcm.notification keys.
        val extras = Bundle().apply {
            putString("scheme", "omni-push-sdk")
            putString("gameData", "{\"gift\":1}")
            putString("taskID", "task-9")
            putString("google.message_id", "m-1")
            putString("gcm.notification.title", "Gift")
            putString("gcm.notification.body", "Open to claim")
        }
        Robolectric.buildService(FcmService::class.java,
            Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtras(extras)).create().startCommand(0, 1)
        // The message has already been handled, so next() checks that its game data was kept until
        // this listener was set.
        listenToMessages()
        val message = next(messages)
        assertEquals("{\"gift\":1}", message.gameData)
        assertEquals(Message.TYPE_REMOTE, message.type)

        // single() asserts exactly one notification was shown.
        val shown = notifications.allNotifications.single()
        assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Open to claim", shown.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(shown.contentIntent).savedIntent
        // The tap intent does not carry gameData among its extras.
        assertFalse(tap.hasExtra("gameData"))

        // The tap starts the game's activity, which hands its intent to the SDK.
        val activity = Robolectric.buildActivity(Activity::class.java, tap).create().get()
        OmniPushSdkManager.onCreate(activity)
        // Creating an activity from the tap reports the click as type awake; the local test's
        // onNewIntent path reports alive.
        biEvent("push_click", "event_type" to "remote", "type" to "awake", "taskid" to "task-9")
        // A broadcast of the push to the app's remote-push receiver is reported as received.
        app.sendBroadcast(Intent().setClassName(app, OmniRemotePushReceiver::class.java.name).putExtras(extras))
        // No account is registered in this test, so the log's aid is empty or absent.
        biEvent("remote_push_receive", "taskid" to "task-9", "aid" to "")

        // A message of another sender is left alone.
        extras.putString("scheme", "other")
        extras.putString("google.message_id", "m-2")
        Robolectric.buildService(FcmService::class.java,
            Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtras(extras)).create().startCommand(0, 1)
        // One idle round gives the second delivery time to run before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, notifications.allNotifications.size)
        // Waits 200 ms to show that no further game data is handed to the listener.
        assertNull(messages.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun localNotificationIsStoredArmedFiredAndTapped() {
        // Taken before the call so the expected trigger time can be bounded on both sides.
        val before = System.currentTimeMillis()
        OmniPushSdkManager.setLocalNotification(app, param(7), 60_000)
        waitUntil("the alarm") { alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time lies 60 000 ms after some moment between the call and now, so the delay
        // counts from the call.
        assertTrue(alarm.triggerAtTime in before + 60_000..System.currentTimeMillis() + 60_000)
        assertEquals("Daily bonus 7", row(7)!!.title)

        // Firing sends the alarm's pending intent, which leads to the notification being shown.
        alarms.fireAlarm(alarm)
        waitUntil("the notification") { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertEquals("Daily bonus 7", shown.extras.getString(Notification.EXTRA_TITLE))
        // The show is reported with the notification id as push_id.
        biEvent("push_show", "push_id" to "7")
        // A one-shot notification is removed once shown.
        waitUntil("the row removed") { row(7) == null }

        listenToMessages()
        // The activity is created with no intent; the tap arrives later through onNewIntent.
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        OmniPushSdkManager.onNewIntent(activity, shadowOf(shown.contentIntent).savedIntent)
        val message = next(messages)
        // The game data is the extraInfo that param(7) set.
        assertEquals("{\"day\":7}", message.gameData)
        assertEquals(Message.TYPE_LOCAL, message.type)
        biEvent("push_click", "event_type" to "local", "type" to "alive", "push_id" to "7")
    }

    @Test
    fun repeatingNotificationIsReArmedAfterFiringAndAfterReboot() {
        // Starts with no delay and repeats every 3 600 000 ms (one hour).
        OmniPushSdkManager.setLocalRepeatNotification(app, param(8), 0, 3_600_000)
        waitUntil("the alarm") { alarms.scheduledAlarms.isNotEmpty() }
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        waitUntil("the next alarm") { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(1, notifications.allNotifications.size)
        // The re-armed alarm is more than 3 500 000 ms ahead, so it uses the interval and not the
        // zero start delay.
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime > System.currentTimeMillis() + 3_500_000)

        // A reboot clears the alarms; the boot broadcast re-arms the stored one at its next time.
        val manager = app.getSystemService(AlarmManager::class.java)
        // Cancelling every alarm by its operation leaves the AlarmManager empty, as after a
        // reboot.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("the re-armed alarm") { alarms.scheduledAlarms.isNotEmpty() }
        val next = alarms.scheduledAlarms.single().triggerAtTime
        // The re-armed time falls in the window (now + 3 500 000, now + 3 600 000], i.e. the next
        // run of the interval.
        assertTrue(next > System.currentTimeMillis() + 3_500_000 && next <= System.currentTimeMillis() + 3_600_000)
    }

    @Test
    fun cancelledNotificationsLoseTheirAlarmAndRow() {
        OmniPushSdkManager.setLocalNotification(app, param(1), 60_000)
        OmniPushSdkManager.setLocalNotification(app, param(2), 60_000)
        waitUntil("two alarms") { alarms.scheduledAlarms.size == 2 }
        OmniPushSdkManager.cancelLocalNotification(app, 1)
        // Checked without waiting, so the alarm of id 1 is gone when cancelLocalNotification
        // returns, while its row is only waited for.
        assertEquals(1, alarms.scheduledAlarms.size)
        waitUntil("row 1 removed") { row(1) == null }
        assertNotNull(row(2))
        OmniPushSdkManager.cancelAllLocalNotification(app)
        waitUntil("all removed") { alarms.scheduledAlarms.isEmpty() && row(2) == null }
    }

    @Test
    fun withoutExactAlarmPermissionNothingIsArmedOrKept() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        OmniPushSdkManager.setLocalNotification(app, param(9), 60_000)
        // The failure is reported to BI as push_add_fail with code 1 for id 9.
        biEvent("push_add_fail", "push_id" to "9", "code" to "1")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // No row is stored for a notification that could not be armed.
        assertNull(row(9))
        // An inexact alarm needs no permission.
        OmniPushSdkManager.setLocalNotification(app, param(10).apply { isInexactAlarm = true }, 60_000)
        biEvent("push_add_succ", "push_id" to "10")
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun channelsAndNotificationSettings() {
        // The second entry has an empty channel_id and is not created, as the channel count below
        // shows.
        OmniPushSdkManager.addNotificationChannels(app,
            "[{\"channel_id\":\"news\",\"channel_name\":\"News\",\"importance\":4},{\"channel_id\":\"\",\"channel_name\":\"x\"}]")
        val manager = app.getSystemService(NotificationManager::class.java)
        assertEquals("News", manager.getNotificationChannel("news").name)
        // Importance 4 in the JSON becomes NotificationManager.IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("news").importance)
        assertEquals(1, manager.notificationChannels.size)

        assertTrue(OmniPushSdkManager.areNotificationsEnabled(app))
        notifications.setNotificationsEnabled(false)
        assertFalse(OmniPushSdkManager.areNotificationsEnabled(app))

        // These notifications are posted directly, so only the SDK's remove calls are under test.
        val n = Notification.Builder(app, "news").setSmallIcon(android.R.drawable.star_on).build()
        manager.notify(1, n)
        manager.notify(2, n)
        OmniPushSdkManager.removeNotification(app, 1)
        assertNull(notifications.getNotification(1))
        assertNotNull(notifications.getNotification(2))
        OmniPushSdkManager.removeAllNotification(app)
        assertTrue(notifications.allNotifications.isEmpty())

        OmniPushSdkManager.goNotificationSettingPage(app)
        // The settings page is opened by an activity start whose action and package extra are
        // checked.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun registrationBeforeFirebaseIsStartedStillReachesTheServer() {
        // Clears the static default FirebaseApp and FirebaseMessaging instance by reflection, so
        // registration starts with Firebase not set up.
        FirebaseApp::class.java.getDeclaredField("defaultApp").apply { isAccessible = true }.set(null, null)
        FirebaseMessaging::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        OmniPushSdkManager.registerPushAccountId("acc-1")
        assertEquals("REGISTER_PUSH ok", next(events))
        assertEquals("acc-1", body("/access/token/set").getString("aid"))
    }
}
