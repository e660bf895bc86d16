/*
 * Room access to the sensitive table: read all words, upsert a batch, delete one word or clear
 * all.
 */
package com.wellevex.wordfilter.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SensitiveDao {
    @Query("SELECT * FROM sensitive")
    fun getAllWords(): List<SensitiveEntity>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertWords(words:MutableList<SensitiveEntity>)

    /**
     * Deletes by primary key, so only the word matters.
     */
    @Delete
    fun deleteWord(words:SensitiveEntity)

    @Query("delete from sensitive")
    fun deleteAll()
}
