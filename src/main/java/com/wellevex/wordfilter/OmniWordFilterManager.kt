/*
 * Keeps three word lists (black type 2, gray type 3, white type -1) in a Room database, seeds them
 * from bundled encrypted asset files, reports a snapshot to a listener and then applies server
 * updates. initSDK runs once and posts initWords to a worker thread. initWords sets up the DAO,
 * loads the assets, fills preference defaults for the skip and swap characters, sends the snapshot
 * through onInitCompleted and only then starts the fetch. ResponseCallback passes each dictionary
 * to handleUpdate, which applies adds and deletes directly or posts a full download to
 * fullUpdateWords. Each list's version lives in a preference key, and the listener is told of
 * every change.
 */
package com.wellevex.wordfilter

import android.content.Context
import androidx.room.Room
import app.config.TextJoinUtils
import app.database.WordDao
import app.database.WordFilterMigrations
import app.session.WordFilterSync
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.wellevex.common.teatool.ObfucateStringUtil
import com.wellevex.common.utils.FileUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.network.HttpUtils
import com.wellevex.wordfilter.bean.ResponseBean
import com.wellevex.wordfilter.bean.SpecialCharResponseBean
import com.wellevex.wordfilter.bean.WordsResponseBean
import com.wellevex.wordfilter.database.WordDatabase
import com.wellevex.wordfilter.database.WordEntity
import com.wellevex.wordfilter.listener.OnGlobalListener
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.jvm.JvmStatic

object OmniWordFilterManager {
    /**
     * Set on the first initSDK call and never reset, so every later call returns at once whatever
     * the first call's worker thread did.
     */
    var initialized = false
    val emptyKey = ByteArray(0)

    /**
     * Assigned by initWords on the worker thread; the update paths read it only after the fetch
     * starts, and the fetch is started after this assignment.
     */
    lateinit var wordDao: WordDao

    var listener: OnGlobalListener? = null

    @JvmStatic
    fun initSDK(context: Context, type: Int, gameKey: String, l: OnGlobalListener?) {
        if (this.initialized) {
            return
        }

        this.listener = l
        this.initialized = true

        // The application context is used for the database and preferences; the caller's context
        // goes only to the sync request.
        val appCtx = context.applicationContext

        // Building the database, reading assets and querying the DAO all happen off the calling
        // thread.
        ThreadHelper.postWorkThread(Runnable { initWords(appCtx, context, type, gameKey) })
    }

    private fun initWords(appCtx: Context, ctx: Context, type: Int, gameKey: String) {
        // Reuses a database already held by WordFilterMigrations; otherwise builds one with the
        // 1→2 migration and stores it there for later callers.
        val database = WordFilterMigrations.wordDatabase ?: Room.databaseBuilder(
            appCtx, WordDatabase::class.java, "sensitive_words.db"
        ).addMigrations(WordFilterMigrations.MIGRATION_1_2).build().also {
            WordFilterMigrations.wordDatabase = it
        }
        wordDao = database.wordDao()

        // Assets load before the snapshot below, so a first run's snapshot includes the bundled
        // words; each call does nothing once its type has a non-zero stored version.
        loadLocalWords(appCtx, 2, "SensitiveWords.txt")
        loadLocalWords(appCtx, 3, "GrayWords.txt")
        loadLocalWords(appCtx, -1, "WhiteWords.txt")

        // A missing or blank value becomes an empty string and is written back.
        var specialChars = SpUtils.getString(appCtx, "word_filter_special_word")
        if (specialChars.isNullOrBlank()) {
            specialChars = ""
            SpUtils.putString(appCtx, "word_filter_special_word", specialChars)
        }

        var specialRoles = SpUtils.getString(appCtx, "word_filter_special_word_swap_role")
        if (specialRoles.isNullOrBlank()) {
            // The default map is stored in toJson2Str's format, with keys and values alternating
            // and separated by WORD_SEPARATOR, and is not JSON.
            specialRoles = mapOf(
                "\$" to "", "" to "", "" to "", "" to "", "" to "",
                "" to "", "" to "", "" to "", "" to "", "" to "",
                "" to "", "" to "", "" to "", "" to "", "" to "",
                "" to "", "" to "", "" to "", "" to "", "" to "",
                "" to "", "" to "", "" to "", "" to "", "" to "",
                "" to "", "" to "", "" to "", "" to "", "" to "",
                "" to "", "" to ""
            ).toJson2Str()
            SpUtils.putString(appCtx, "word_filter_special_word_swap_role", specialRoles)
        }

        // The listener receives a JSON object of five strings; the three lists are the DAO's
        // current contents, joined by TextJoinUtils.
        val words = mapOf(
            "black_words" to TextJoinUtils.join(wordDao.getWordsByType(2)),
            "grey_words" to TextJoinUtils.join(wordDao.getWordsByType(3)),
            "white_words" to TextJoinUtils.join(wordDao.getWordsByType(-1)),
            "skip_chars" to specialChars,
            "swap_chars" to specialRoles
        )

        this.listener?.onInitCompleted(JSON.toJSONString(words))

        // The fetch starts after the snapshot, so later onDataChanged calls describe changes made
        // after it.
        WordFilterSync.fetchSensitiveWords(ctx, type, gameKey, ResponseCallback(appCtx))
    }

    private class ResponseCallback(context: Context) :
        HttpUtils.Callback {
        private val appCtx: Context = context

        /**
         * The named subclass lets fastjson capture the generic type ResponseBean<JSONObject> at
         * runtime.
         */
        class ResponseTypeReference : TypeReference<ResponseBean<JSONObject>>()

        /**
         * An exception is printed and swallowed, so any list updates already applied before it
         * stay in place.
         */
        override fun onSuccess(response: String?) {
            if (response.isNullOrEmpty()) {
                return
            }

            try {
                val responseBean = JSON.parseObject(response, ResponseTypeReference())

                // Only code 0 with a non-null bean counts as success; anything else logs desc and
                // stops.
                if (responseBean.code != 0 || responseBean.bean == null) {
                    LogUtils.e("request sensitives fail, msg: " + responseBean.desc)
                    return
                }

                val dicts = responseBean.bean.getJSONObject("dicts")
                // Dictionary keys map to list types: black2→2, black3→3, white1→-1; a missing key
                // gives null, which handleUpdate ignores.
                dicts?.run {
                    handleUpdate(appCtx, 2, getObject("black2", WordsResponseBean::class.java))
                    handleUpdate(appCtx, 3, getObject("black3", WordsResponseBean::class.java))
                    handleUpdate(appCtx, -1, getObject("white1", WordsResponseBean::class.java))
                }

                responseBean.bean.getObject("replace", SpecialCharResponseBean::class.java)?.let { bean ->
                    LogUtils.d("Handle special char: $bean")
                    // Defaults to 9 when nothing is stored, and any difference triggers
                    // replacement, lower or higher: stored 9 with server 9 is skipped, while
                    // server 10 or 8 replaces both values.
                    val old = SpUtils.getInt(appCtx, "word_filter_special_word_version", 9)
                    if (old != bean.version) {
                        LogUtils.d("SpecialOldVersion = $old, updateVersion = ${bean.version}")

                        SpUtils.putString(appCtx, "word_filter_special_word", bean.specialChar)
                        // A null role map serializes to "".
                        val role = bean.specialCharRole?.innerMap.toJson2Str()
                        SpUtils.putString(appCtx, "word_filter_special_word_swap_role", role)
                        SpUtils.putInt(appCtx, "word_filter_special_word_version", bean.version)

                        // Reported as types 4 (skip chars) and 5 (swap roles) with action 2, the
                        // same action a full word-list replacement uses.
                        listener?.onDataChanged(4, 2, bean.specialChar)
                        listener?.onDataChanged(5, 2, role)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Nothing is done on failure; words from the assets or earlier updates stay in use.
         */
        override fun onFailure(errCode: Int, errMsg: String?) {

        }
    }

    /**
     * Full updates store their version only after a successful download; incremental ones insert
     * adds, then remove deletes, then store latestVersion.
     */
    private fun handleUpdate(ctx: Context, type: Int, wordBean: WordsResponseBean?) {
        LogUtils.d("Handle[${wordType2String(type)}]: $wordBean")
        if (wordBean == null) {
            return
        }

        val wordSpKey = wordType2SpKey(type)
        if (wordBean.isFullUpdate) {

            // A full update without libUrl does nothing and leaves the stored version as it was.
            if (wordBean.libUrl != null) {
                ThreadHelper.postWorkThread(Runnable {
                    fullUpdateWords(
                        wordType2String(type), wordBean, type, ctx, wordSpKey
                    )
                })
            }
        } else {

            if (!wordBean.add.isNullOrEmpty()) {
                LogUtils.d("Add words[${wordType2String(type)}] => ${wordBean.add}")
                val forAdd = wordBean.add.map { w -> WordEntity(w, type) }
                wordDao.insert(forAdd)
                // Action 1 carries the added words joined by WORD_SEPARATOR; deletions are never
                // reported to the listener.
                listener?.onDataChanged(wordType2Room(type), 1, wordBean.add?.wordsJoinStr() ?: "")
            }

            if (!wordBean.delete.isNullOrEmpty()) {
                LogUtils.d("Delete words[${wordType2String(type)}] => ${wordBean.delete}")
                val forDele = wordBean.delete.map { w -> WordEntity(w, type) }
                wordDao.delete(forDele)
            }

            // Stored even when both add and delete were empty.
            SpUtils.putInt(ctx, wordSpKey, wordBean.latestVersion)
        }
    }

    private fun fullUpdateWords(
        wordType: String, wordBean: WordsResponseBean, type: Int,
        ctx: Context, wordVersionSpKey: String
    ) {
        LogUtils.d("Full update words[$wordType]")

        val lines = FileUtils.getContentFromWeb(wordBean.libUrl)
        // Expects exactly one non-empty line holding the encrypted list; any other shape returns
        // with the database untouched.
        if (lines.size != 1 || lines[0]?.isNotEmpty() != true) {
            return
        }

        // The key comes from ObfucateStringUtil; a null decode returns before any words are
        // deleted.
        val content = SecurityUtils.getAES128Decode(ObfucateStringUtil().decrypt(emptyKey), lines[0])
        if (content == null) {
            LogUtils.e("Full update words[$wordType], decode file failed.Don't save words.")
            return
        }

        // Old words of this type are removed first; if the decoded content is empty, the type
        // stays empty, with no listener call and no version stored.
        wordDao.deleteByType(type)

        if (content.isNotEmpty()) {
            val arrayString = content.split(WORD_SEPARATOR).toTypedArray()
            val words = ArrayList<WordEntity>(arrayString.size)
            val wordStr = ArrayList<String>(arrayString.size)
            for (word in arrayString) {
                // Strips CR and LF around each entry, so "abc\r" becomes "abc".
                val realWord = word.replace("\r", "").replace("\n", "")
                words.add(WordEntity(realWord, type))
                wordStr.add(realWord)
            }

            wordDao.insert(words)
            // Action 2 means the whole list for this reported type was replaced; the payload is
            // the complete new list.
            listener?.onDataChanged(wordType2Room(type), 2, wordStr.wordsJoinStr())
            SpUtils.putInt(ctx, wordVersionSpKey, wordBean.latestVersion)
            LogUtils.d("Full update words[$wordType], success")
        }
    }

    /**
     * Asset format: line one is the version number and line two the encrypted, separator-joined
     * word list.
     */
    private fun loadLocalWords(ctx: Context, type: Int, fileName: String) {
        val wordSpKey = wordType2SpKey(type)
        val localWordVersion = SpUtils.getInt(ctx, wordSpKey, 0)
        // A non-zero version means the assets or the server have already filled this type.
        if (localWordVersion != 0) {
            LogUtils.d("Local words[${wordType2String(type)}] is not empty, version is $localWordVersion")
            return
        }

        val lines = try {
            ctx.assets.open(fileName).use { inputStream ->
                val reader = BufferedReader(InputStreamReader(inputStream))
                reader.readLines()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // A missing file or one with fewer than two lines is skipped; a file with more than two
        // lines passes this check but is skipped by the next.
        if (lines == null || lines.size < 2) {
            LogUtils.d("Local words[${wordType2String(type)}] file [$fileName] fail.")
            return
        }

        LogUtils.d("Load local word file [$fileName]")

        if (lines.size == 2) {
            val content = SecurityUtils.getAES128Decode(ObfucateStringUtil().decrypt(emptyKey), lines[1])
            if (content == null) {
                LogUtils.e("Load local word file [$fileName], decode fail.")
                return
            }

            if (content.isNotEmpty()) {
                val arrayString = content.split(WORD_SEPARATOR).toTypedArray()
                val words = ArrayList<WordEntity>()
                for (word in arrayString) {
                    words.add(WordEntity(word.replace("\r", "").replace("\n", ""), type))
                }
                if (words.size != 0) {
                    LogUtils.d("Insert local words[${wordType2String(type)}")
                    wordDao.insert(words)
                    // The version is stored after the insert; a non-numeric first line throws
                    // NumberFormatException here, and the inserted words remain.
                    SpUtils.putInt(ctx, wordSpKey, lines[0].toInt())
                }
            }
        }
    }
}

/** Separator placed between joined words and between swap-role keys and values. */
private const val WORD_SEPARATOR = '\uFFB0'

/** Word list types: -1 white list, 2 black list, 3 gray list. */
private fun wordType2String(type: Int): String = when (type) {
    -1 -> "TYPE_WHITE_LIST"
    2 -> "TYPE_BLACK_LIST"
    3 -> "TYPE_GRAY_LIST"
    else -> "UNKNOWN"
}

/**
 * An unknown type maps to "", which is then used as the preferences key.
 */
private fun wordType2SpKey(type: Int): String = when (type) {
    -1 -> "word_filter_white_word_version"
    2 -> "word_filter_black_word_version"
    3 -> "word_filter_gray_word_version"
    else -> ""
}

/** Maps a word list type to the type reported to the listener. */
private fun wordType2Room(type: Int): Int = when (type) {
    -1 -> 3
    // Example: the gray list (3) is reported to the listener as 2.
    2 -> 1
    3 -> 2
    else -> -1
}

private fun Array<out String>.wordsJoinStr(): String {
    if (isEmpty()) {
        return ""
    }
    val builder = StringBuilder()
    for (word in this) {
        builder.append(word)
        builder.append(WORD_SEPARATOR)
    }
    builder.deleteCharAt(builder.length - 1)
    return builder.toString()
}

/**
 * Same joining for lists; used for the full-update payload.
 */
private fun List<String>.wordsJoinStr(): String {
    if (isEmpty()) {
        return ""
    }
    val builder = StringBuilder()
    for (word in this) {
        builder.append(word)
        builder.append(WORD_SEPARATOR)
    }
    builder.deleteCharAt(builder.length - 1)
    return builder.toString()
}

/** Joins keys and values alternately with the separator, or returns "" when there are none. */
private fun Map<String, *>?.toJson2Str(): String {
    if (this == null || this.isEmpty()) {
        return ""
    }
    val builder = StringBuilder()
    for (entry in this.entries) {
        builder.append(entry.key)
        builder.append(WORD_SEPARATOR)
        builder.append(entry.value)
        builder.append(WORD_SEPARATOR)
    }
    builder.deleteCharAt(builder.length - 1)
    return builder.toString()
}
