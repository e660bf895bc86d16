/*
 * Runs the chat session: each public call queues a task on one worker thread, so calls, server
 * answers and callbacks run one at a time, in order. A successful loginChat creates a Session
 * holding the user, token, that user's ChatDatabase and world room id, then starts pull. Each pull
 * answer schedules the next pull for as long as the same Session object is current. logoutChat or
 * a failed pull ends the session through end. init must run before a login can succeed, since the
 * lateinit context is read when the Session's database is created.
 */
package com.wellevex.nosdk.chat

import android.content.Context
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.utils.LogUtils
import com.wellevex.network.HttpUtils
import com.wellevex.nosdk.chat.bean.ChatConfig
import com.wellevex.nosdk.chat.bean.ConnectedData
import com.wellevex.nosdk.chat.bean.ContactItem
import com.wellevex.nosdk.chat.bean.JoinWorldRoomParam
import com.wellevex.nosdk.chat.bean.LoginParam
import com.wellevex.nosdk.chat.bean.Message
import com.wellevex.nosdk.chat.bean.QueryWorldRoomListResult
import com.wellevex.nosdk.chat.bean.SendMsgParam
import com.wellevex.nosdk.chat.bean.SendMsgResult
import com.wellevex.nosdk.chat.bi.OnChatBILogEventListener
import com.wellevex.nosdk.chat.callback.OnEventCallback
import com.wellevex.nosdk.chat.callback.OnSendMsgCallback
import com.wellevex.nosdk.chat.data.ChatDatabase
import com.wellevex.nosdk.chat.listener.OnConnectStateChangedListener
import com.wellevex.nosdk.chat.listener.OnContactListChangedListener
import com.wellevex.nosdk.chat.listener.OnMessageReceiveListener
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The chat client. It logs in to the chat server (EnvApiManager.chatHttpsBaseUrl) with the SDK user and token,
 * sends messages, and while logged in pulls the messages sent to the user every POLL_MILLS. Messages and contacts
 * are kept in the user's local database, encrypted with the ChatConfig's AES key.
 *
 * Every call and every server answer runs on the client's own thread, in order; callbacks and listeners are
 * called there.
 */
class ChatClient {
    /**
     * One daemon thread named "chat" runs every task, so session and its database are only touched
     * from that thread and never by two tasks at once.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "chat").apply { isDaemon = true } }
    private lateinit var context: Context
    /**
     * Holds ChatConfig.Builder defaults until init replaces them; its timeout is read on every
     * post.
     */
    private var config = ChatConfig.Builder().build()
    /**
     * The listener setters can be called from any thread; each call site skips a listener that is
     * null.
     */
    private var biListener: OnChatBILogEventListener? = null
    private var connectListener: OnConnectStateChangedListener? = null
    private var contactListener: OnContactListChangedListener? = null
    private var messageListener: OnMessageReceiveListener? = null
    /**
     * Null while logged out. pull compares this object by identity to tell answers for an older
     * login from answers for the current one.
     */
    private var session: Session? = null

    /**
     * worldRoomId is mutable because enterRoom replaces it with the room id the server answers
     * with.
     */
    private class Session(val userId: String, val token: String, val db: ChatDatabase, var worldRoomId: String)

    fun init(context: Context, config: ChatConfig) {
        /**
         * Only the application context is kept; it is read later when a Session's database is
         * created.
         */
        this.context = context.applicationContext
        this.config = config
    }

    fun setChatBILogEventListener(listener: OnChatBILogEventListener?) {
        biListener = listener
    }

    fun setOnConnectStateChangedListener(listener: OnConnectStateChangedListener?) {
        connectListener = listener
    }

    fun setOnContactListChangedListener(listener: OnContactListChangedListener?) {
        contactListener = listener
    }

    fun setOnMessageReceiveListener(listener: OnMessageReceiveListener?) {
        messageListener = listener
    }

    /** A null param, or one without user or token, fails with ERROR_PARAM. */
    fun loginChat(param: LoginParam?) = worker.execute {
        val userId = param?.userId
        val token = param?.noSdkToken
        // Empty strings are rejected as well as nulls, so the server is never asked without a user
        // or token.
        if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
            loginFailed(ERROR_PARAM, "no logged-in SDK user")
            return@execute
        }
        post("/chat/login", mapOf("gameId" to param.gameId, "userId" to userId, "token" to token,
            "worldAllot" to param.worldAllot)) { code, msg, data ->
            if (code != SUCCESS) {
                loginFailed(code, msg)
                return@post
            }
            // A login made while already logged in replaces the old Session. Its database is
            // closed here, and its poll loop stops once its next answer sees that it is no longer
            // the current session.
            session?.db?.close()
            // optString gives "" when the answer has no room, which ConnectedData reads as no
            // world room.
            val roomId = data.optString("roomId")
            // The first pull request goes out at once; its answer is handled by a later task on
            // this thread.
            session = Session(userId, token, ChatDatabase(context, userId, config.databaseAESKey), roomId).also { pull(it) }
            logEvent("chat_login", SUCCESS, msg)
            connectListener?.onConnected(ConnectedData(userId, roomId))
        }
    }

    fun logoutChat() = worker.execute {
        val s = session ?: return@execute
        // The logout answer is ignored; the local session ends right away without waiting for it.
        post("/chat/logout", s.auth()) { _, _, _ -> }
        // Setting session to null also drops any pull answer still in flight and any pull already
        // scheduled for this Session.
        end(s, SUCCESS)
        logEvent("chat_logout", SUCCESS, "")
    }

    fun getContactList(callback: OnEventCallback<List<ContactItem>>) = worker.execute {
        val s = session ?: return@execute callback.onFailed(ERROR_NOT_LOGIN, NOT_LOGIN)
        // Contacts come only from the local database; no request is made.
        callback.onSuccess(s.db.contacts())
    }

    /** The message is stored first (state sending), then sent; the result carries its local id either way. */
    fun sendMsg(param: SendMsgParam, callback: OnSendMsgCallback) = worker.execute {
        // The message is built before the session check so that a not-logged-in failure can still
        // return it, with msgId 0.
        val message = Message().apply {
            dialogueId = param.dialogueId
            isDialogue = param.isDialogue
            content = param.content
            sendTime = System.currentTimeMillis()
            sendState = Message.STATE_SENDING
        }
        val s = session ?: return@execute callback.onFailed(SendMsgResult(0, message), ERROR_NOT_LOGIN, NOT_LOGIN)
        message.senderId = s.userId
        // insertMessage sets message.msgId, so both callback branches below carry the stored id.
        s.db.insertMessage(message)
        post("/chat/msg/send", s.auth() + mapOf("dialogueId" to param.dialogueId, "isDialogue" to param.isDialogue,
            "content" to param.content)) { code, msg, data ->
            message.sendState = if (code == SUCCESS) Message.STATE_SENT else Message.STATE_FAILED
            // On success the server's time replaces the local send time; optLong keeps the local
            // time when the answer has no "time".
            if (code == SUCCESS) message.sendTime = data.optLong("time", message.sendTime)
            s.db.updateSent(message)
            logEvent("chat_send_msg", code, msg)
            // A failed send stays stored with STATE_FAILED, and the contact list is left
            // unchanged.
            if (code != SUCCESS) return@post callback.onFailed(SendMsgResult(message.msgId, message), code, msg)
            // Only dialogues update a contact. received=false adds 0 to unread, so sending never
            // raises the unread count.
            if (message.isDialogue) s.db.updateContact(message, false)
            callback.onSuccess(SendMsgResult(message.msgId, message))
            // The contact listener runs after the send callback, with the list read back after the
            // update.
            if (message.isDialogue) contactListener?.onChanged(s.db.contacts())
        }
    }

    /**
     * Up to count local messages of the dialogue (isDialogue) or world room dialogueId before the message whose
     * msgId is queryMsgId ("" for the newest), oldest first.
     */
    fun queryMessageHistory(dialogueId: String, queryMsgId: String, isDialogue: Boolean, count: Int,
                            callback: OnEventCallback<List<Message>>) = worker.execute {
        val s = session ?: return@execute callback.onFailed(ERROR_NOT_LOGIN, NOT_LOGIN)
        // "" maps to 0, which the database treats as newest; "42" maps to 42. A non-number such as
        // "abc" gives null from toIntOrNull and fails with ERROR_PARAM.
        val before = if (queryMsgId.isEmpty()) 0 else queryMsgId.toIntOrNull()
            ?: return@execute callback.onFailed(ERROR_PARAM, "queryMsgID is no message id: $queryMsgId")
        callback.onSuccess(s.db.queryMessages(dialogueId, isDialogue, before, count))
    }

    fun markContactHaveRead(dialogueId: String) = worker.execute {
        val s = session ?: return@execute
        // markRead returns true only if the contact had unread messages, so the listener fires
        // only on a real change.
        if (s.db.markRead(dialogueId)) contactListener?.onChanged(s.db.contacts())
    }

    fun deleteLocalMessage(msgId: Int) = worker.execute {
        // Nothing happens when no one is logged in.
        session?.db?.deleteMessage(msgId)
    }

    /** Page from 1. */
    fun queryWorldRoomList(lang: Int, page: Int, callback: OnEventCallback<QueryWorldRoomListResult>) = worker.execute {
        val s = session ?: return@execute callback.onFailed(ERROR_NOT_LOGIN, NOT_LOGIN)
        post("/chat/room/list", s.auth() + mapOf("lang" to lang, "page" to page)) { code, msg, data ->
            if (code != SUCCESS) return@post callback.onFailed(code, msg)
            // A missing "list" gives a count of 0 and an empty room list; rooms!! is only reached
            // when the array exists.
            val rooms = data.optJSONArray("list")
            // page and totalPage fall back to 0 when the answer lacks them.
            callback.onSuccess(QueryWorldRoomListResult(data.optInt("page"), data.optInt("totalPage"),
                (0 until (rooms?.length() ?: 0)).map { i ->
                    rooms!!.getJSONObject(i).let {
                        QueryWorldRoomListResult.Room(it.optString("roomId"), it.optInt("lang"), it.optInt("memberCount"))
                    }
                }))
        }
    }

    /** A null param lets the server pick a room; the callback gets the room joined. */
    fun joinWorldRoom(param: JoinWorldRoomParam?, callback: OnEventCallback<String>) =
        enterRoom("/chat/room/join", param ?: JoinWorldRoomParam(), callback)

    /** Leaves the current world room for param.roomId. */
    fun changeWorldRoom(param: JoinWorldRoomParam, callback: OnEventCallback<String>) =
        enterRoom("/chat/room/change", param, callback)

    /**
     * Join and change share this body. The path picks the BI event name, and the room id the
     * server answers with becomes the session's world room.
     */
    private fun enterRoom(path: String, param: JoinWorldRoomParam, callback: OnEventCallback<String>) = worker.execute {
        val s = session ?: return@execute callback.onFailed(ERROR_NOT_LOGIN, NOT_LOGIN)
        // For a null join param the defaults of JoinWorldRoomParam are sent, which leave the
        // choice of room to the server.
        post(path, s.auth() + mapOf("roomId" to param.roomId, "lang" to param.lang)) { code, msg, data ->
            logEvent(if (path.endsWith("join")) "chat_join_world_room" else "chat_change_world_room", code, msg)
            if (code != SUCCESS) return@post callback.onFailed(code, msg)
            // The answered id is stored, not param.roomId, because the server may choose a
            // different room.
            s.worldRoomId = data.optString("roomId")
            callback.onSuccess(s.worldRoomId)
        }
    }

    /** Pulls the messages sent to the user, then again after POLL_MILLS, while s is the session. */
    private fun pull(s: Session) {
        // At most one pull per session is in flight, because the next one is scheduled only after
        // this answer has been handled.
        post("/chat/msg/pull", s.auth()) { code, msg, data ->
            if (session !== s) return@post
            if (code != SUCCESS) {
                LogUtils.e("chat: pull failed: $code $msg")
                // Any failed pull ends the session, including ERROR_NETWORK from a timeout or an
                // unreadable answer; onDisconnected gets the code.
                return@post end(s, code)
            }
            val list = data.optJSONArray("list")
            var contactsChanged = false
            for (i in 0 until (list?.length() ?: 0)) {
                val json = list!!.getJSONObject(i)
                // Pulled messages keep Message's default sendState, STATE_SENT; insertMessage
                // gives each one a local msgId before listeners see it.
                val message = Message().apply {
                    dialogueId = json.optString("dialogueId")
                    isDialogue = json.optBoolean("isDialogue")
                    senderId = json.optString("senderId")
                    content = json.optString("content")
                    sendTime = json.optLong("time")
                }
                s.db.insertMessage(message)
                if (message.isDialogue) {
                    // received=true adds one unread to the sender's dialogue contact, or creates
                    // the contact with an unread count of 1.
                    s.db.updateContact(message, true)
                    contactsChanged = true
                }
                messageListener?.onMessageReceive(message)
            }
            // The contact listener is called once per batch, not once per message.
            if (contactsChanged) contactListener?.onChanged(s.db.contacts())
            // The delay counts from the end of this handling, so one cycle takes the round trip
            // plus POLL_MILLS. The check runs again when the timer fires, in case a logout or
            // re-login happened during the wait.
            worker.schedule({ if (session === s) pull(s) }, POLL_MILLS, TimeUnit.MILLISECONDS)
        }
    }

    private fun end(s: Session, code: Int) {
        session = null
        // The database is closed after session is cleared, so no later task on this thread can
        // reach it through session.
        s.db.close()
        connectListener?.onDisconnected(code)
    }

    private fun loginFailed(code: Int, msg: String) {
        logEvent("chat_login", code, msg)
        connectListener?.onConnectFailed(code, msg)
    }

    private fun logEvent(logType: String, code: Int, msg: String) {
        // BI params always hold the result code and the server or local message.
        biListener?.onLogEvent(logType, mutableMapOf("code" to code, "msg" to msg))
    }

    /**
     * userId and token are added to every request made after login.
     */
    private fun Session.auth() = mapOf("userId" to userId, "token" to token)

    /**
     * POSTs the params as JSON; the server answers {code, msg, data}. onAnswer runs on the client's thread, with
     * ERROR_NETWORK when no answer came.
     */
    private fun post(path: String, params: Map<String, Any>, onAnswer: (Int, String, JSONObject) -> Unit) {
        // The full URL is the environment's chat base URL plus path; each request uses the
        // config's timeout.
        HttpUtils.post(EnvApiManager.chatHttpsBaseUrl + path, params, config.apiRequestTimeoutMills,
            object : HttpUtils.Callback {
                // The answer is re-queued on the worker, so onAnswer runs in order with the
                // client's other tasks.
                override fun onSuccess(content: String) = worker.execute {
                    val json = try {
                        JSONObject(content)
                    } catch (e: Exception) {
                        // A body that is not JSON becomes an ERROR_NETWORK answer whose msg
                        // carries the body.
                        JSONObject().put("code", ERROR_NETWORK).put("msg", "not JSON: $content")
                    }
                    // An answer without "code" counts as ERROR_NETWORK; a missing "data" becomes
                    // an empty object, so the handlers' opt reads return their defaults.
                    onAnswer(json.optInt("code", ERROR_NETWORK), json.optString("msg"),
                        json.optJSONObject("data") ?: JSONObject())
                }

                override fun onFailure(code: Int, msg: String) = worker.execute {
                    // The HTTP failure code goes into msg; onAnswer always gets ERROR_NETWORK
                    // here.
                    onAnswer(ERROR_NETWORK, "HTTP $code: $msg", JSONObject())
                }
            })
    }

    companion object {
        /**
         * SUCCESS is the server's success code; the negative codes below are the ones this client
         * sets itself.
         */
        const val SUCCESS = 0
        const val ERROR_NETWORK = -1
        const val ERROR_NOT_LOGIN = -2
        const val ERROR_PARAM = -3
        private const val NOT_LOGIN = "not logged in to chat"
        /**
         * The wait between the end of one pull's handling and the next pull request.
         */
        private const val POLL_MILLS = 500L
    }
}
