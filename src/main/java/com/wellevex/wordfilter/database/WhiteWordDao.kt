/*
 * Room access to the whiteword table: read all words, upsert a batch, delete one word or clear
 * all.
 */
package com.wellevex.wordfilter.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WhiteWordDao {
    @Query("SELECT * FROM whiteword")
    fun getAllWords(): List<WhiteWordsEntity>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertWords(words:MutableList<WhiteWordsEntity>)

    /**
     * Deletes by primary key, so only the word matters.
     */
    @Delete
    fun deleteWord(words:WhiteWordsEntity)

    @Query("delete from whiteword")
    fun deleteAll()
}
