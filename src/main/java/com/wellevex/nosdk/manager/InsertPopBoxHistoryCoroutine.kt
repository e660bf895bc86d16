/*
 * Stores the user's answer to a pop box as a PopBoxRecord, matched later by querySetting in
 * showPrivacyPopup on account id, box type, subtype and version.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.data.database.SdkDatabaseHolder
import com.wellevex.nosdk.data.database.table.PopBoxRecord

suspend fun insertPopBoxHistory(user: User, popBox: PopBoxBean) {
    //保存popBox到本地
    val record = PopBoxRecord()
    record.accountId = user.accountId
    record.boxType = popBox.boxType
    record.subType = popBox.subType
    record.version = popBox.version
    record.showMailAllow = popBox.showMailAllow
    record.defaultMailAllow = popBox.defaultMailAllow
    // The flag is stored as 1 or 0, and showPrivacyPopup reads 1 back as true.
    record.forbidUploadAllowSell = if (popBox.isForbidUploadAllowSell) 1 else 0
    // If getDatabase or extraDao returns null, nothing is stored and the log prints null.
    val pkId = SdkDatabaseHolder.getDatabase()?.extraDao()?.insertSetting(record)
    LogUtils.d("Insert the popBox history: $pkId")
}
