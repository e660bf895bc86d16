/*
 * Keeps one user's chat in an SQLite file named after the user, with two tables. message rows get
 * autoincrement ids, which serve as msgId and as the paging cursor. contact holds one row per
 * dialogue with the last message, its time and an unread count. Texts are encrypted by encrypt on
 * every write and decrypted by decrypt on every read. ChatClient opens one instance per Session
 * and closes it when the session ends.
 */
package com.wellevex.nosdk.chat.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.nosdk.chat.bean.ContactItem
import com.wellevex.nosdk.chat.bean.Message

/**
 * One user's messages and contacts. The texts are stored AES-128 encrypted with the 16-digit MD5 of the database
 * AES key, so another key reads them as "".
 */
internal class ChatDatabase(context: Context, userId: String, aesKey: String) :
    SQLiteOpenHelper(context, "nosdk_chat_$userId.db", null, 1) {

    /**
     * Derived once per instance from aesKey through SecurityUtils.MD5_16Bit; the bytes of that
     * string are the key for every encrypt and decrypt.
     */
    private val key = SecurityUtils.MD5_16Bit(aesKey).toByteArray()

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so ids keep growing in
        // insertion order and paging by id stays correct after deleteMessage.
        db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, dialogue_id TEXT NOT NULL, " +
                "is_dialogue INTEGER NOT NULL, sender_id TEXT NOT NULL, content BLOB, send_time INTEGER NOT NULL, " +
                "send_state INTEGER NOT NULL)")
        // dialogue_id is the primary key, so each dialogue has at most one contact; updateContact
        // depends on this.
        db.execSQL("CREATE TABLE contact (dialogue_id TEXT PRIMARY KEY, last_message BLOB, " +
                "last_time INTEGER NOT NULL, unread INTEGER NOT NULL)")
    }

    /**
     * The schema is at version 1, and upgrades do nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Stores the message and sets its msgId. */
    fun insertMessage(message: Message) {
        // The new row id becomes msgId; SQLiteDatabase.insert returns -1 when the insert fails.
        message.msgId = writableDatabase.insert("message", null, ContentValues().apply {
            put("dialogue_id", message.dialogueId)
            put("is_dialogue", if (message.isDialogue) 1 else 0)
            put("sender_id", message.senderId)
            put("content", encrypt(message.content))
            put("send_time", message.sendTime)
            put("send_state", message.sendState)
        }).toInt()
    }

    /**
     * Only time and state change; the row is found by msgId.
     */
    fun updateSent(message: Message) {
        writableDatabase.update("message", ContentValues().apply {
            put("send_time", message.sendTime)
            put("send_state", message.sendState)
        }, "id = ?", arrayOf(message.msgId.toString()))
    }

    fun deleteMessage(msgId: Int) {
        writableDatabase.delete("message", "id = ?", arrayOf(msgId.toString()))
    }

    /** Up to count messages of the dialogue (or world room) before the message beforeId (0: the newest), oldest first. */
    fun queryMessages(dialogueId: String, isDialogue: Boolean, beforeId: Int, count: Int): List<Message> {
        val list = ArrayList<Message>()
        // A newest-first scan with LIMIT takes the count messages just before beforeId, and 0
        // turns into Int.MAX_VALUE so every row qualifies. Example: ids 1 to 10, beforeId 8, count
        // 3 gives 7, 6, 5, returned as 5, 6, 7.
        readableDatabase.rawQuery("SELECT id, dialogue_id, is_dialogue, sender_id, content, send_time, send_state " +
                "FROM message WHERE dialogue_id = ? AND is_dialogue = ? AND id < ? ORDER BY id DESC LIMIT ?",
            arrayOf(dialogueId, if (isDialogue) "1" else "0", (if (beforeId == 0) Int.MAX_VALUE else beforeId).toString(),
                count.toString())
        ).use { c ->
            while (c.moveToNext()) {
                list.add(Message().apply {
                    msgId = c.getInt(0)
                    this.dialogueId = c.getString(1)
                    this.isDialogue = c.getInt(2) == 1
                    senderId = c.getString(3)
                    content = decrypt(c, 4)
                    sendTime = c.getLong(5)
                    sendState = c.getInt(6)
                })
            }
        }
        // The list is reversed into oldest-first order for the caller.
        return list.reversed()
    }

    /** Puts the message at the head of its dialogue's contact; a received one counts as unread. */
    fun updateContact(message: Message, received: Boolean) {
        val unread = if (received) 1L else 0L
        // The update runs first; it changes 0 rows when the dialogue has no contact yet.
        val changed = writableDatabase.compileStatement("UPDATE contact SET last_message = ?, last_time = ?, " +
                "unread = unread + ? WHERE dialogue_id = ?").use {
            it.bindBlob(1, encrypt(message.content))
            it.bindLong(2, message.sendTime)
            // 1 for a received message adds one unread; 0 keeps the count.
            it.bindLong(3, unread)
            it.bindString(4, message.dialogueId)
            it.executeUpdateDelete()
        }
        if (changed == 0) {
            // The first message of a dialogue creates its contact, starting with unread 1 if
            // received and 0 if sent.
            writableDatabase.insert("contact", null, ContentValues().apply {
                put("dialogue_id", message.dialogueId)
                put("last_message", encrypt(message.content))
                put("last_time", message.sendTime)
                put("unread", unread)
            })
        }
    }

    /** Whether the contact had unread messages. */
    fun markRead(dialogueId: String): Boolean = writableDatabase.update("contact",
        ContentValues().apply { put("unread", 0) }, "dialogue_id = ? AND unread > 0", arrayOf(dialogueId)) > 0

    /** The contacts, the latest dialogue first. */
    fun contacts(): List<ContactItem> {
        val list = ArrayList<ContactItem>()
        // Ordered by last message time, newest first.
        readableDatabase.rawQuery("SELECT dialogue_id, last_message, last_time, unread FROM contact " +
                "ORDER BY last_time DESC", null).use { c ->
            while (c.moveToNext()) {
                list.add(ContactItem().apply {
                    dialogueId = c.getString(0)
                    lastMessage = decrypt(c, 1)
                    lastTime = c.getLong(2)
                    unreadCount = c.getInt(3)
                })
            }
        }
        return list
    }

    private fun encrypt(text: String): ByteArray = SecurityUtils.getAES128Encode(key, text.toByteArray())

    private fun decrypt(c: Cursor, column: Int): String = try {
        // A blob written with another key, or an empty blob, fails here and reads as "" with a log
        // line.
        SecurityUtils.getAES128Decode(key, c.getBlob(column))
    } catch (e: Exception) {
        LogUtils.e("chat database: a text does not decrypt with this key: $e")
        ""
    }
}
