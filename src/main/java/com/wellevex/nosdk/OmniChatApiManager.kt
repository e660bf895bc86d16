/*
 * Wraps a single ChatClient behind one shared manager that the rest of the SDK reaches through the
 * static instance. init must run first, because it creates the client; until then every other
 * method does nothing, since each call goes through a null-safe reference. Login methods build a
 * LoginParam from the current user in UserDataStore and GameConfig. Listener setters and query
 * methods pass their arguments straight through, wrapping each caller's listener or callback in a
 * matching MainThread adapter. Chat analytics events are routed to BiLogger through BiLogListener.
 */
package com.wellevex.nosdk

import android.content.Context
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.ChatLoginParam
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.chat.MainThreadConnectStateListener
import com.wellevex.nosdk.callback.chat.MainThreadContactListListener
import com.wellevex.nosdk.callback.chat.MainThreadEventCallback
import com.wellevex.nosdk.callback.chat.MainThreadMessageListener
import com.wellevex.nosdk.callback.chat.MainThreadSendMsgCallback
import com.wellevex.nosdk.chat.ChatClient
import com.wellevex.nosdk.chat.bean.ChatConfig
import com.wellevex.nosdk.chat.bean.ContactItem
import com.wellevex.nosdk.chat.bean.JoinWorldRoomParam
import com.wellevex.nosdk.chat.bean.LoginParam
import com.wellevex.nosdk.chat.bean.Message
import com.wellevex.nosdk.chat.bean.QueryWorldRoomListResult
import com.wellevex.nosdk.chat.bean.SendMsgParam
import com.wellevex.nosdk.chat.bi.OnChatBILogEventListener
import com.wellevex.nosdk.chat.callback.OnEventCallback
import com.wellevex.nosdk.chat.callback.OnSendMsgCallback
import com.wellevex.nosdk.chat.listener.OnConnectStateChangedListener
import com.wellevex.nosdk.chat.listener.OnContactListChangedListener
import com.wellevex.nosdk.chat.listener.OnMessageReceiveListener
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore

class OmniChatApiManager private constructor() {
    /**
     * Safe to call again, but each call makes a fresh client, so listeners registered on the
     * earlier one are not carried over and must be set again.
     */
    fun init(context: Context) {
        LogUtils.d("init chat client")
        chatClient = ChatClient()
        // The local database key comes from GameConfig.gameKey, and API requests time out after
        // 20,000 ms, which is 20 seconds.
        chatClient?.init(context, ChatConfig.Builder()
            .setDatabaseAESKey(GameConfig.gameKey)
            .setApiRequestTimeoutMills(20_000)
            .build())
        // Without this listener, analytics events raised by the chat client would not reach
        // BiLogger.
        chatClient?.setChatBILogEventListener(BiLogListener())
    }

    /**
     * Logs in with the stored user's account id and token; there is no world allocation, unlike
     * the overload below.
     */
    fun login() {
        val user = UserDataStore.getInstance().getCurrentUser()
        // With no stored user, the client still gets a loginChat call, passing null, and no
        // LoginParam is built.
        if (user == null) {
            LogUtils.e("Login first.")
            chatClient?.loginChat(null)
            return
        }
        chatClient?.loginChat(LoginParam().apply {
            // GameConfig.gameId is turned into a string because LoginParam takes it in that form.
            gameId = GameConfig.gameId.toString()
            userId = user.accountId
            noSdkToken = user.token
        })
    }

    /**
     * Same flow as login(), but it also copies worldAllot from the caller's ChatLoginParam.
     */
    fun login(param: ChatLoginParam) {
        val user = UserDataStore.getInstance().getCurrentUser()
        if (user == null) {
            LogUtils.e("Login first.")
            chatClient?.loginChat(null)
            return
        }
        chatClient?.loginChat(LoginParam().apply {
            gameId = GameConfig.gameId.toString()
            userId = user.accountId
            noSdkToken = user.token
            worldAllot = param.worldAllot
        })
    }

    fun logout() {
        chatClient?.logoutChat()
    }

    /**
     * Only takes effect after init; before that chatClient is null and the listener is dropped.
     */
    fun setConnectStateChangedListener(listener: OnConnectStateChangedListener) {
        chatClient?.setOnConnectStateChangedListener(MainThreadConnectStateListener(listener))
    }

    fun setContactListChangedListener(listener: OnContactListChangedListener) {
        chatClient?.setOnContactListChangedListener(MainThreadContactListListener(listener))
    }

    fun setMessageReceiveListener(listener: OnMessageReceiveListener) {
        chatClient?.setOnMessageReceiveListener(MainThreadMessageListener(listener))
    }

    fun getContactList(callback: OnEventCallback<List<ContactItem>>) {
        chatClient?.getContactList(MainThreadEventCallback(callback))
    }

    fun sendMsg(param: SendMsgParam, callback: OnSendMsgCallback) {
        chatClient?.sendMsg(param, MainThreadSendMsgCallback(callback))
    }

    fun queryMessageHistory(dialogueID: String, queryMsgID: String, isDialogue: Boolean, count: Int, callback: OnEventCallback<List<Message>>) {
        chatClient?.queryMessageHistory(dialogueID, queryMsgID, isDialogue, count, MainThreadEventCallback(callback))
    }

    fun markContactHaveRead(dialogueID: String) {
        chatClient?.markContactHaveRead(dialogueID)
    }

    /**
     * The public name differs from the client call, but the Int id is passed through unchanged.
     */
    fun removeLocalMessage(msgId: Int) {
        chatClient?.deleteLocalMessage(msgId)
    }

    fun queryWorldRoomList(lang: Int, page: Int, callback: OnEventCallback<QueryWorldRoomListResult>) {
        chatClient?.queryWorldRoomList(lang, page, MainThreadEventCallback(callback))
    }

    /**
     * A null param is passed to the client as it is; this method adds no check of its own.
     */
    fun joinWorldRoom(param: JoinWorldRoomParam?, callback: OnEventCallback<String>) {
        chatClient?.joinWorldRoom(param, MainThreadEventCallback(callback))
    }

    fun changeWorldRoom(joinWorldRoomParam: JoinWorldRoomParam, callback: OnEventCallback<String>) {
        chatClient?.changeWorldRoom(joinWorldRoomParam, MainThreadEventCallback(callback))
    }

    /**
     * Relays each chat analytics event, with its type and optional parameter map, to BiLogger.
     */
    class BiLogListener internal constructor() : OnChatBILogEventListener {
        override fun onLogEvent(logType: String, params: MutableMap<String, Any>?) {
            BiLogger.logSdkEventWithParams(logType, params)
        }
    }

    companion object {
        /**
         * Kept in the companion, so every caller shares this one client, and init replaces it for
         * all of them.
         */
        private var chatClient: ChatClient? = null

        /**
         * Built eagerly with the private constructor, so all callers get the same manager object.
         */
        @JvmStatic
        val instance = OmniChatApiManager()
    }
}
