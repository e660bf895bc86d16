/*
 * Runs the word-filter SDK against a stub server and Robolectric's SQLite. Before each test the
 * server base URL is pointed at the stub, and the manager's initialized flag and the database
 * handle are cleared, so initSDK starts from scratch. Tests wait on a Recorder for the init
 * callback, a JSON of the three word lists, and for data-change events. All database reads go
 * through offMain. The tests cover migrating a version-1 file, seeding the lists from assets only
 * once, and syncing dictionary versions from the server, including a later version that drops a
 * word.
 */
package com.wellevex.wordfilter

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.database.WordFilterMigrations
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.stubs.server.StubServer
import com.wellevex.stubs.server.WordFilterDicts
import com.wellevex.wordfilter.database.WordEntity
import com.wellevex.wordfilter.listener.OnGlobalListener
import com.wellevex.wordfilter.network.WFRequestUrl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OmniWordFilterManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private val listener = Recorder()

    /**
     * init completes with the first code only; changes queues each onDataChanged as
     * "type/status/dataCode" so the test thread can poll them with a timeout.
     */
    class Recorder : OnGlobalListener {
        val init = CompletableFuture<String>()
        val changes = LinkedBlockingQueue<String>()
        override fun onInitCompleted(code: String) {
            init.complete(code)
        }

        override fun onDataChanged(type: Int, status: Int, dataCode: String) {
            changes.add("$type/$status/$dataCode")
        }
    }

    @Before
    fun setUp() {
        server = StubServer()
        WFRequestUrl.baseUrl = server.baseUrl().trimEnd('/')
        // These statics outlive a test in the same sandbox; clearing them makes initSDK redo its
        // whole start and open the database anew.
        OmniWordFilterManager.initialized = false
        WordFilterMigrations.wordDatabase = null
    }

    @After
    fun tearDown() {
        // Closed here, before the next setUp drops the handle, so the file is not left open
        // between tests.
        WordFilterMigrations.wordDatabase?.close()
        server.stop()
    }

    /** Room refuses queries on the main thread, which the test runs on. */
    private fun <T> offMain(job: () -> T): T = Executors.newSingleThreadExecutor().run {
        // Each call gets a fresh single thread, waits at most 10 seconds and shuts the thread down
        // even when the job throws or times out.
        try {
            submit(job).get(10, TimeUnit.SECONDS)
        } finally {
            shutdown()
        }
    }

    private fun init(): JSONObject {
        OmniWordFilterManager.initSDK(context, 1001, "game-key", listener)
        // Blocks up to 10 seconds for onInitCompleted; the code is parsed with keys black_words,
        // grey_words and white_words.
        return JSONObject(listener.init.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun initMigratesVersion1AndSeedsTheListsFromAssets() {
        // Builds a version-1 file holding the old sensitive_words table before init, so opening it
        // must migrate; mkdirs is needed because the databases folder may not exist yet.
        val file = context.getDatabasePath("sensitive_words.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE sensitive_words (word TEXT)")
            it.version = 1
        }

        val words = init()

        assertEquals("blackword", words.getString("black_words"))
        assertEquals("grayword", words.getString("grey_words"))
        assertEquals("whiteword", words.getString("white_words"))
        // Type 2 holds the black list: the seeded "blackword" from assets is stored there.
        assertEquals(listOf("blackword"), offMain { OmniWordFilterManager.wordDao.getWordsByType(2) })
        val tables = offMain {
            WordFilterMigrations.wordDatabase!!.openHelper.readableDatabase
                .query("SELECT name FROM sqlite_master WHERE type='table'").use { c ->
                    generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
                }
        }
        // The migration removes the old table and leaves the file at version 2.
        assertFalse(tables.contains("sensitive_words"))
        assertEquals(2, offMain { WordFilterMigrations.wordDatabase!!.openHelper.readableDatabase.version })
    }

    @Test
    fun assetListsAreSeededOnlyOnce() {
        init()
        // Deleting the seeded word and starting again shows the assets are not reapplied:
        // black_words comes back empty while the gray list still has its word.
        offMain { OmniWordFilterManager.wordDao.delete(listOf(WordEntity("blackword", 2))) }
        OmniWordFilterManager.initialized = false
        val again = Recorder()
        OmniWordFilterManager.initSDK(context, 1001, "game-key", again)

        val words = JSONObject(again.init.get(10, TimeUnit.SECONDS))

        assertEquals("", words.getString("black_words"))
        assertEquals("grayword", words.getString("grey_words"))
    }

    @Test
    fun syncAppliesFullAndIncrementalUpdatesAndSpecialChars() {
        // Two black3 versions are published, 1 then 2, so the gray list ends with only "newgray"
        // and its version is stored as 2.
        WordFilterDicts.of(server)
            .publish("black2", 2, listOf("alpha", "beta"))
            .publish("black3", 1, listOf("grayword"))
            .publish("black3", 2, listOf("newgray"))
            .publishSpecialChars(10, "@#", mapOf("a" to "b"))

        init()
        // The four events may arrive in any order, so they are compared as a set; a poll that
        // times out gives null and the set then fails to match.
        val changes = (1..4).map { listener.changes.poll(10, TimeUnit.SECONDS) }.toSet()

        // One event carries several words joined by this character, e.g. "alpha", sep, "beta".
        val sep = '\uFFB0'
        assertEquals(setOf("1/2/alpha${sep}beta", "2/1/newgray", "4/2/@#", "5/2/a${sep}b"), changes)
        assertEquals(listOf("alpha", "beta"), offMain { OmniWordFilterManager.wordDao.getWordsByType(2) })
        assertEquals(listOf("newgray"), offMain { OmniWordFilterManager.wordDao.getWordsByType(3) })
        assertEquals(2, SpUtils.getInt(context, "word_filter_gray_word_version"))
        assertEquals(10, SpUtils.getInt(context, "word_filter_special_word_version"))
        val check = server.received.first { it.path == "/filter/version/check" }
        // The version-check request is signed: its Nosdk-Sign header must equal HMAC-SHA256 of the
        // request body under the game key.
        assertEquals(SecurityUtils.HMAC_SHA256("game-key", check.bodyText()), check.headers["Nosdk-Sign"]?.first())

        // The next version drops "beta": the delete finds its row, so the game's next start no longer gets it.
        WordFilterDicts.of(server).publish("black2", 3, listOf("alpha"))
        OmniWordFilterManager.initialized = false
        OmniWordFilterManager.initSDK(context, 1001, "game-key", Recorder())
        // No callback is awaited here, since the fresh Recorder is never read. Instead the stored
        // black version is polled every 20 ms, for up to 10 seconds, until it reads 3.
        val end = System.currentTimeMillis() + 10_000
        while (SpUtils.getInt(context, "word_filter_black_word_version") != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
        assertEquals(listOf("alpha"), offMain { OmniWordFilterManager.wordDao.getWordsByType(2) })
    }
}
