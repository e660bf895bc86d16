/*
 * Runs ChatClient against a local StubServer that serves both the SDK login and the chat API. It
 * checks refused logins, the error codes of calls, the local message store's AES key, and a login
 * from a second client on the same account. setUp registers game 1001 with KEY and points
 * EnvApiManager's chat base URL at the server, and login first gets an account and token from the
 * SDK's guest login. Every client made through client reports its listener callbacks as text lines
 * into one queue, which expect reads in any order, while call and send turn a single callback into
 * a value with a 5 second wait.
 */
package com.wellevex.nosdk.chat

import com.wellevex.common.env.EnvApiManager
import com.wellevex.nosdk.NosdkServerCalls
import com.wellevex.nosdk.chat.bean.ChatConfig
import com.wellevex.nosdk.chat.bean.ConnectedData
import com.wellevex.nosdk.chat.bean.ContactItem
import com.wellevex.nosdk.chat.bean.JoinWorldRoomParam
import com.wellevex.nosdk.chat.bean.LoginParam
import com.wellevex.nosdk.chat.bean.Message
import com.wellevex.nosdk.chat.bean.SendMsgParam
import com.wellevex.nosdk.chat.bean.SendMsgResult
import com.wellevex.nosdk.chat.bi.OnChatBILogEventListener
import com.wellevex.nosdk.chat.callback.OnEventCallback
import com.wellevex.nosdk.chat.callback.OnSendMsgCallback
import com.wellevex.nosdk.chat.listener.OnConnectStateChangedListener
import com.wellevex.nosdk.chat.listener.OnContactListChangedListener
import com.wellevex.nosdk.chat.listener.OnMessageReceiveListener
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import com.wellevex.nosdk.FacadeTestBase.Companion.KEY

@RunWith(RobolectricTestRunner::class)
class ChatClientTest {
    private lateinit var server: StubServer
    private val clients = ArrayList<ChatClient>()
    private val events = LinkedBlockingQueue<String>()
    private val seen = ArrayList<String>()

    @Before
    fun setUp() {
        server = StubServer()
        NosdkRoutes.registerGame("1001", KEY, "{}")
        // The base URL is a private static field, so it is set by reflection with a null receiver,
        // using the server URL without its trailing slash.
        EnvApiManager::class.java.getDeclaredField("chatHttpsBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().trimEnd('/'))
    }

    @After
    fun tearDown() {
        // Every client made by client is in clients, so all of them are logged out before the
        // server stops.
        clients.forEach { it.logoutChat() }
        Thread.sleep(100)
        server.stop()
    }

    @Test
    fun aLoginTheServerRefusesReportsItsCode() {
        val a = client("a")
        // Without gameId the client reports a connect failure with code 1 and the message missing
        // gameId, and it also sends a chat_login BI event that carries the same code.
        a.loginChat(LoginParam().apply { userId = "1001"; noSdkToken = "t" })
        expect("a connect failed 1 missing gameId")
        expect("a bi chat_login 1")
        // a token that the SDK server never handed out to the user
        a.loginChat(LoginParam().apply { gameId = "1001"; userId = "1001"; noSdkToken = "t" })
        expect("a connect failed 401 token invalid")
    }

    @Test
    fun callsThatFailReportTheirCode() {
        val a = client("a")
        assertEquals("failed ${ChatClient.ERROR_NOT_LOGIN}", call<List<ContactItem>> { a.getContactList(it) })
        assertEquals("failed ${ChatClient.ERROR_NOT_LOGIN}", send(a, SendMsgParam("1002", true, "hi")))
        // After login the connected event names the SDK account id and an empty world room, since
        // no room is joined yet.
        val me = login(a, "g-1")
        expect("a connected $me room=")
        // Sending to world room 0-1 before joining it fails with 3, yet the message is still kept
        // in history with STATE_FAILED.
        assertEquals("failed 3", send(a, SendMsgParam("0-1", false, "early")))
        assertEquals(Message.STATE_FAILED, history(a, "0-1", "", false, 5).single().sendState)
        // A before-cursor of "x" is refused with ERROR_PARAM.
        assertEquals("failed ${ChatClient.ERROR_PARAM}", call<List<Message>> { a.queryMessageHistory("1002", "x", true, 5, it) })
        // With a null param the client joins a room and answers its id, here 0-1. Joining 0-1
        // again then fails with 2, and changing to 9-9 fails with 4.
        assertEquals("0-1", call<String> { a.joinWorldRoom(null, it) })
        assertEquals("failed 2", call<String> { a.joinWorldRoom(JoinWorldRoomParam("0-1"), it) })
        assertEquals("failed 4", call<String> { a.changeWorldRoom(JoinWorldRoomParam("9-9"), it) })
    }

    @Test
    fun theLocalStoreReadsOnlyWithItsAesKey() {
        val a = client("a", "key-one")
        val me = login(a, "g-1")
        expect("a connected $me room=")
        // The message is written to the local store under key-one.
        send(a, SendMsgParam("1002", true, "secret"))
        a.logoutChat()
        // A logout the client asked for reports disconnect code 0.
        expect("a disconnected 0")
        val other = client("o", "key-two")
        // The same guest uid g-1 gives the same account, so the new client opens the same local
        // history.
        login(other, "g-1")
        expect("o connected $me room=")
        // Under key-two the stored message is still listed but its content reads as an empty
        // string, while a client with key-one reads it back.
        assertEquals(listOf(""), history(other, "1002", "", true, 5).map { it.content })
        val same = client("s", "key-one")
        login(same, "g-1")
        expect("s connected $me room=")
        assertEquals(listOf("secret"), history(same, "1002", "", true, 5).map { it.content })
    }

    @Test
    fun aNewLoginElsewhereDisconnectsTheOldSession() {
        val a = client("a")
        val me = login(a, "g-1")
        expect("a connected $me room=")
        val b = client("b")
        login(b, "g-1")
        expect("b connected $me room=")
        // The second login of the same account cuts the first session, which reports disconnect
        // code 401.
        expect("a disconnected 401")
    }

    /**
     * Each client gets a database key, game-key unless one is given, and a 5 second API timeout.
     * Every listener writes a line prefixed with the client's name into events.
     */
    private fun client(name: String, key: String = "game-key") = ChatClient().apply {
        clients.add(this)
        init(RuntimeEnvironment.getApplication(),
            ChatConfig.Builder().setDatabaseAESKey(key).setApiRequestTimeoutMills(5000).build())
        setChatBILogEventListener(object : OnChatBILogEventListener {
            override fun onLogEvent(logType: String, params: MutableMap<String, Any>?) {
                // BI events are logged with only their code parameter, which shows as null when it
                // is absent.
                events.add("$name bi $logType ${params?.get("code")}")
            }
        })
        setOnConnectStateChangedListener(object : OnConnectStateChangedListener {
            override fun onConnected(data: ConnectedData) {
                events.add("$name connected ${data.userId} room=${data.worldRoomId}")
            }

            override fun onDisconnected(code: Int) {
                events.add("$name disconnected $code")
            }

            override fun onConnectFailed(code: Int, msg: String) {
                // The message is appended only for positive codes, so other codes show as the
                // number alone.
                events.add("$name connect failed $code" + if (code > 0) " $msg" else "")
            }
        })
        setOnContactListChangedListener(object : OnContactListChangedListener {
            override fun onChanged(list: List<ContactItem>) {
                events.add("$name contacts " + list.joinToString { "${it.dialogueId}:${it.lastMessage}:${it.unreadCount}" })
            }
        })
        setOnMessageReceiveListener(object : OnMessageReceiveListener {
            override fun onMessageReceive(message: Message) {
                events.add("$name got ${message.senderId}>${message.dialogueId}: ${message.content}")
            }
        })
    }

    /** The player [guest] logs in to the SDK server on their device, then to the chat with that account and token; the account id. */
    private fun login(c: ChatClient, guest: String): String {
        // The guest login's answer wraps its fields in r: aid is the account id, and noToken is
        // the token the chat login needs.
        val sdk = JSONObject(NosdkServerCalls.post(server, KEY, "login/guest/login", "{\"gameID\":1001,\"guestUid\":\"$guest\"}"))
            .getJSONObject("r")
        c.loginChat(LoginParam().apply { gameId = "1001"; userId = sdk.getString("aid"); noSdkToken = sdk.getString("noToken") })
        return sdk.getString("aid")
    }

    /** Waits for the event; events seen on the way stay for later expects. */
    private fun expect(event: String) {
        // There is one deadline for the whole wait. When the remaining time runs out, poll returns
        // null and fail throws, listing every event seen so far.
        val end = System.currentTimeMillis() + 5000
        while (event !in seen) {
            seen.add(events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: fail("no \"$event\" in $seen") as String)
        }
        // Only the matched event is removed, so two identical events need two expects.
        seen.remove(event)
    }

    /** The result of a call, or "failed code". */
    private fun <T> call(block: (OnEventCallback<T>) -> Unit): Any? {
        // The callback may run on another thread, and the queue hands its result to the test
        // thread.
        val answer = LinkedBlockingQueue<Any>()
        block(object : OnEventCallback<T> {
            override fun onSuccess(result: T) {
                answer.add(result as Any)
            }

            override fun onFailed(code: Int, msg: String) {
                answer.add("failed $code")
            }
        })
        // Returns the success value, "failed <code>" on failure, or null if neither arrives within
        // 5 seconds.
        return answer.poll(5, TimeUnit.SECONDS)
    }

    private fun send(c: ChatClient, param: SendMsgParam): String {
        val answer = LinkedBlockingQueue<String>()
        c.sendMsg(param, object : OnSendMsgCallback {
            override fun onSuccess(sendMsgResult: SendMsgResult) {
                answer.add("sent ${sendMsgResult.message.dialogueId} ${sendMsgResult.message.content}")
            }

            override fun onFailed(sendMsgResult: SendMsgResult, code: Int, msg: String) {
                answer.add("failed $code")
            }
        })
        // If no answer arrives within 5 seconds, the !! throws NullPointerException.
        return answer.poll(5, TimeUnit.SECONDS)!!
    }

    /**
     * history expects a successful answer, and a "failed" string or a timeout makes the cast
     * throw.
     */
    @Suppress("UNCHECKED_CAST")
    private fun history(c: ChatClient, dialogueId: String, before: String, isDialogue: Boolean, count: Int) =
        call<List<Message>> { c.queryMessageHistory(dialogueId, before, isDialogue, count, it) } as List<Message>
}
