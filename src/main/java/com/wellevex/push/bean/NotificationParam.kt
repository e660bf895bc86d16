/*
 * Mutable holder for the settings of one notification. It starts with empty strings, false flags,
 * null byte arrays and pending intent, id 0 and priority 0.
 */
package com.wellevex.push.bean

import android.app.PendingIntent

class NotificationParam {
    var isByteArrayPushContent = false

    var titleByteArray: ByteArray? = null
    var messageContentTextByteArray: ByteArray? = null

    var title: String = ""
    var messageContentText: String = ""
    var pushChannelId: String = ""
    var pushChannelName: String = ""
    var extraInfo: String = ""
    var sound: String = ""
    var largeIconFilePath: String = ""
    var imageFilePath: String = ""
    var isInexactAlarm = false
    var pendingIntent: PendingIntent? = null
    var notificationId: Int = 0

    /**
     * Kept in the -2 to 2 range given by the PRIORITY constants, with 0 equal to PRIORITY_DEFAULT.
     */
    var priority: Int = 0

    companion object {
        const val PRIORITY_MIN = -2
        const val PRIORITY_LOW = -1
        const val PRIORITY_DEFAULT = 0
        const val PRIORITY_HIGH = 1
        const val PRIORITY_MAX = 2
    }
}
