/*
 * The word is the primary key, so each word is stored at most once.
 */
package com.wellevex.wordfilter.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sensitive")
data class SensitiveEntity(@PrimaryKey @ColumnInfo(name = "word")val word: String = "")
