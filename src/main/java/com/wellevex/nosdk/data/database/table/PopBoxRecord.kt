/*
 * Holds one pop_box_record row as ExtraDaoImpl reads and writes it. id is filled only when a row
 * is read back, since inserts let the table assign it.
 */
package com.wellevex.nosdk.data.database.table

/**
 * A popup box (privacy, ...) the user has answered, per account (table `pop_box_record`).
 */
class PopBoxRecord {
    var id: Long = 0
    var accountId: String = ""
    var boxType: Int = 0
    var subType: Int = 0
    var version: String = ""
    var showMailAllow: Int = 0
    var defaultMailAllow: Int = 0
    var forbidUploadAllowSell: Int = 0

    /**
     * Leaves id out of the text.
     */
    override fun toString(): String =
        "PopBoxRecord(accountId='$accountId', boxType=$boxType, subType=$subType, version='$version', " +
            "showMailAllow=$showMailAllow, defaultMailAllow=$defaultMailAllow, forbidUploadAllowSell=$forbidUploadAllowSell)"
}
