/*
 * Holds the Room migration from schema 1 to 2, which creates one words table keyed by word and
 * type and drops the sensitive_words and white_words tables.
 */
package app.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.wellevex.common.utils.LogUtils
import com.wellevex.wordfilter.database.WordDatabase

object WordFilterMigrations {

    @JvmField
    var wordDatabase: WordDatabase? = null

    @JvmField
    val MIGRATION_1_2: Migration = object: Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            LogUtils.d("migrate word filter db version ${database.version} => 2")
            try {
                // The composite key lets one word appear under several types but rejects a
                // repeated word and type pair.
                database.execSQL("CREATE TABLE `words` (`word` TEXT NOT NULL, `type` INTEGER NOT NULL, PRIMARY KEY(`word`, `type`))")
                // IF EXISTS lets these drops pass when the old tables were never created.
                database.execSQL("DROP TABLE IF EXISTS 'sensitive_words'")
                database.execSQL("DROP TABLE IF EXISTS 'white_words'")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
