/*
 * Pairs a word with an integer type; word defaults to empty.
 */
package com.wellevex.wordfilter.database

data class WordEntity(val word: String = "", val type: Int)
