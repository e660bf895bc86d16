/*
 * Drives OmniChatApiManager as the game does, after FacadeTestBase's login() has stored an SDK
 * user in UserDataStore. Every listener the manager accepts appends a readable line to the events
 * queue. expect() takes lines from that queue while idling Robolectric's main looper, because
 * callbacks are posted there and run only when it is idled. A second ChatClient, logged in with a
 * guest account created directly on the server, plays the friend whose messages, room joins and
 * contacts the tests observe. After each test both clients log out and the stored user is cleared,
 * so no session carries over.
 */
package com.wellevex.nosdk

import android.os.Looper
import com.wellevex.nosdk.bean.ChatLoginParam
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.chat.ChatClient
import com.wellevex.nosdk.chat.bean.ChatConfig
import com.wellevex.nosdk.chat.bean.ConnectedData
import com.wellevex.nosdk.chat.bean.ContactItem
import com.wellevex.nosdk.chat.bean.JoinWorldRoomParam
import com.wellevex.nosdk.chat.bean.LoginParam
import com.wellevex.nosdk.chat.bean.Message
import com.wellevex.nosdk.chat.bean.QueryWorldRoomListResult
import com.wellevex.nosdk.chat.bean.SendMsgParam
import com.wellevex.nosdk.chat.bean.SendMsgResult
import com.wellevex.nosdk.chat.callback.OnEventCallback
import com.wellevex.nosdk.chat.callback.OnSendMsgCallback
import com.wellevex.nosdk.chat.listener.OnConnectStateChangedListener
import com.wellevex.nosdk.chat.listener.OnContactListChangedListener
import com.wellevex.nosdk.chat.listener.OnMessageReceiveListener
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.skipbo.extendlib.StartedSkipBoApplication
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The chat jobs as the game calls them: the player logs in through the SDK, then to chat through OmniChatApiManager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartedSkipBoApplication::class, instrumentedPackages = ["com.wellevex.skipbo.extendlib"])
class OmniChatApiManagerTest : FacadeTestBase() {
    private val chat = OmniChatApiManager.instance
    /**
     * It is a blocking, thread-safe queue because listener calls may come from other threads;
     * next() polls it with a short timeout.
     */
    private val events = LinkedBlockingQueue<String>()
    /**
     * Holds events already taken from the queue but not yet expected, so an event that arrives
     * early is not lost or treated as an error.
     */
    private val seen = ArrayList<String>()
    /**
     * Set only by friend(). It stays null in tests that never create a friend, which is why
     * tearDown uses a safe call.
     */
    private var friend: ChatClient? = null
    private lateinit var user: User
    /**
     * The SDK account id, which the chat server reports as the connected userId.
     */
    private lateinit var me: String

    @Before
    fun setUp() {
        // login() from the base class runs init and a guest login, so the SDK user exists before
        // chat is set up.
        user = login()
        me = user.accountId
        chat.init(RuntimeEnvironment.getApplication())
        chat.setConnectStateChangedListener(object : OnConnectStateChangedListener {
            override fun onConnected(data: ConnectedData) {
                // Without a world room the id prints as nothing, which is why plain logins expect
                // "connected <id> room=" with nothing after the equals sign.
                events.add("connected ${data.userId} room=${data.worldRoomId}")
            }

            override fun onDisconnected(code: Int) {
                events.add("disconnected $code")
            }

            override fun onConnectFailed(code: Int, msg: String) {
                events.add("connect failed $code")
            }
        })
        chat.setContactListChangedListener(object : OnContactListChangedListener {
            override fun onChanged(list: List<ContactItem>) {
                // Each contact prints as dialogueId:lastMessage:unreadCount; joinToString
                // separates several contacts with ", ".
                events.add("contacts " + list.joinToString { "${it.dialogueId}:${it.lastMessage}:${it.unreadCount}" })
            }
        })
        chat.setMessageReceiveListener(object : OnMessageReceiveListener {
            override fun onMessageReceive(message: Message) {
                events.add("got ${message.senderId}>${message.dialogueId}: ${message.content}")
            }
        })
    }

    @After
    fun tearDown() {
        // Both clients log out and the user is cleared so no chat session or SDK user reaches the
        // next test. The short sleep gives the logouts time to go out.
        chat.logout()
        friend?.logoutChat()
        Thread.sleep(100)
        UserDataStore.getInstance().setUser(null)
    }

    @Test
    fun loginWithTheSdkUserAndLogout() {
        // Without parameters the manager takes the user id and token from the stored SDK user, as
        // the next check on the request body confirms.
        chat.login()
        expect("connected $me room=")
        // The first request to /chat/login must carry the account id, the SDK token and
        // GameConfig's game id.
        val sent = JSONObject(server.received.first { it.path == "/chat/login" }.bodyText())
        assertEquals("$me ${user.token} ${GameConfig.gameId}", "${sent["userId"]} ${sent["token"]} ${sent["gameId"]}")
        // With worldAllot set, the connected event names room 0-1 instead of an empty room.
        chat.login(ChatLoginParam(worldAllot = true))
        expect("connected $me room=0-1")
        chat.logout()
        // A logout the player asked for reports disconnect code 0.
        expect("disconnected 0")
    }

    @Test
    fun loginWithoutSdkUserFails() {
        // Without a stored SDK user, both login forms report ChatClient.ERROR_PARAM through
        // onConnectFailed.
        UserDataStore.getInstance().setUser(null)
        chat.login()
        expect("connect failed ${ChatClient.ERROR_PARAM}")
        chat.login(ChatLoginParam())
        expect("connect failed ${ChatClient.ERROR_PARAM}")
    }

    @Test
    fun messagesWithAFriendFillTheContactList() {
        chat.login()
        expect("connected $me room=")
        val f = friend("g-friend")
        // For a message sent to the friend, the dialogue id is the friend's account id.
        assertEquals("sent $f hi", send(SendMsgParam(f, true, "hi")))
        // The player's own message leaves the unread count at 0.
        expect("contacts $f:hi:0")
        friend!!.sendMsg(SendMsgParam(me, true, "hello"), object : OnSendMsgCallback {
            override fun onSuccess(sendMsgResult: SendMsgResult) {}
            override fun onFailed(sendMsgResult: SendMsgResult, code: Int, msg: String) {}
        })
        // A message from the friend also has the friend's id as its dialogue, so one contact entry
        // covers both directions.
        expect("got $f>$f: hello")
        // The incoming message raises the unread count to 1 and becomes the contact's last
        // message.
        expect("contacts $f:hello:1")
        @Suppress("UNCHECKED_CAST")
        val contacts = call<List<ContactItem>> { chat.getContactList(it) } as List<ContactItem>
        assertEquals(listOf("$f:hello:1"), contacts.map { "${it.dialogueId}:${it.lastMessage}:${it.unreadCount}" })
        chat.markContactHaveRead(f)
        // Marking the dialogue as read sets the count back to 0 and fires the contact listener
        // again.
        expect("contacts $f:hello:0")
    }

    @Test
    fun historyPagesBackAndLosesRemovedMessages() {
        chat.login()
        expect("connected $me room=")
        // Three messages go to dialogue 2002. lastSent is set in the send callback before send()
        // returns, so ids holds the three message ids in order.
        val ids = (1..3).map { send(SendMsgParam("2002", true, "m$it")); lastSent }
        // An empty "before" starts from the newest message: count 2 returns the two latest, oldest
        // first.
        assertEquals(listOf("m2", "m3"), history("", 2))
        // Paging back from m2's id returns only older messages, m1, even though five were asked
        // for.
        assertEquals(listOf("m1"), history(ids[1].toString(), 5))
        chat.removeLocalMessage(ids[2])
        // After m3 is removed locally, later history queries no longer include it.
        assertEquals(listOf("m1", "m2"), history("", 5))
    }

    @Test
    fun worldRoomsListJoinAndChange() {
        chat.login()
        expect("connected $me room=")
        val f = friend("g-friend")
        // The friend joins with language 1 and is placed in room 1-1.
        assertEquals("1-1", call<String> { friend!!.joinWorldRoom(JoinWorldRoomParam(lang = 1), it) })
        // A null parameter places this player in 0-1, the room that rooms(0) lists next.
        assertEquals("0-1", call<String> { chat.joinWorldRoom(null, it) })
        // rooms(lang) prints roomId:memberCount; 0-1 holds only this player.
        assertEquals(listOf("0-1:1"), rooms(0))
        assertEquals("1-1", call<String> { chat.changeWorldRoom(JoinWorldRoomParam("1-1"), it) })
        // After the change, 1-1 counts two members, the friend who was already there and this
        // player.
        assertEquals(listOf("1-1:2"), rooms(1))
        friend!!.sendMsg(SendMsgParam("1-1", false, "hey"), object : OnSendMsgCallback {
            override fun onSuccess(sendMsgResult: SendMsgResult) {}
            override fun onFailed(sendMsgResult: SendMsgResult, code: Int, msg: String) {}
        })
        // A room message arrives with the room id as its dialogue.
        expect("got $f>1-1: hey")
    }

    private var lastSent = 0

    /** Another player, who logged in to the SDK as guest [guest] on their device, logs in to chat; their account id. */
    private fun friend(guest: String): String {
        // The friend's SDK account is created by posting a signed guest login straight to the
        // server. The reply's "r" object holds the aid and noToken used for the chat login.
        val sdk = JSONObject(NosdkServerCalls.post(server, KEY, "login/guest/login", "{\"gameID\":1001,\"guestUid\":\"$guest\"}"))
            .getJSONObject("r")
        friend = ChatClient().apply {
            // A second ChatClient, with its own config and database key, runs alongside the
            // manager's client.
            init(RuntimeEnvironment.getApplication(), ChatConfig.Builder().setDatabaseAESKey("friend").build())
            setOnConnectStateChangedListener(object : OnConnectStateChangedListener {
                override fun onConnected(data: ConnectedData) {
                    events.add("friend connected")
                }

                override fun onDisconnected(code: Int) {}
                override fun onConnectFailed(code: Int, msg: String) {}
            })
            loginChat(LoginParam().apply { gameId = "1001"; userId = sdk.getString("aid"); noSdkToken = sdk.getString("noToken") })
        }
        // Blocks until the friend's connect event, so the friend is online before the id is
        // returned.
        expect("friend connected")
        return sdk.getString("aid")
    }

    /** The next item of the queue; the main thread works meanwhile, as the wrappers post to the game's thread. */
    private fun <T> next(queue: LinkedBlockingQueue<T>): T? {
        // The five-second limit returns null on timeout, so callers can fail with a readable
        // message.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Idling runs the callbacks posted to the main thread, which then fill the queue
            // polled below in 10 ms steps.
            shadowOf(Looper.getMainLooper()).idle()
            queue.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    /** Waits for the event; events seen on the way stay for later expects. */
    private fun expect(event: String) {
        // Example: if "contacts …" arrives before "got …", expecting "got …" stores both in seen.
        // Only "got …" is removed, so the later contacts expect finds its event without waiting.
        while (event !in seen) {
            seen.add(next(events) ?: fail("no \"$event\" in $seen") as String)
        }
        // Only one occurrence is removed, so a repeated event can satisfy a later expect.
        seen.remove(event)
    }

    /**
     * Turns an OnEventCallback into a value: the result on success, "failed <code>" on failure, or
     * null when nothing arrives within five seconds.
     */
    private fun <T> call(block: (OnEventCallback<T>) -> Unit): Any? {
        val answer = LinkedBlockingQueue<Any>()
        block(object : OnEventCallback<T> {
            override fun onSuccess(result: T) {
                answer.add(result as Any)
            }

            override fun onFailed(code: Int, msg: String) {
                answer.add("failed $code")
            }
        })
        return next(answer)
    }

    private fun send(param: SendMsgParam): String {
        val answer = LinkedBlockingQueue<String>()
        chat.sendMsg(param, object : OnSendMsgCallback {
            override fun onSuccess(sendMsgResult: SendMsgResult) {
                lastSent = sendMsgResult.msgId
                answer.add("sent ${sendMsgResult.message.dialogueId} ${sendMsgResult.message.content}")
            }

            override fun onFailed(sendMsgResult: SendMsgResult, code: Int, msg: String) {
                answer.add("failed $code")
            }
        })
        // The !! throws, and so fails the test, when neither send callback arrives within five
        // seconds.
        return next(answer)!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun history(before: String, count: Int) =
        (call<List<Message>> { chat.queryMessageHistory("2002", before, true, count, it) } as List<Message>).map { it.content }

    /**
     * Lists the world rooms of one language as roomId:memberCount strings.
     */
    private fun rooms(lang: Int) =
        (call<QueryWorldRoomListResult> { chat.queryWorldRoomList(lang, 1, it) } as QueryWorldRoomListResult)
            .roomList.map { "${it.roomId}:${it.memberCount}" }
}
